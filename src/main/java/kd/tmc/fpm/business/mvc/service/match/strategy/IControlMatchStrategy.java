/*
 * Strategy that matches control info to report data.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy;

public interface IControlMatchStrategy {
}
