/*
 * Validator that checks a match result.
 */
package kd.tmc.fpm.business.mvc.service.match.validate.impl;

public abstract class MatchResultCheckValidator extends AbstractMatchValidator {
}
