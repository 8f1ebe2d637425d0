/* Stand-in for the host platform's TextProp: a text field property with a maximum length (255 unless set). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

    private int maxLenth = 255;

    public TextProp(String name) {
        super(name, String.class);
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }
}
