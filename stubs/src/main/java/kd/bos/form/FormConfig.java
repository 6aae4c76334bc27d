// Stand-in for the host platform: the configuration of a form (from bos_formmeta).
package kd.bos.form;

public class FormConfig {
    private final String entityTypeId;
    private final String modelType;
    private final String bizAppNumber;

    public FormConfig(String entityTypeId, String modelType, String bizAppNumber) {
        this.entityTypeId = entityTypeId;
        this.modelType = modelType;
        this.bizAppNumber = bizAppNumber;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public String getModelType() {
        return modelType;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }
}
