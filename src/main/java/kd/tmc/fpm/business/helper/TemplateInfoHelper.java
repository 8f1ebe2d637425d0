/*
 * Helpers on report templates: the subject flow (debit/credit direction, a virtual ACCOUNTTYPE
 * column shown next to the subject column) and the binding of main-template subjects to the
 * subjects filled on a detail-input sub template.
 */
package kd.tmc.fpm.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public class TemplateInfoHelper {

    /**
     * Subject flow is on when the template's columns carry the flow (ACCOUNTTYPE) dimension.
     */
    public static boolean hasEnableSubjectFlow(ReportTemplate template) {
        return template.getColDimList().stream().anyMatch(dim -> dim.getDimType() == DimensionType.ACCOUNTTYPE);
    }

    /**
     * Subject and flow are combined when both the subject and the flow dimension are columns.
     */
    public static boolean hasEnableSubjectFlowCombine(ReportTemplate template) {
        return hasEnableSubjectFlow(template)
                && template.getColDimList().stream().anyMatch(dim -> dim.getDimType() == DimensionType.SUBJECTS);
    }

    /**
     * False only for the flow dimension of a template with subject flow on: its values are derived
     * from the subject and are not stored on report data.
     */
    public static boolean nonSubjectFlowVirtualDim(ReportTemplate template, DimensionType dimType) {
        return dimType != DimensionType.ACCOUNTTYPE || !hasEnableSubjectFlow(template);
    }

    /**
     * A detail template with the subject on its columns gets the system's flow dimension as a
     * virtual column right after the subject column (later columns move one place), unless it
     * has one already or the system has no flow dimension.
     */
    public static void addSubjectFlowColIfDetailTemplateNeed(ReportTemplate template, FundPlanSystem system) {
        if (!template.getTemplateType().isDetail() || hasEnableSubjectFlow(template)) {
            return;
        }
        List<TemplateDim> colDimList = template.getColDimList();
        Optional<TemplateDim> subjectColOpt = colDimList.stream().filter(dim -> dim.getDimType() == DimensionType.SUBJECTS).findFirst();
        Optional<Dimension> flowDimOpt = system.getDimList().stream().filter(dim -> dim.getDimType() == DimensionType.ACCOUNTTYPE).findFirst();
        if (!subjectColOpt.isPresent() || !flowDimOpt.isPresent()) {
            return;
        }
        TemplateDim subjectCol = subjectColOpt.get();
        Dimension flowDim = flowDimOpt.get();
        int subjectSeq = subjectCol.getSequence();
        colDimList.stream().filter(dim -> dim.getSequence() > subjectSeq).forEach(dim -> dim.setSequence(dim.getSequence() + 1));
        TemplateDim flowCol = new TemplateDim();
        flowCol.setDimType(DimensionType.ACCOUNTTYPE);
        flowCol.setDimensionId(flowDim.getId());
        flowCol.setDimensionName(flowDim.getName());
        flowCol.setLocation(subjectCol.getLocation());
        flowCol.setSequence(subjectSeq + 1);
        flowCol.setViDim(true);
        flowCol.setVisible(true);
        flowCol.setMemberScope(flowDim.getMemberList().stream().map(m -> m.getId()).collect(Collectors.toList()));
        colDimList.add(colDimList.indexOf(subjectCol) + 1, flowCol);
    }

    /**
     * For each main-template subject filled on the given sub template (detail input, naming the
     * template the sub template is a backup of), the main subject and its descendant subjects that
     * the sub template also carries. Example: main subject 1 with children 2 and 3, and a sub
     * template with subjects 2 and 3, gives {1: {2, 3}}.
     */
    public static Map<Long, Set<Long>> getChildReportUnderAllSubjectOfMainReport(ReportTemplate parentTemplate, ReportTemplate subTemplate) {
        Set<Long> subSubjectIds = new HashSet<>(16);
        collectSubjectIds(subTemplate.getAccountSettings(), subSubjectIds);
        Map<Long, Set<Long>> result = new HashMap<>(8);
        fillBinding(parentTemplate.getAccountSettings(), subTemplate.getCopyId(), subSubjectIds, result);
        return result;
    }

    /**
     * All main-template subjects whose amounts come from the sub template, i.e. the subjects to
     * reset before the sub template is summed into the main report.
     */
    public static Set<Long> loadNeedSummaryToMainReportAllSubjectIds(ReportTemplate parentTemplate, ReportTemplate subTemplate) {
        return getChildReportUnderAllSubjectOfMainReport(parentTemplate, subTemplate).values().stream()
                .flatMap(Set::stream).collect(Collectors.toSet());
    }

    private static void fillBinding(List<TemplateAccountSetting> settings, Long subTemplateId, Set<Long> subSubjectIds,
                                    Map<Long, Set<Long>> result) {
        if (settings == null) {
            return;
        }
        for (TemplateAccountSetting setting : settings) {
            if (setting.getInputType() == ReportInputType.DETAIL_INPUT && Objects.equals(setting.getChildTemplateId(), subTemplateId)) {
                Set<Long> subjectIds = new HashSet<>(8);
                subjectIds.add(setting.getAccountMemId());
                collectSubjectIds(setting.getChildren(), subjectIds);
                subjectIds.retainAll(subSubjectIds);
                if (!subjectIds.isEmpty()) {
                    result.put(setting.getAccountMemId(), subjectIds);
                }
            }
            fillBinding(setting.getChildren(), subTemplateId, subSubjectIds, result);
        }
    }

    private static void collectSubjectIds(List<TemplateAccountSetting> settings, Set<Long> subjectIds) {
        if (settings == null) {
            return;
        }
        for (TemplateAccountSetting setting : settings) {
            subjectIds.add(setting.getAccountMemId());
            collectSubjectIds(setting.getChildren(), subjectIds);
        }
    }
}
