/*
 * Hands out the export entity (E) that stands for a source object (S), such as the workbook cell
 * style for a sheet cell.
 */
package kd.tmc.fpm.business.spread.export.excel.unit;

public interface IEntityUnit<E, S> {

    E obtainEntityUnit(S source);
}
