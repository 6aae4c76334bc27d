// Stand-in for the host platform: form configurations, read from the host entity bos_formmeta.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormMetadataCache {
    /** The form's row by number; a form without a row is its own entity with no app. */
    public static FormConfig getFormConfig(String formId) {
        DynamicObject form = formId == null ? null : QueryServiceHelper.queryOne("bos_formmeta",
                "number,modeltype,entitytypeid,bizappid", new QFilter[] {new QFilter("number", "=", formId)});
        if (form == null) {
            return new FormConfig(formId, null, null);
        }
        String entityTypeId = form.getString("entitytypeid");
        String appId = form.getString("bizappid");
        String appNumber = null;
        if (appId != null && !appId.trim().isEmpty()) {
            DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "number",
                    new QFilter[] {new QFilter("id", "=", appId)});
            appNumber = app == null ? null : app.getString("number");
        }
        return new FormConfig(entityTypeId == null || entityTypeId.trim().isEmpty() ? formId : entityTypeId,
                form.getString("modeltype"), appNumber);
    }
}
