/* Stand-in for the host platform's OrmLocaleValue: a multi-language field value (one language here). */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class OrmLocaleValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private String localeValue;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    public void setLocaleValue(String localeValue) {
        this.localeValue = localeValue;
    }

    @Override
    public String toString() {
        return localeValue;
    }
}
