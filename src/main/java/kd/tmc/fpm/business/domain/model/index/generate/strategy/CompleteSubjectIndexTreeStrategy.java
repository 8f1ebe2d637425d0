/*
 * Like ReportDataIndexTreeStrategy, but the subjects dimension keeps every member of the fund plan
 * system instead of only the template's subject scope, so data of any subject can be indexed.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;

/**
 * @Description 检索范围-资金数据体系所有维度数据生成
 */
public class CompleteSubjectIndexTreeStrategy extends ReportDataIndexTreeStrategy {

    public CompleteSubjectIndexTreeStrategy(ReportDataSource reportDataSource, FundPlanSystem system) {
        super(reportDataSource, system);
    }

    @Override
    public List<MemberInfo> getDimMemberList(DimensionInfo dimension) {
        if (dimension.getDimType() == DimensionType.SUBJECTS) {
            return dimension.getMemberList();
        }
        return super.getDimMemberList(dimension);
    }
}
