/*
 * Ids of the control traces of a set of business bills.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

public class ControlTraceIdInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
