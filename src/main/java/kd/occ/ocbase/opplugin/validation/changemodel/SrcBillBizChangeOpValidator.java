/*
 * Validator for the bizchange operation that adds one error per bill refused. A bill is refused
 * when the value in its bill status field is not the audited code C, or when its change status is
 * already B. The audit check comes first, so an unaudited bill gets only the audit message.
 */
package kd.occ.ocbase.opplugin.validation.changemodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.occ.ocbase.business.helper.changemodel.BillTypeHelper;
import kd.occ.ocbase.common.enums.changemodel.BizChangeStatusEnum;

/**
 * 源单变更校验：只有已审核且不在变更中的单据可以变更
 */
public class SrcBillBizChangeOpValidator extends AbstractValidator {
    // 已审核
    private static final String AUDITED = "C";

    @Override
    public void validate() {
        for (DynamicObject bill : getDataEntities()) {
            // The field name comes from the entity's metadata, which is billstatus for the example
            // orders.
            String billStatus = bill.getString(BillTypeHelper.getBillStatusNameByEntity(bill.getDataEntityType().getName()));
            if (!AUDITED.equals(billStatus)) {
                addErrorMessage(bill, String.format(ResManager.loadKDString("单据%1$s未审核，不能变更", "SrcBillBizChangeOpValidator_0", "occ-ocbase-opplugin", new Object[0]), bill.getString("billno")));
            } else if (BizChangeStatusEnum.CHANGING.getValue().equals(bill.getString("changestatus"))) {
                addErrorMessage(bill, String.format(ResManager.loadKDString("单据%1$s正在变更中，不能重复变更", "SrcBillBizChangeOpValidator_1", "occ-ocbase-opplugin", new Object[0]), bill.getString("billno")));
            }
        }
    }
}
