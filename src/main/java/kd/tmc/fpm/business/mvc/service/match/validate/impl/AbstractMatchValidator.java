/*
 * Base of the match validators.
 */
package kd.tmc.fpm.business.mvc.service.match.validate.impl;

public abstract class AbstractMatchValidator {
}
