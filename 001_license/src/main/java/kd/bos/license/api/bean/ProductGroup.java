package kd.bos.license.api.bean;

import java.io.Serializable;

/** A user's license group numbers within one product instance, and whether they are valid. */
public class ProductGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private String group;
    private boolean valid;

    public ProductGroup(String group) {
        this.group = group;
    }

    public String getGroup() {
        return group;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
