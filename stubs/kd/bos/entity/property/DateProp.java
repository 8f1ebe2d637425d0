/* Stand-in for the host platform's DateProp: a field property. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateProp extends DynamicProperty {

    public DateProp(String name) {
        super(name, java.util.Date.class);
    }
}
