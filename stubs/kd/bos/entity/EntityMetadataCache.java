/* Stand-in of the platform API (kd.bos), in memory: the registry of bill types by name. */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    /** What the platform does when a bill type is deployed. */
    public static void register(DynamicObjectType type) {
        TYPES.put(type.getName(), type);
    }

    public static DynamicObjectType getDataEntityType(String entityName) {
        DynamicObjectType type = TYPES.get(entityName);
        if (type == null) {
            throw new IllegalArgumentException("No entity type " + entityName);
        }
        return type;
    }
}
