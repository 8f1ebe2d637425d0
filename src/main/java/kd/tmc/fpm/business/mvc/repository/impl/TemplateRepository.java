/*
 * Reads report templates.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

public class TemplateRepository implements kd.tmc.fpm.business.mvc.repository.ITemplateRepository {
}
