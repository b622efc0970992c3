/*
 * Tests for bizvalid, which writes an edited change bill back to its sales order. Each test resets
 * the store, runs bizchange on a stored order and may overwrite its version before validating.
 * They cover the write-back of the header, rows and delivery rows, and the refusal of a bill whose
 * source is no longer changing. They also cover the version the source ends with and the order in
 * which a plug-in's hooks run.
 */
package kd.occ.ocbase.opplugin.changemodel;

import static kd.occ.ocbase.example.ChangeModelExample.*;
import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.business.helper.changemodel.ChangeModelHelper;

public class XBillBizValidOpTest {
    /**
     * Static because executePluginMethod makes a new plug-in for every hook call; only
     * changeModelHooksRunInOrder clears it.
     */
    static final List<String> HOOKS = new ArrayList<>();

    /** A change model plug-in that records its hooks. */
    public static class RecordingPlugin {
        public void beforeSrcBillChange(DynamicObject[] srcBills, DynamicObject[] xBills) {
            HOOKS.add("beforeSrcBillChange");
        }

        public void afterSrcBillChange(DynamicObject[] srcBills, DynamicObject[] xBills) {
            HOOKS.add("afterSrcBillChange");
        }

        public void beforeXBillBizValid(DynamicObject[] srcBills, DynamicObject[] xBills) {
            // Records the first source bill's version; the hook test expects 2 for an order saved
            // at version 1.
            HOOKS.add("beforeXBillBizValid:" + srcBills[0].getString("version"));
        }

        public void afterXBillBizValid(DynamicObject[] srcBills, DynamicObject[] xBills) {
            HOOKS.add("afterXBillBizValid");
        }
    }

    @Before
    public void setUpPlatform() {
        setUp();
    }

    /**
     * Runs bizchange first and only then overwrites the stored version, so the change bill is
     * always version 2 whatever version is given.
     */
    private static DynamicObject changedOrder(String version) {
        DynamicObject order = saveOrder("SO001", "C", "1", "CUST01");
        assertTrue(bizChange(order.getPkValue()).isSuccess());
        DynamicObject source = load(order);
        source.set("version", version);
        SaveServiceHelper.save(new DynamicObject[] {source});
        return source;
    }

    @Test
    public void bizValidWritesChangesBackToSource() {
        DynamicObject order = changedOrder("1");
        DynamicObject xBill = editChangeBill(changeBill(order, "2"));
        assertTrue(bizValid(xBill.getPkValue()).isSuccess());

        DynamicObject source = load(order);
        assertEquals("2", source.getString("version"));
        assertEquals("C", source.getString("changestatus"));
        // The changer is compared by key; getLong gives a data object's key or the number itself.
        assertEquals(UserServiceHelper.getCurrentUserId(), source.getLong("changer"));
        assertEquals(new BigDecimal("1500"), source.get("amount"));
        DynamicObjectCollection rows = source.getDynamicObjectCollection("itementry");
        // Row 1 is kept, cancelled row 2 is gone, and G3 is added, which leaves two rows.
        assertEquals(2, rows.size());
        assertEquals(order.getDynamicObjectCollection("itementry").get(0).getPkValue(), rows.get(0).getPkValue());
        assertEquals(new BigDecimal("8"), rows.get(0).get("qty"));
        DynamicObject added = rows.get(1);
        // The new order row keeps the key of the change bill row it came from.
        assertEquals(xBill.getDynamicObjectCollection("itementry").get(2).getPkValue(), added.getPkValue());
        // G3 sits second, so seq is 2, and both statuses are A.
        assertEquals(Arrays.asList("G3", new BigDecimal("3"), 2, "A", "A"),
                Arrays.asList(added.get("goods"), added.get("qty"), added.get("seq"), added.get("entryclosestatus"), added.get("entrypickingstatus")));
        // sub-entry rows merge under their parent rows: a delivery added to row 1, one for the new row
        assertEquals(Arrays.asList("Address 1", "Address 1b"), Arrays.asList(rows.get(0).getDynamicObjectCollection("deliveryentry").get(0).get("address"),
                rows.get(0).getDynamicObjectCollection("deliveryentry").get(1).get("address")));
        assertEquals("Address 3", added.getDynamicObjectCollection("deliveryentry").get(0).get("address"));
    }

    @Test
    public void validatorRejectsSourceNotChanging() {
        DynamicObject order = changedOrder("1");
        DynamicObject xBill = changeBill(order, "2");
        assertTrue(bizValid(xBill.getPkValue()).isSuccess());
        OperationResult again = bizValid(xBill.getPkValue());
        assertFalse(again.isSuccess());
        assertTrue(again.getAllErrorInfo().get(0).getMessage().contains("SO001_V2"));
        // The refused second run leaves the version at 2.
        assertEquals("2", load(order).getString("version"));
    }

    @Test
    public void versionIsNormalisedBeforeRaising() {
        // Each pair holds the source version stored before bizvalid and the version expected after
        // it.
        String[][] cases = {{"1.5", "2"}, {"3", "4"}, {"2.5", "1"}};
        for (String[] versions : cases) {
            // Resets the store so each case starts with only its own order SO001.
            setUp();
            DynamicObject order = changedOrder(versions[0]);
            assertTrue(bizValid(changeBill(order, "2").getPkValue()).isSuccess());
            assertEquals(versions[1], load(order).getString("version"));
        }
    }

    @Test
    public void changeModelHooksRunInOrder() {
        DynamicObject model = ChangeModelHelper.getChangeModel4SrcBill(SALE_ORDER);
        // The model is found through the sales order entity, so setting the class here makes both
        // operations call the plug-in.
        model.set("pluginclass", RecordingPlugin.class.getName());
        SaveServiceHelper.save(new DynamicObject[] {model});
        HOOKS.clear();
        DynamicObject order = changedOrder("1");
        bizValid(changeBill(order, "2").getPkValue());
        // Both bizchange hooks run, then both bizvalid hooks, each pair with before ahead of
        // after.
        assertEquals(Arrays.asList("beforeSrcBillChange", "afterSrcBillChange", "beforeXBillBizValid:2", "afterXBillBizValid"), HOOKS);
    }
}
