/* Stand-in for the host platform's EntityType: an entity (or entry) type with a display name. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    private LocaleString displayName;

    public EntityType(String name) {
        super(name);
        this.displayName = new LocaleString(name);
    }

    /** The table name: "t_" and the entity name. */
    public String getAlias() {
        return "t_" + getName();
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
