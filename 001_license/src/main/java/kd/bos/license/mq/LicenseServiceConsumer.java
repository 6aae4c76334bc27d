/*
 * Routes each queue message by its runtime type to a saver that builds dynamic objects and saves
 * them in bulk; messages of any other type are dropped without notice. For a sync log, the head
 * row is saved before its detail rows so that its primary key exists to link each detail. The sync
 * log's operator comes from the request context, not from the message.
 */
package kd.bos.license.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.bean.LicenseSyncDetailLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.mq.MessageConsumer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Consumer of the queue license_service: a LicenseSyncLog becomes a lic_licensesynclog row with a
 * lic_licensesyncdetaillog row per line; a LicenseAssignLog, or a list of them, becomes lic_assignlog rows.
 */
public class LicenseServiceConsumer implements MessageConsumer {

    @Override
    public void onMessage(Object message) {
        // A List is handed to saveAssignLogs whole, and its elements are cast only there.
        if (message instanceof LicenseSyncLog) {
            saveSyncLog((LicenseSyncLog) message);
        } else if (message instanceof List) {
            saveAssignLogs((List<?>) message);
        } else if (message instanceof LicenseAssignLog) {
            saveAssignLogs(Collections.singletonList(message));
        }
    }

    private static void saveSyncLog(LicenseSyncLog log) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("lic_licensesynclog");
        // The operator is the current request user, not a value carried in the message.
        task.set("operator", RequestContext.get().getCurrUserId());
        task.set("operatedate", new Date());
        task.set("description", log.getDescription());
        task.set("success", log.isSuccess());
        // Saved on its own first, so that getPkValue below returns the key each detail row points
        // to.
        SaveServiceHelper.save(new DynamicObject[] {task});
        List<DynamicObject> details = new ArrayList<>(log.getLogs().size());
        for (LicenseSyncDetailLog line : log.getLogs()) {
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("lic_licensesyncdetaillog");
            detail.set("taskid", task.getPkValue());
            detail.set("logtype", line.getLogType());
            detail.set("operation", line.getOperation());
            detail.set("description", line.getDescription());
            detail.set("success", line.isSuccess());
            detail.set("username", line.getUser());
            detail.set("phone", line.getPhone());
            detail.set("email", line.getEmail());
            detail.set("reason", line.getReason());
            details.add(detail);
        }
        // All detail rows go in one save, after the head row already exists.
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
    }

    private static void saveAssignLogs(List<?> logs) {
        List<DynamicObject> rows = new ArrayList<>(logs.size());
        for (Object o : logs) {
            // Every element must be a LicenseAssignLog; any other element throws
            // ClassCastException before anything is saved, because the save follows the loop.
            LicenseAssignLog log = (LicenseAssignLog) o;
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("lic_assignlog");
            row.set("time", log.getTime());
            row.set("operator", log.getOperatorId());
            row.set("user", log.getUserId());
            row.set("description", log.getDescription());
            row.set("licensesource", log.getLicenseSource());
            row.set("operate", log.getOperate());
            row.set("group", log.getGroupId());
            row.set("success", log.isSuccess());
            rows.add(row);
        }
        // One save for the whole list.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
