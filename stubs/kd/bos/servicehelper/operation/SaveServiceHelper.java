/* Stand-in of the platform API (kd.bos), in memory: saves bills to the store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {
    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            DataStore.store(bill);
        }
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    /**
     * The save operation: when any bill leaves a must-fill header field empty, every such bill
     * gets an error and nothing is stored; otherwise all are saved and their pks listed.
     */
    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        OperationResult result = new OperationResult();
        for (DynamicObject bill : dataEntities) {
            for (String property : type.getProperties()) {
                Object value = bill.get(property);
                if (type.isMustInput(property) && (value == null || value.toString().trim().isEmpty())) {
                    result.getAllErrorInfo().add(new OperateErrorInfo(bill.getPkValue(), bill.getString("billno") + ": " + property + " must be filled"));
                }
            }
        }
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        if (result.isSuccess()) {
            save(dataEntities);
            for (DynamicObject bill : dataEntities) {
                result.getSuccessPkIds().add(bill.getPkValue());
            }
        }
        return result;
    }
}
