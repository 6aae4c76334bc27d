// Stand-in for the host platform: LocaleString (text per locale id, e.g. zh_CN).
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.stub.data.Orm;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
    public static final String DEFAULT_LOCALE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /** The text of the current locale, else of zh_CN, else any. */
    public String getLocaleValue() {
        String v = get(Orm.lang());
        if (v == null) {
            v = get(DEFAULT_LOCALE);
        }
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    public void setLocaleValue(String value) {
        put(Orm.lang(), value);
    }

    public String getDefaultItem() {
        String v = get(DEFAULT_LOCALE);
        return v != null ? v : getLocaleValue();
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
