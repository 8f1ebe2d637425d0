/*
 * Contract for loading a scheme's raw report data from dimension combinations. After the
 * ReportDataQueryObject is built, callers may adjust it through a Consumer before it runs. They
 * may also narrow the result with a Predicate on each dimension value. The two-argument default
 * simply forwards to the three-argument method.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionVal;

public interface IDimensionCombinationQueryService {

    /**
     * 通过维度组合查询方案下所有的原始数据，不限定维度范围
     * @param combinationCollections 维度组合集合
     * @param customQuery 自定义查询参数，query参数构建完后，给调用方一个扩展的方法，可以由调用方定制查询参数
     */
    default List<ReportData> queryReportDataByDimensionCombination(Collection<EvalDimensionCombination> combinationCollections,
                                                                            Consumer<ReportDataQueryObject> customQuery) {
        // The predicate accepts every dimension value, so no dimension range limits the result.
        return queryReportDataByDimensionCombination(combinationCollections, customQuery, val -> true);
    }

    /**
     * 通过维度组合查询给定的维度范围内方案下的原始数据
     * @param combinationCollections 维度组合集合
     * @param customQuery 自定义查询参数，query参数构建完后，给调用方一个扩展的方法，可以由调用方定制查询参数
     * @param filter 给定的维度范围判断逻辑
     */
    List<ReportData> queryReportDataByDimensionCombination(Collection<EvalDimensionCombination> combinationCollections,
                                                                    Consumer<ReportDataQueryObject> customQuery,
                                                                    Predicate<EvalDimensionVal> filter);


}
