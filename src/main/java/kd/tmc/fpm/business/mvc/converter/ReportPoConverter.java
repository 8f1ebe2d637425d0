/*
 * Converts reports to their fpm_report rows (header fields only; the data entries are written by
 * the entry save services) and report preparation rows (fpm_reportpreparation) to the model.
 * TYPE_MAPPING_MAP names the main entry field that holds the member of each main dimension type, and the
 * detail entry field of each fixed detail dimension type.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.time.LocalTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FixedFrequencyType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportPreCloseType;
import kd.tmc.fpm.business.domain.enums.ReportPreRateDateType;
import kd.tmc.fpm.business.domain.enums.ReportPreStartType;
import kd.tmc.fpm.business.domain.enums.ReportPreSubLevel;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public class ReportPoConverter {

    /**
     * Main dimension type number to the main entry field holding its member; detail type number to its detail
     * entry field.
     */
    public static final Map<String, String> TYPE_MAPPING_MAP = new HashMap<>();

    static {
        TYPE_MAPPING_MAP.put(DimensionType.ORG.getNumber(), "orgmem");
        TYPE_MAPPING_MAP.put(DimensionType.CURRENCY.getNumber(), "currencymem");
        TYPE_MAPPING_MAP.put(DimensionType.PERIOD.getNumber(), "periodmem");
        TYPE_MAPPING_MAP.put(DimensionType.SUBJECTS.getNumber(), "subjectmem");
        TYPE_MAPPING_MAP.put(DimensionType.COMPANY.getNumber(), "companymem");
        TYPE_MAPPING_MAP.put(DimensionType.SETTLEMENT_TYPE.getNumber(), "settletypemem");
        ReportDataQueryService.DETAILDIM_ENTRY_MAPPING_MAP.forEach((type, prop) -> TYPE_MAPPING_MAP.put(type, prop.substring(prop.indexOf('.') + 1)));
    }

    public static ReportPrepare convertToReportPrepare(DynamicObject prepareDy) {
        ReportPrepare prepare = new ReportPrepare();
        prepare.setId(prepareDy.getLong("id"));
        prepare.setNumber(prepareDy.getString("number"));
        prepare.setSystemId(refId(prepareDy, "bodysys"));
        prepare.setReportPeriodId(refId(prepareDy, "reporttype"));
        prepare.setStartDateType(ITypeEnum.getByNumber(prepareDy.getString("startdatetype"), ReportPreStartType.class));
        prepare.setStartDateDay(prepareDy.getInt("startdateday"));
        prepare.setCloseDateType(ITypeEnum.getByNumber(prepareDy.getString("closedatetype"), ReportPreCloseType.class));
        prepare.setCloseDateDay(prepareDy.getInt("closedateday"));
        prepare.setCloseTime(LocalTime.ofSecondOfDay(prepareDy.getInt("defaultstopreptime")));
        prepare.setSubCloseTime(LocalTime.ofSecondOfDay(prepareDy.getInt("contrlevelstopreptime")));
        prepare.setCtrOrgLevel(prepareDy.getBoolean("isaccreportsubdefine"));
        prepare.setReportPreSubLevel(ITypeEnum.getByNumber(prepareDy.getString("sublevel"), ReportPreSubLevel.class));
        prepare.setRateDateType(ITypeEnum.getByNumber(prepareDy.getString("ratedatetype"), ReportPreRateDateType.class));
        prepare.setExchangeRateTableId(refId(prepareDy, "exratetable"));
        prepare.setFixedFrequencyStartType(ITypeEnum.getByNumber(prepareDy.getString("fixedfrequencystarttype"), FixedFrequencyType.class));
        return prepare;
    }

    /**
     * Writes the report's header onto its row: template (the original) and template backup, org,
     * current period, all report periods, reference period, dates, exchange rate settings and plan
     * type.
     */
    public static void convertToReportPo(Report report, DynamicObject reportPo) {
        reportPo.set("id", report.getId());
        String number = report.getNumber() != null ? report.getNumber() : reportPo.getString("billno");
        // a new bill takes its number from the code rule, as the platform's save does
        reportPo.set("billno", number != null ? number : CodeRuleHelper.generateNumber("fpm_report", reportPo, null, null));
        reportPo.set("name", report.getName());
        reportPo.set("bodysys", ref("fpm_bodysysmanage", report.getSystemId()));
        ReportTemplate template = report.getTemplate();
        if (template != null) {
            reportPo.set("templatebak", ref("fpm_template_bak", template.getId()));
            reportPo.set("template", ref("fpm_template", template.getCopyId() == null ? template.getId() : template.getCopyId()));
        }
        reportPo.set("parenttemplate", ref("fpm_template", report.getParentTemplateId()));
        if (report.getCompanyMemberList() != null && !report.getCompanyMemberList().isEmpty()) {
            reportPo.set("reportorg", ref("fpm_member", report.getCompanyMemberList().get(0).getId()));
        }
        List<PeriodMember> periodMembers = report.getPeriodMemberList();
        if (periodMembers != null && !periodMembers.isEmpty()) {
            reportPo.set("reportperiod", ref("fpm_member", periodMembers.get(0).getId()));
            DynamicObjectCollection periodRows = reportPo.getDynamicObjectCollection("periodmember");
            periodRows.clear();
            for (DimMember periodMember : periodMembers) {
                periodRows.addNew().set("fbasedataid", ref("fpm_member", periodMember.getId()));
            }
        }
        if (report.getReportPeriodType() != null) {
            reportPo.set("reporttype", ref("fpm_orgreporttype", report.getReportPeriodType().getReportPeriodId()));
        }
        if (report.getReferencePeriodMember() != null) {
            reportPo.set("referenceperiod", ref("fpm_member", report.getReferencePeriodMember().getId()));
        }
        reportPo.set("declarestartdate", report.getStartDate());
        reportPo.set("declaredeadline", report.getCloseDate());
        reportPo.set("exratetable", ref("bd_exratetable", report.getExchangeRateTableId()));
        reportPo.set("exchangeratedate", report.getExchangeRateDate());
        if (report.getReportPlanType() != null) {
            reportPo.set("reportplantype", report.getReportPlanType().getNumber());
        }
        reportPo.set("initflag", Boolean.TRUE.equals(report.getInitFlag()));
        reportPo.set("zeroreport", report.isZeroReport());
        if (reportPo.get("isinneroffset") == null) {
            reportPo.set("isinneroffset", Boolean.FALSE);
        }
        if (report.getInformantErId() != null) {
            reportPo.set("informant", ref("bos_user", report.getInformantErId()));
        }
    }

    public static void batchConvertToReportPo(Map<Report, DynamicObject> reportMap) {
        reportMap.forEach(ReportPoConverter::convertToReportPo);
    }

    /**
     * Id of a reference field: a referenced row's id, or a plain id value; null when empty.
     */
    private static Long refId(DynamicObject row, String field) {
        Object value = row.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? null : Long.valueOf(value.toString());
    }

    /**
     * A reference to the row of the entity with that id (null for no id), as reference fields hold.
     */
    private static DynamicObject ref(String entity, Long id) {
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject(entity);
        ref.set("id", id);
        return ref;
    }
}
