/*
 * Reads and writes plan reports. Loads range from a single report, to reports with all dimensions,
 * to lighter simple reports whose properties are chosen through a ReportNeedPropDTO or a consumer,
 * plus lookups of ids, numbers and system ids. A ReportQDTO, or a consumer configuring one, drives
 * the query-based overloads. Writes cover saving, updating, base-info updates, aux-data deletion
 * and the submit, audit, unaudit and unsubmit calls per report id. Parent and child report links
 * are queried by system, period and org.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.report.ReportUniqueCondition;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportUpdateDTO;

public interface IReportRepository {

    Report loadReport(long reportId);
    Report loadReportInfo(DynamicObject report);

    Map<ReportUniqueCondition, Boolean> loadReportGenInfo(List<ReportUniqueCondition> conditions);

    ReportPrepare loadReportPrepare(Long repId);

    Report loadReportWithAllDimension(long reportId);

    List<Report> loadReportWithAllDimension(Set<Long> reportIds);

    List<Report> loadReportWithAllDimensionByParam(ReportQDTO reportQDTO);

    List<Report> loadReport(Set<Long> reportIds);

    Map<Long, String> loadReportNumber(Set<Long> reportIds);

    Map<Long, Long> loadReportSystemId(Collection<Long> reportIds);

    List<Report> loadSimpleReport(Set<Long> reportIds, ReportNeedPropDTO needProp);

    List<Report> loadSimpleReport(Set<Long> reportIds, Consumer<ReportNeedPropDTO> needPropConsumer);

    List<Report> loadSimpleReport(ReportQDTO reportQDTO, Consumer<ReportNeedPropDTO> needPropConsumer);

    /**
     * 根据条件查询报表ID
     * @param reportQDTO 查询条件
     */
    Set<Long> queryReportIdSet(ReportQDTO reportQDTO);

    Report saveReport(Report report);

    /**
     * A deprecated overload with an explicit saveAuxDim flag; saveReport(Report) is the overload
     * without the deprecation mark.
     */
    @Deprecated
    Report saveReport(Report report, boolean saveAuxDim);

    void updateReport(List<? extends Report> reports);

    /**
     * A deprecated overload with an updateFormula flag; updateReport(List) is the overload without
     * the deprecation mark.
     */
    @Deprecated
    void updateReport(List<? extends Report> reports, boolean updateFormula);

    void save(DynamicObject entity);

    public void submit(long reportId);

    public void audit(long reportId);


    public void unAudit(long reportId);


    public void unSubmit(long reportId);


    List<Long> saveReportWithoutData(List<Report> reports);

    /**
     * @param reports 报表数据
     * @param saveAuxDim 是否保存辅助数据
     */
    @Deprecated
    List<Long> saveReportWithoutData(List<Report> reports, boolean saveAuxDim);

    Report queryParentReport(Long systemId, Long periodId, Long orgId);

    Long queryParentReportId(Long systemId);

    List<Report> querySubReport(Long parentId);

    List<Long> querySubReportId(Long systemId);

    List<Long> querySubReportId(List<Long> systemIds);

    void updateBaseInfo(List<ReportUpdateDTO> updateDTOS);

    List<Report> loadReport(ReportQDTO reportQDTO);

    List<Report> loadReport(Long schemeId, Long systemId, Consumer<ReportQDTO> reportQDTOConsumer);

    Report loadReport(Long schemeId, Long systemId, Long periodId, Long conly);

    void deleteAuxDataList(Report report);

    Map<Long, Set<Long>> getExistsReportId(Consumer<ReportQDTO> reportQDTOConsumer);

    /**
     * Scoped to one report, it maps each given id to a list of ids; the method below builds its
     * map from the report id alone.
     */
    Map<Long, List<Long>> getSourceId2ReportDataIdMap(Long reportId, Collection<Long> sourceIds);

    Map<Long, List<Long>> getReportDataId2SourceIdMapByReportId(Long reportId);

    Set<Long> loadReportIdsByParam(ReportQDTO reportQDTO);

    List<VerifyReport> getReportForVerifyRule(Collection<Long> reportIds);

    List<Report> getReportForEvaluteAmt(Collection<Long> reportIds);
    /**
     * The default returns null, so an implementation that doesn't override it yields null, and
     * callers must handle that instead of expecting an empty map.
     */
    default Map<Long,Report> getReportForControl(Collection<Long> reportIds){
        return null;
    }

    /**
     * Also null by default; selectProps has an effect only in implementations that override this
     * method.
     */
    default Map<Long, DynamicObject> queryReportByIds(Collection<Long> reportIds, String selectProps) {
        return null;
    }
}
