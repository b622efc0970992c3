/*
 * Stand-in of the platform API (kd.bos), in memory: the platform's operation step, as a user's
 * button press runs it with the plug-in class registered for that operation.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {
    /**
     * Creates the plug-in, lets it name its fields, loads the selected bills, runs its validators,
     * leaves out the bills they reject and ends the transaction with the rest. An exception thrown
     * by the plug-in reaches the caller.
     */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks, String plugInClassName) {
        AbstractOperationServicePlugIn plugIn;
        try {
            plugIn = (AbstractOperationServicePlugIn) Class.forName(plugInClassName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        plugIn.onPreparePropertys(new PreparePropertysEventArgs());
        List<DynamicObject> bills = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityName))));
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugIn.onAddValidators(validators);
        OperationResult result = plugIn.getOperationResult();
        for (AbstractValidator validator : validators.getValidators()) {
            validator.setDataEntities(bills.toArray(new DynamicObject[0]));
            validator.validate();
            for (OperateErrorInfo error : validator.getErrorInfos()) {
                bills.removeIf(bill -> bill.getPkValue().equals(error.getPkValue()));
                result.getAllErrorInfo().add(error);
            }
        }
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        if (!bills.isEmpty()) {
            plugIn.endOperationTransaction(new EndOperationTransactionArgs(operationKey, bills.toArray(new DynamicObject[0])));
        }
        return result;
    }
}
