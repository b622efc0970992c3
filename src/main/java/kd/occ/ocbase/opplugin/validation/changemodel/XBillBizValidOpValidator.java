/*
 * Validator for bizvalid on change bills. It loads each bill's source through sourcebillid and
 * sourcebillentity and adds one error when the source is missing or its change status is not B.
 */
package kd.occ.ocbase.opplugin.validation.changemodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.enums.changemodel.BizChangeStatusEnum;

/**
 * 变更单生效校验：源单须存在且在变更中
 */
public class XBillBizValidOpValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (DynamicObject bill : getDataEntities()) {
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(bill.getLong("sourcebillid"), bill.getString("sourcebillentity"));
            // The write-back test expects the source to be C after a successful bizvalid, so a
            // second run on the same bill fails here.
            if (srcBill == null || !BizChangeStatusEnum.CHANGING.getValue().equals(srcBill.getString("changestatus"))) {
                addErrorMessage(bill, String.format(ResManager.loadKDString("变更单%1$s的源单不存在或不在变更中，不能生效", "XBillBizValidOpValidator_0", "occ-ocbase-opplugin", new Object[0]), bill.getString("changebillno")));
            }
        }
    }
}
