package kd.bos.license.api.bean;

import java.util.List;
import java.util.Map;

/**
 * The product cloud's answer to a member sync_result query; only its "data" list is read:
 * [{"uid":..,"name":..,"phone":..,"email":..,"gender":..,"status":..,"is_delete":..,"reason":..}, ...].
 */
public class CloudUserSyncDetailResultInfo {
    private List<Map<String, Object>> data;

    public List<Map<String, Object>> getData() {
        return data;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
    }
}
