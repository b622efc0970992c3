/* Stand-in of the platform API (kd.bos), in memory: a query condition; only "=" is served. */
package kd.bos.orm.query;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final Object value;

    public QFilter(String property, String compare, Object value) {
        if (!"=".equals(compare)) {
            throw new UnsupportedOperationException("The stand-in serves only '=', not " + compare);
        }
        this.property = property;
        this.value = value;
    }

    /** Whether the bill's field holds the value. */
    public boolean matches(DynamicObject bill) {
        return Objects.equals(bill.get(property), value);
    }
}
