/*
 * Stand-in of the platform API (kd.bos), in memory: the database behind the service helpers. It
 * keeps copies, so a loaded bill changes the store only when it is saved.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;

public class DataStore {
    private static final Map<String, Map<Long, DynamicObject>> BILLS = new HashMap<>();
    private static long lastId;

    /** Empties the store, as a new database. */
    public static void clear() {
        BILLS.clear();
        lastId = 100000L;
    }

    /** Gives new ids to the bill and its new rows in place and stores a copy. */
    public static void store(DynamicObject bill) {
        giveIds(bill);
        BILLS.computeIfAbsent(bill.getDataEntityType().getName(), name -> new LinkedHashMap<>()).put(bill.getLong("id"), copy(bill));
    }

    static DynamicObject find(String entityName, Object pk) {
        Map<Long, DynamicObject> bills = BILLS.get(entityName);
        DynamicObject bill = bills == null || pk == null ? null : bills.get(((Number) pk).longValue());
        return bill == null ? null : copy(bill);
    }

    static List<DynamicObject> findAll(String entityName) {
        List<DynamicObject> bills = new ArrayList<>();
        BILLS.getOrDefault(entityName, new HashMap<>()).values().forEach(bill -> bills.add(copy(bill)));
        return bills;
    }

    private static void giveIds(DynamicObject data) {
        if (data.getLong("id") == 0) {
            data.set("id", ++lastId);
        }
        for (EntityType entry : data.getDataEntityType().getEntries()) {
            data.getDynamicObjectCollection(entry.getName()).forEach(DataStore::giveIds);
        }
    }

    private static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        copyValues(source, target);
        return target;
    }

    private static void copyValues(DynamicObject source, DynamicObject target) {
        for (String property : source.getDynamicObjectType().getProperties()) {
            target.set(property, source.get(property));
        }
        for (EntityType entry : source.getDynamicObjectType().getEntries()) {
            for (DynamicObject row : source.getDynamicObjectCollection(entry.getName())) {
                copyValues(row, target.getDynamicObjectCollection(entry.getName()).addNew());
            }
        }
    }
}
