/*
 * Stand-in of the platform API (kd.bos), in memory: a bill or entry type with its field names
 * (each one must be filled or not), its entry types and, for a bill, its bill-status field.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final IDataEntityType parent;
    private final Map<String, Boolean> properties = new LinkedHashMap<>();
    private final List<EntityType> entries = new ArrayList<>();
    private String billStatus;

    public DynamicObjectType(String name) {
        this(name, null);
    }

    protected DynamicObjectType(String name, IDataEntityType parent) {
        this.name = name;
        this.parent = parent;
        properties.put("id", false);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public DynamicObjectType addProperty(String property, boolean mustInput) {
        properties.put(property, mustInput);
        return this;
    }

    /** Adds each field as one that may stay empty. */
    public DynamicObjectType addProperties(String... names) {
        for (String property : names) {
            addProperty(property, false);
        }
        return this;
    }

    public Set<String> getProperties() {
        return properties.keySet();
    }

    public boolean isMustInput(String property) {
        return Boolean.TRUE.equals(properties.get(property));
    }

    public EntityType addEntry(String entryName) {
        EntityType entry = new EntityType(entryName, this);
        entries.add(entry);
        return entry;
    }

    public List<EntityType> getEntries() {
        return entries;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
