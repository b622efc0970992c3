/*
 * Stand-in of the platform API (kd.bos), in memory: a bill or entry row, its field values by name
 * and one row collection per entry type of its type.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (EntityType entry : type.getEntries()) {
            values.put(entry.getName(), new DynamicObjectCollection(entry, this));
        }
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /** The value's text, e.g. "2" for the number 2; null for no value. */
    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    /** The value as a number, the pk for a data object, 0 for no value. */
    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public Object getPkValue() {
        return get("id");
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The bill of an entry row, the entry row of a sub-entry row. */
    public Object getParent() {
        return parent;
    }
}
