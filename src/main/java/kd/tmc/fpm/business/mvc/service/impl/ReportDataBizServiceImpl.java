/*
 * Loads the report data that meets the conditions of an RDBizLoadDto (dimension members, report
 * period, report statuses, template type, main table and effective flags) through the report data
 * query service.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;

import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IReportDataBizService;
import kd.tmc.fpm.business.mvc.service.dto.RDBizLoadDto;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class ReportDataBizServiceImpl implements IReportDataBizService {

    /**
     * Copies the filter fields of the DTO onto the query object passed in by queryReportData; the
     * system argument is not used here.
     */
    @Override
    public FpmOperateResult<List<ReportData>> loadReportData(RDBizLoadDto rdBizLoadDto, FundPlanSystem system) {
        IReportDataQueryService queryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
        // The lambda only sets conditions; the query service runs it and returns the matching
        // rows.
        List<ReportData> reportDataList = queryService.queryReportData(queryObject -> {
            queryObject.setDimIdList(rdBizLoadDto.getDimIdList());
            queryObject.setDimValList(rdBizLoadDto.getDimValList());
            queryObject.setReportPeriodId(rdBizLoadDto.getReportPeriodId());
            queryObject.setReportStatuss(rdBizLoadDto.getReportStatusList());
            queryObject.setTemplateType(rdBizLoadDto.getTemplateType());
            queryObject.setMainTable(rdBizLoadDto.getMainTable());
            queryObject.setEffectFlag(rdBizLoadDto.getEffectFlag());
        });
        // Every run that gets here is reported as success, with whatever list the query gave;
        // errors from the query are not caught here.
        return FpmOperateResult.success(reportDataList);
    }
}
