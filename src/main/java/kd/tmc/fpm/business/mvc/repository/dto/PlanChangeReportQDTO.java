/*
 * Query conditions for loading plan change records.
 */
package kd.tmc.fpm.business.mvc.repository.dto;

import java.io.Serializable;

public class PlanChangeReportQDTO implements Serializable {

    private static final long serialVersionUID = 1L;
}
