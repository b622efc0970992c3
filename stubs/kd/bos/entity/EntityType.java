/* Stand-in of the platform API (kd.bos), in memory: an entry or sub-entry type; its rows have id and seq. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    public EntityType(String name, IDataEntityType parent) {
        super(name, parent);
        addProperty("seq", false);
    }
}
