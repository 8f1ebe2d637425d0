/* Stand-in for the host platform's BasedataProp: a reference to a base data entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {

    private String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, DynamicObject.class);
        this.baseEntityId = baseEntityId;
    }

    /** The name of the referenced entity, e.g. "bd_currency". */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
