/* Stand-in of the platform API (kd.bos): the base of an operation validator and its errors per bill. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    private DynamicObject[] dataEntities = new DynamicObject[0];
    private final List<OperateErrorInfo> errorInfos = new ArrayList<>();

    public abstract void validate();

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /** Rejects the bill with the message. */
    protected void addErrorMessage(DynamicObject dataEntity, String message) {
        errorInfos.add(new OperateErrorInfo(dataEntity.getPkValue(), message));
    }

    public List<OperateErrorInfo> getErrorInfos() {
        return errorInfos;
    }
}
