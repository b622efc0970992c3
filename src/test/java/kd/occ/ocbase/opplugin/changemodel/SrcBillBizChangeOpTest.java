/*
 * Tests for bizchange on sales orders, each starting from a fresh store. They check that a change
 * stores an audited version 1 change bill and a version 2 bill copied from the order, with each
 * row linked through sourceentryid. They also check that unaudited and already changing orders are
 * refused and that a source entity without a change model throws. The last test checks that failed
 * saves name the bill numbers and leave the order's change status at A.
 */
package kd.occ.ocbase.opplugin.changemodel;

import static kd.occ.ocbase.example.ChangeModelExample.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.helper.changemodel.ChangeModelHelper;

public class SrcBillBizChangeOpTest {
    @Before
    public void setUpPlatform() {
        setUp();
    }

    @Test
    public void bizChangeSavesChangeBillAndMarksSourceChanging() {
        DynamicObject order = saveOrder("SO001", "C", "1", "CUST01");
        OperationResult result = bizChange(order.getPkValue());
        assertTrue(result.isSuccess());
        // The message names the version 2 bill, whose number is billno, then _V, then the version.
        assertEquals("变更单号:[ |SO001_V2| ]已经建立！", result.getMessage());
        assertEquals("B", load(order).getString("changestatus"));
        // The version 1 bill is expected in the audited status C.
        assertEquals("C", changeBill(order, "1").getString("billstatus"));
        DynamicObject xBill = changeBill(order, "2");
        assertEquals("CUST01", xBill.get("customer"));
        DynamicObject row = xBill.getDynamicObjectCollection("itementry").get(1);
        // Row 2 of the change bill points to row 2 of the order by key.
        assertEquals(order.getDynamicObjectCollection("itementry").get(1).getPkValue(), row.get("sourceentryid"));
        // The order row's qty of 20 arrives in newqty through the mapping.
        assertEquals(order.getDynamicObjectCollection("itementry").get(1).get("qty"), row.get("newqty"));
        assertEquals(order.getDynamicObjectCollection("itementry").get(1).getDynamicObjectCollection("deliveryentry").get(0).getPkValue(),
                row.getDynamicObjectCollection("deliveryentry").get(0).get("sourceentryid"));
    }

    @Test
    public void validatorRejectsUnauditedAndChangingOrders() {
        DynamicObject saved = saveOrder("SO001", "A", "1", "CUST01");
        OperationResult result = bizChange(saved.getPkValue());
        assertFalse(result.isSuccess());
        assertTrue(result.getAllErrorInfo().get(0).getMessage().contains("SO001"));
        // A refused order gets no change bill.
        assertNull(changeBill(saved, "2"));

        DynamicObject audited = saveOrder("SO002", "C", "1", "CUST01");
        assertTrue(bizChange(audited.getPkValue()).isSuccess());
        // The first change left the order at B, so the second change is refused by the changing
        // check.
        result = bizChange(audited.getPkValue());
        assertFalse(result.isSuccess());
        assertTrue(result.getAllErrorInfo().get(0).getMessage().contains("SO002"));
    }

    @Test
    public void sourceWithoutChangeModelThrows() {
        DynamicObject model = ChangeModelHelper.getChangeModel4SrcBill(SALE_ORDER);
        // Points the only model at another entity, so no model is found for the sales order.
        model.set("srcbillentity", "ocbsoc_other");
        SaveServiceHelper.save(new DynamicObject[] {model});
        DynamicObject order = saveOrder("SO001", "C", "1", "CUST01");
        assertThrows(KDBizException.class, () -> bizChange(order.getPkValue()));
    }

    @Test
    public void failedSavesNameTheBillNumbers() {
        // An empty customer on a version 1 order makes bizchange throw, with a message naming the
        // bill as |SO001|.
        DynamicObject first = saveOrder("SO001", "C", "1", "");
        KDBizException error = assertThrows(KDBizException.class, () -> bizChange(first.getPkValue()));
        assertTrue(error.getMessage().contains("|SO001| "));
        assertNull(changeBill(first, "1"));

        // A version 2 order with a null customer fails through the result instead. The message
        // names SO002 and customer, and the change status stays A.
        DynamicObject later = saveOrder("SO002", "C", "2", null);
        OperationResult result = bizChange(later.getPkValue());
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains(" |SO002| ") && result.getMessage().contains("customer"));
        assertEquals("A", load(later).getString("changestatus"));
    }
}
