/* Stand-in for the host platform's EntryType: the type of an entry (child row) collection. */
package kd.bos.entity;

public class EntryType extends EntityType {

    private static final long serialVersionUID = 1L;

    public EntryType(String name) {
        super(name);
    }
}
