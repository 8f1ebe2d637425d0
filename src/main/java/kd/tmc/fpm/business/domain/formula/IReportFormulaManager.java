/*
 * A formula manager over report values of type T: it takes changed values and recomputes the
 * values whose formulas depend on them, returning the recomputed ones.
 */
package kd.tmc.fpm.business.domain.formula;

import java.util.List;

public interface IReportFormulaManager<T> {

    List<T> updateData(T updateVal);

    List<T> updateData(List<T> updateValList);
}
