/*
 * Base of the control match strategies.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy.impl;

public abstract class AbstractControlMatchStrategy implements kd.tmc.fpm.business.mvc.service.match.strategy.IControlMatchStrategy {
}
