package kd.bos.license.api.bean;

import java.util.List;
import java.util.Map;

/**
 * The product cloud's answer to a member sync_result query:
 * {"errcode":0,"description":"...","data":[{"uid":..,"name":..,"phone":..,"email":..,"gender":..,
 * "status":..,"is_delete":..,"reason":..}, ...]}.
 */
public class CloudUserSyncDetailResultInfo {
    private int errcode;
    private String description;
    private List<Map<String, Object>> data;

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
    }
}
