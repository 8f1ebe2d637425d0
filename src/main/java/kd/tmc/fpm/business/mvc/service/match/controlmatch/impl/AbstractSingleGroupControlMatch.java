/*
 * Control match over a single group of report data.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

public abstract class AbstractSingleGroupControlMatch extends AbstractControlMatch {
}
