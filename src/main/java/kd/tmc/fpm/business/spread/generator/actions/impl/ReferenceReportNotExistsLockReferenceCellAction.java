/*
 * Disables reference cells when the reference period has no enabled report for the company and
 * plan type. It acts only when the data source is a Report with a reference period and at least
 * one company. It then queries the repository with the first company's id, the reference period
 * id, ENABLE status and the report's plan type. If no report id comes back, every cell flagged as
 * a reference cell in every calc model is made non-editable.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

public class ReferenceReportNotExistsLockReferenceCellAction implements IReportDataProcessAction {

    private Report report;

    private IReportRepository reportRepository;

    /**
     * Any other kind of data source leaves report null, so execute returns without changes. Each
     * action creates its own ReportRepository.
     */
    public ReferenceReportNotExistsLockReferenceCellAction(ReportDataSource reportDataSource) {
        if (reportDataSource instanceof Report) {
            this.report = (Report) reportDataSource;
        }
        this.reportRepository = new ReportRepository();
    }

    @Override
    public void execute(ReportModel reportModel) {
        //参照期间下不存在该公司同计划类型的已启用报表时，将参照单元格禁用
        if (report == null) {
            return;
        }

        PeriodMember referencePeriodMember = report.getReferencePeriodMember();
        if(Objects.isNull(referencePeriodMember)){
            return;
        }
        List<OrgMember> companyMemberList = report.getCompanyMemberList();
        if (EmptyUtil.isEmpty(companyMemberList)) {
            return;
        }
        // Only the first company of the report is used in the query.
        OrgMember orgMember = companyMemberList.get(0);

        ReportQDTO reportQDTO = new ReportQDTO();
        reportQDTO.setReportOrgId(orgMember.getId());
        reportQDTO.setReportPeriodId(referencePeriodMember.getId());
        reportQDTO.setReportStatus(ReportStatus.ENABLE);
        reportQDTO.setReportPlanType(report.getReportPlanType());
        // Finding any enabled report for that company, period and plan type leaves all cells as
        // they are.
        Set<Long> reportIdSet = reportRepository.queryReportIdSet(reportQDTO);
        if (EmptyUtil.isNoEmpty(reportIdSet)) {
            return;
        }

        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        reportCalcModelList.forEach(reportCalcModel -> {
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            // The return exits only this lambda, so a model without data cells is skipped and the
            // loop continues.
            if (EmptyUtil.isEmpty(dataValList)) {
                return;
            }
            dataValList.forEach(r -> {
                if (r.isReferenceCell()) {
                    //不存在参照报表则参照单元格不可编辑
                    r.setEnable(false);
                }
            });
        });
    }
}
