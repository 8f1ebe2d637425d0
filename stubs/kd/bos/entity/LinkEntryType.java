/* Stand-in for the host platform's LinkEntryType: the type of a bill's source-link entry. */
package kd.bos.entity;

public class LinkEntryType extends EntryType {

    private static final long serialVersionUID = 1L;

    public LinkEntryType(String name) {
        super(name);
    }
}
