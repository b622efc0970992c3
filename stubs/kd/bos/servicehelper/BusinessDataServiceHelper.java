/* Stand-in of the platform API (kd.bos), in memory: loads bills from the store and makes new ones. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** The stored bills of those pks, leaving out the ones not found. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = DataStore.find(type.getName(), pk);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    /** The stored bill, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.find(entityName, pk);
    }

    /** The first stored bill that meets every filter, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return DataStore.findAll(entityName).stream().filter(bill -> Arrays.stream(filters).allMatch(filter -> filter.matches(bill)))
                .findFirst().orElse(null);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
