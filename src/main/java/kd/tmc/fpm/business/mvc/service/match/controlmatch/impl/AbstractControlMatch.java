/*
 * Base of the control matches.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

public abstract class AbstractControlMatch {
}
