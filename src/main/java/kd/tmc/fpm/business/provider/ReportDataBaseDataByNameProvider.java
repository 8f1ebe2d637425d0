/*
 * Base data provider declaring nothing of its own, so every behavior comes from the parent.
 */
package kd.tmc.fpm.business.provider;

public class ReportDataBaseDataByNameProvider extends FpmBaseDataProvider{

}
