/*
 * Reads report templates.
 */
package kd.tmc.fpm.business.mvc.repository;

public interface ITemplateRepository {
}
