/* Stand-in of the platform API (kd.bos), in memory: the rows of one entry under a bill or row. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final EntityType type;
    private final DynamicObject parent;

    DynamicObjectCollection(EntityType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    /** Appends a new empty row of the entry's type. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        row.parent = parent;
        add(row);
        return row;
    }
}
