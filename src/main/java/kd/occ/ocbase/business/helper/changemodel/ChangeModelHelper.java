/*
 * Finds the change model configured for a source or change bill entity, builds change bills from
 * source bills, and calls a configured plug-in's methods by reflection. To build a change bill, it
 * looks up the model for the source entity and sets the source link, version and bill number. It
 * then copies the header fields with the same name and walks every entry and sub-entry level
 * recursively. In that walk, field names go through the model's mappings and each change bill row
 * records its source row's key. getAllWritebackProperty decides which fields are copied at all.
 * Nothing is cached: the model is loaded from the store for each bill.
 */
package kd.occ.ocbase.business.helper.changemodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;

/**
 * 变更模型工具：查询变更模型，由源单生成变更单，取可反写字段，调用变更模型插件
 *
 * 变更模型 ocbase_changemodel：源单实体 srcbillentity、变更单实体 xbillentity、插件类 pluginclass，
 * 字段映射分录 mappingentity（变更单字段 sourcefield，源单字段 targetfield），
 * 分录字段分录 fieldentity（变更单分录 entrykey、变更类型字段 changetypefield、源分录id字段 srcidfield）
 */
public class ChangeModelHelper {
    private static final String CHANGE_MODEL = "ocbase_changemodel";

    /**
     * 源单实体的变更模型，没有时为 null
     */
    public static DynamicObject getChangeModel4SrcBill(String srcBillEntity) {
        return getChangeModel("srcbillentity", srcBillEntity);
    }

    /**
     * 变更单实体的变更模型，没有时为 null
     */
    public static DynamicObject getChangeModel4XBill(String xBillEntity) {
        return getChangeModel("xbillentity", xBillEntity);
    }

    private static DynamicObject getChangeModel(String entityField, String entityName) {
        // Filters the change model entity on one of its two entity name fields.
        return BusinessDataServiceHelper.loadSingle(CHANGE_MODEL, new QFilter[] {new QFilter(entityField, "=", entityName)});
    }

    /**
     * 由第1版源单生成源版本变更单（版本为1）
     */
    public static DynamicObject[] generateFirstXBill(DynamicObject[] srcBills) {
        return generateXBills(srcBills, true);
    }

    /**
     * 由源单生成新版本变更单（版本为源单版本加1）
     */
    public static DynamicObject[] generateXBill(DynamicObject[] srcBills) {
        return generateXBills(srcBills, false);
    }

    private static DynamicObject[] generateXBills(DynamicObject[] srcBills, boolean firstVersion) {
        DynamicObject[] xBills = new DynamicObject[srcBills.length];
        for (int i = 0; i < srcBills.length; i++) {
            // A change bill built from a version 1 source gets version 2; Integer.parseInt throws
            // NumberFormatException for text such as 1.5.
            xBills[i] = generateXBill(srcBills[i], firstVersion ? 1 : Integer.parseInt(srcBills[i].getString("version")) + 1);
        }
        return xBills;
    }

    private static DynamicObject generateXBill(DynamicObject srcBill, int version) {
        // The model must exist for the source entity, since its xbillentity names the type to
        // create.
        DynamicObject changeModel = getChangeModel4SrcBill(srcBill.getDataEntityType().getName());
        DynamicObject xBill = BusinessDataServiceHelper.newDynamicObject(changeModel.getString("xbillentity"));
        xBill.set("sourcebillid", srcBill.getPkValue());
        xBill.set("sourcebillentity", srcBill.getDataEntityType().getName());
        xBill.set("version", String.valueOf(version));
        // For example, billno SO001 and version 2 give SO001_V2.
        xBill.set("changebillno", srcBill.getString("billno") + "_V" + version);
        // Header fields are copied by the same name; setTargetField skips names the change bill
        // type lacks.
        for (String property : getAllWritebackProperty(xBill.getDynamicObjectType())) {
            setTargetField(xBill, srcBill, property, property);
        }
        copyEntrys(xBill, srcBill, changeModel, getXBillEntryAndField(changeModel));
        return xBill;
    }

    /**
     * 复制源单分录行及子分录行，变更单行的源分录id字段记下源单行id
     */
    private static void copyEntrys(DynamicObject xParent, DynamicObject srcParent, DynamicObject changeModel, Map<String, Map<String, String>> entryFields) {
        // Iterates the change bill's entries, so only entries declared on the change bill are
        // copied. The first call covers itementry and the recursive call covers deliveryentry.
        for (EntityType entry : xParent.getDynamicObjectType().getEntries()) {
            DynamicObjectCollection srcRows = srcParent.getDynamicObjectCollection(entry.getName());
            // A source without this entry is skipped rather than failing.
            if (srcRows == null) {
                continue;
            }
            String[] properties = getAllWritebackProperty(entry);
            for (DynamicObject srcRow : srcRows) {
                DynamicObject xRow = xParent.getDynamicObjectCollection(entry.getName()).addNew();
                xRow.set("seq", srcRow.get("seq"));
                for (String property : properties) {
                    // Each change bill field reads its source under the mapped name, so newqty
                    // takes the source row's qty; unmapped fields use the same name.
                    setTargetField(xRow, srcRow, property, getSrcField(changeModel, property));
                }
                if (entryFields.containsKey(entry.getName())) {
                    // Only entries listed in fieldentity get a link, for example sourceentryid
                    // holding the source row's key.
                    xRow.set(entryFields.get(entry.getName()).get("srcid"), srcRow.getPkValue());
                }
                // Recursion on the row pair copies sub-entry rows under the matching new row.
                copyEntrys(xRow, srcRow, changeModel, entryFields);
            }
        }
    }

    /**
     * 按变更模型的字段映射取源单字段名，无映射时使用同名字段
     */
    private static String getSrcField(DynamicObject changeModel, String xField) {
        for (DynamicObject mapping : changeModel.getDynamicObjectCollection("mappingentity")) {
            // The match ignores case, and the first matching mapping wins.
            if (mapping.getString("sourcefield").equalsIgnoreCase(xField)) {
                return mapping.getString("targetfield");
            }
        }
        return xField;
    }

    /**
     * 单据头可反写的字段：不含 id、seq、版本、状态字段，以及来源、变更信息字段
     */
    public static String[] getAllWritebackProperty(DynamicObjectType type) {
        // Keeps a name only if it passes all six exclusions; of the header names orderType
        // registers, billno, amount and customer pass.
        return type.getProperties().stream().filter(property -> !"id".equals(property) && !"seq".equals(property) && !"version".equals(property)
                && !property.endsWith("status") && !property.startsWith("source") && !property.startsWith("change")).toArray(String[]::new);
    }

    /**
     * 分录或子分录可反写的字段，没有该分录时为空
     */
    public static String[] getAllWritebackProperty(DynamicObjectType type, String entryName) {
        // getChildEntities lists sub-entries too, so deliveryentry is found as well as itementry.
        for (EntityType entry : getChildEntities(type)) {
            if (entry.getName().equals(entryName)) {
                return getAllWritebackProperty(entry);
            }
        }
        return new String[0];
    }

    /**
     * 目标有该字段时，把来源字段的值赋给目标字段
     */
    public static void setTargetField(DynamicObject target, DynamicObject source, String targetField, String sourceField) {
        // The check is on the target type only; the source value is read whatever it is.
        if (target.getDynamicObjectType().getProperties().contains(targetField)) {
            target.set(targetField, source.get(sourceField));
        }
    }

    /**
     * 所有分录及子分录，父分录在子分录之前
     */
    public static List<EntityType> getChildEntities(DynamicObjectType type) {
        List<EntityType> entities = new ArrayList<>();
        for (EntityType entry : type.getEntries()) {
            entities.add(entry);
            // Adds each entry before its own children, giving a depth-first parent-first order.
            entities.addAll(getChildEntities(entry));
        }
        return entities;
    }

    /**
     * 变更单各分录的变更类型字段（changetype）和源分录id字段（srcid）
     */
    public static Map<String, Map<String, String>> getXBillEntryAndField(DynamicObject changeModel) {
        Map<String, Map<String, String>> entryFields = new HashMap<>();
        for (DynamicObject row : changeModel.getDynamicObjectCollection("fieldentity")) {
            Map<String, String> fields = new HashMap<>();
            fields.put("changetype", row.getString("changetypefield"));
            fields.put("srcid", row.getString("srcidfield"));
            // If two rows name the same entry, the later row replaces the earlier one.
            entryFields.put(row.getString("entrykey"), fields);
        }
        return entryFields;
    }

    /**
     * 按类名创建变更模型插件，调用其方法 method(DynamicObject[] srcBills, DynamicObject[] xBills)；未配置插件时不处理
     */
    public static void executePluginMethod(DynamicObject changeModel, String method, DynamicObject[] srcBills, DynamicObject[] xBills) {
        String pluginClass = changeModel.getString("pluginclass");
        // A null or blank class name means no plug-in, and the hook is silently skipped.
        if (CommonUtils.isNull(pluginClass)) {
            return;
        }
        try {
            // The class needs a public no-argument constructor, and a new instance is made for
            // every hook call, so hooks share no instance state.
            Object plugin = Class.forName(pluginClass).getDeclaredConstructor().newInstance();
            // The hook must be a public method taking exactly two DynamicObject arrays, in the
            // order source bills, then change bills.
            plugin.getClass().getMethod(method, DynamicObject[].class, DynamicObject[].class).invoke(plugin, srcBills, xBills);
        } catch (ReflectiveOperationException e) {
            // An exception thrown inside the hook arrives wrapped as the cause, so the cause is
            // what the message shows.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            throw new KDBizException(String.format(ResManager.loadKDString("变更模型插件%1$s执行%2$s失败,%3$s", "ChangeModelHelper_0", "occ-ocbase-business", new Object[0]), pluginClass, method, cause));
        }
    }
}
