/* Stand-in for the host platform's data entity base: an entity with a primary key value. */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
