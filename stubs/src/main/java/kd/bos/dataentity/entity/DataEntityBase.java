/* Stand-in for the host platform's API (kd.bos): the base of data objects, which have a primary key. */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
