/*
 * TODO-H
 */
package kd.tmc.fpm.business.cache.data;

public class CellDataSource {
}
