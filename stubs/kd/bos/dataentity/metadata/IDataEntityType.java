/* Stand-in of the platform API (kd.bos), in memory: the type of a bill, entry or sub-entry. */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    /** The bill of an entry, the entry of a sub-entry; null for a bill. */
    IDataEntityType getParent();
}
