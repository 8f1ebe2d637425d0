/*
 * TODO-H
 */
package kd.tmc.fpm.business.service.interior.offset.service.datasource;

public class DataSourceHandler {
}
