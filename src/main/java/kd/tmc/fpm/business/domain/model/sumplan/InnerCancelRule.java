/*
 * An inner-cancel (internal offset) rule.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;

/**
 * 内部抵消规则
 */
public class InnerCancelRule implements Serializable {

    /**
     * Rule id; a wrapper type, so it stays null until setId is called.
     */
    private Long id;

    /**
     * Rule number, stored as given and null until set.
     */
    private String number;

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
