/*
 * Base data provider with no members of its own, so all of its behavior is inherited.
 */
package kd.tmc.fpm.business.provider;

public class ReportBaseDataByCalcValProvider extends FpmBaseDataProvider{
}
