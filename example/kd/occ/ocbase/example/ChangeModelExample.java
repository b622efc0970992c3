/*
 * The start: does the platform's part around the two plug-ins. It registers the sales order, its
 * change bill, the change model and the user, stores two audited orders, runs "bizchange" on them,
 * edits one change bill as a user would and runs "bizvalid" on it, printing both results.
 */
package kd.occ.ocbase.example;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.opplugin.changemodel.SrcBillBizChangeOp;
import kd.occ.ocbase.opplugin.changemodel.XBillBizValidOp;

/**
 * Entry point and shared fixture: the tests import these static helpers, so setUp must run before
 * any other helper because it clears the store and registers the entity types the others use.
 */
public class ChangeModelExample {
    /**
     * Entity of the source bill; bizchange runs on bills of this entity, and the change model is
     * found by it through srcbillentity.
     */
    public static final String SALE_ORDER = "ocbsoc_saleorder";
    /**
     * Entity of the change bill; bizvalid runs on bills of this entity.
     */
    public static final String X_SALE_ORDER = "ocbsoc_xsaleorder";
    public static final String CHANGE_MODEL = "ocbase_changemodel";

    public static void main(String[] args) {
        // Must come first: saveOrder and the operations need the registered types and the stored
        // change model.
        setUp();
        DynamicObject order1 = saveOrder("SO001", "C", "1", "CUST01");
        DynamicObject order2 = saveOrder("SO002", "C", "1", "CUST02");
        // Both orders go through one bizchange, so the plug-in gets them together as one array of
        // source bills.
        OperationResult changed = bizChange(order1.getPkValue(), order2.getPkValue());
        System.out.println("bizchange: " + changed.getMessage());
        // Reloads both orders because the printed change status is the one the operation stored,
        // not the one in the objects held here.
        System.out.println("change status: SO001 " + load(order1).getString("changestatus") + ", SO002 " + load(order2).getString("changestatus"));

        // Version 2 is the change bill built from SO001 at version 1: generateXBill sets the
        // version to the source version plus 1.
        DynamicObject xBill = editChangeBill(changeBill(order1, "2"));
        OperationResult valid = bizValid(xBill.getPkValue());
        // Reloaded after bizvalid, so the printout shows what was written back to the stored
        // order.
        DynamicObject order = load(order1);
        System.out.println("bizvalid " + xBill.getString("changebillno") + ": success " + valid.isSuccess());
        System.out.println("SO001: version " + order.getString("version") + ", change status " + order.getString("changestatus")
                + ", changer " + ((DynamicObject) order.get("changer")).getString("name") + ", amount " + order.get("amount"));
        for (DynamicObject row : order.getDynamicObjectCollection("itementry")) {
            System.out.println("  row " + row.get("seq") + ": " + row.get("goods") + " x " + row.get("qty") + ", close status "
                    + row.get("entryclosestatus") + ", deliveries " + row.getDynamicObjectCollection("deliveryentry").size());
        }
    }

    /** A new platform: the entity types, the change model and the signed-in user. */
    public static void setUp() {
        // Empties the store, so each call starts from nothing; the tests call setUp before every
        // test and before every version case.
        DataStore.clear();
        // Both bill types have the same shape, but the change bill's row has newqty where the
        // order has qty, plus the change fields from orderType.
        EntityMetadataCache.register(orderType(SALE_ORDER, false));
        EntityMetadataCache.register(orderType(X_SALE_ORDER, true));
        // Header of the change model: the two entity names and an optional plug-in class name that
        // executePluginMethod reads.
        DynamicObjectType modelType = new DynamicObjectType(CHANGE_MODEL).addProperties("srcbillentity", "xbillentity", "pluginclass");
        modelType.addEntry("mappingentity").addProperties("sourcefield", "targetfield");
        modelType.addEntry("fieldentity").addProperties("entrykey", "changetypefield", "srcidfield");
        EntityMetadataCache.register(modelType);
        EntityMetadataCache.register(new DynamicObjectType("bos_user").addProperties("name"));

        DynamicObject model = BusinessDataServiceHelper.newDynamicObject(CHANGE_MODEL);
        model.set("srcbillentity", SALE_ORDER);
        model.set("xbillentity", X_SALE_ORDER);
        // Maps the change bill's newqty to the order's qty; getSrcField uses it when copying rows,
        // so a row with qty 20 gives newqty 20.
        DynamicObject mapping = model.getDynamicObjectCollection("mappingentity").addNew();
        mapping.set("sourcefield", "newqty");
        mapping.set("targetfield", "qty");
        // Both entry levels use the same field names, because getXBillEntryAndField keys its map
        // by entrykey.
        for (String entry : Arrays.asList("itementry", "deliveryentry")) {
            DynamicObject fields = model.getDynamicObjectCollection("fieldentity").addNew();
            fields.set("entrykey", entry);
            fields.set("changetypefield", "changetype");
            fields.set("srcidfield", "sourceentryid");
        }
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("name", "Zhang San");
        // The user's id is read only after this save.
        SaveServiceHelper.save(new DynamicObject[] {model, user});
        // The current user is the one the write-back test expects as changer.
        UserServiceHelper.setCurrentUserId(user.getLong("id"));
    }

    /** The sales order, or with the change fields its change bill, whose quantity is newqty. */
    private static DynamicObjectType orderType(String name, boolean changeBill) {
        DynamicObjectType type = new DynamicObjectType(name).addProperties("billno", "billstatus", "changestatus", "version", "amount", "changer", "changedate");
        type.addProperty("customer", true);
        // Sets billstatus as the bill status field; BillTypeHelper returns this name and
        // SrcBillBizChangeOpValidator reads the status through it.
        type.setBillStatus("billstatus");
        EntityType items = type.addEntry("itementry");
        // Only the quantity's field name depends on the bill kind, which is why the change model
        // needs the newqty to qty mapping.
        items.addProperties("goods", changeBill ? "newqty" : "qty", "entryclosestatus", "entrypickingstatus");
        EntityType deliveries = items.addEntry("deliveryentry");
        deliveries.addProperties("address");
        if (changeBill) {
            // These names start with source or change, so getAllWritebackProperty leaves them out
            // and they are never copied from the order.
            type.addProperties("sourcebillid", "sourcebillentity", "changebillno", "changereason", "changebizdate");
            items.addProperties("changetype", "sourceentryid");
            deliveries.addProperties("changetype", "sourceentryid");
        }
        return type;
    }

    /** Stores an order with two goods rows, each with one delivery row. */
    public static DynamicObject saveOrder(String billno, String billStatus, String version, String customer) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject(SALE_ORDER);
        order.set("billno", billno);
        order.set("billstatus", billStatus);
        // Status A before any change; the validators count only B as changing.
        order.set("changestatus", "A");
        order.set("version", version);
        order.set("customer", customer);
        order.set("amount", new BigDecimal("1000"));
        for (int i = 1; i <= 2; i++) {
            DynamicObject row = order.getDynamicObjectCollection("itementry").addNew();
            // Rows are numbered 1 and 2; copyEntrys copies seq by hand because the write-back
            // filter drops it.
            row.set("seq", i);
            row.set("goods", "G" + i);
            // Quantities are 10 for row 1 and 20 for row 2.
            row.set("qty", new BigDecimal(10 * i));
            row.set("entryclosestatus", "A");
            row.set("entrypickingstatus", "A");
            row.getDynamicObjectCollection("deliveryentry").addNew().set("address", "Address " + i);
        }
        SaveServiceHelper.save(new DynamicObject[] {order});
        return order;
    }

    public static OperationResult bizChange(Object... orderPks) {
        // Runs the operation on the given order keys with SrcBillBizChangeOp as its plug-in.
        return OperationServiceHelper.executeOperate("bizchange", SALE_ORDER, orderPks, SrcBillBizChangeOp.class.getName());
    }

    public static OperationResult bizValid(Object... xBillPks) {
        return OperationServiceHelper.executeOperate("bizvalid", X_SALE_ORDER, xBillPks, XBillBizValidOp.class.getName());
    }

    public static DynamicObject load(DynamicObject bill) {
        // Loads the stored copy by key and by the bill's own entity name, so one method serves
        // orders and change bills.
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
    }

    public static DynamicObject changeBill(DynamicObject order, String version) {
        // Finds the change bill of one order by source id and version; the tests expect null when
        // none was made.
        return BusinessDataServiceHelper.loadSingle(X_SALE_ORDER,
                new QFilter[] {new QFilter("sourcebillid", "=", order.getPkValue()), new QFilter("version", "=", version)});
    }

    /**
     * A user's edit: amount 1500, row 1 updated to quantity 8 with a second delivery, row 2
     * cancelled, and a new row G3 x 3 with one delivery. Saves and gives the change bill.
     */
    public static DynamicObject editChangeBill(DynamicObject xBill) {
        xBill.set("amount", new BigDecimal("1500"));
        DynamicObject row1 = xBill.getDynamicObjectCollection("itementry").get(0);
        // Change type B marks row 1 as updated; its new quantity 8 maps back to qty.
        row1.set("changetype", "B");
        row1.set("newqty", new BigDecimal("8"));
        // A second delivery under the updated row; the write-back test expects it after Address 1.
        row1.getDynamicObjectCollection("deliveryentry").addNew().set("address", "Address 1b");
        // Change type C cancels row 2; the write-back test expects the order to keep only two rows
        // afterwards.
        xBill.getDynamicObjectCollection("itementry").get(1).set("changetype", "C");
        // A row with no change type and no sourceentryid, which the write-back test expects to
        // appear as a new order row.
        DynamicObject row3 = xBill.getDynamicObjectCollection("itementry").addNew();
        row3.set("goods", "G3");
        row3.set("newqty", new BigDecimal("3"));
        row3.getDynamicObjectCollection("deliveryentry").addNew().set("address", "Address 3");
        // Saving stores the edits, including the new rows.
        SaveServiceHelper.save(new DynamicObject[] {xBill});
        return xBill;
    }
}
