/*
 * TODO
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;

public class InnerCancelRule implements Serializable {
    /*GEN*/
    private /*?*/String number;

    public /*?*/String getNumber() {
        return number;
    }
}
