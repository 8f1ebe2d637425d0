/*
 * TODO
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;

public class InnerCancelRuleParam implements Serializable {
}
