/* Stand-in for the host platform's MulBasedataProp: a multi-select base data reference (a row collection). */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    private String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, DynamicObjectCollection.class);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
