/*
 * Maps dimension types (by number) to the properties holding their values: detail dimensions of plan
 * reports (fpm_report detailentry, fixed fields as ReportDataQueryService and extra fields as
 * ReportHelper names them), of adjustment bills (fpm_reportplan_adjust) and of plan execution records (fpm_executeplan). Extra detail fields count only when the system configures them.
 */
package kd.tmc.fpm.business.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.constant.ReportConstant;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.helper.ReportHelper;

public class DimensionMappingHelper {

    // 编制表明细分录
    private static final String REPORT_DETAIL_ENTRY = "detailentry";

    // 调整单明细分录
    private static final String ADJUST_DETAIL_ENTRY = "detail_entryentity";

    // 调整单明细字段前缀
    private static final String ADJUST_DETAIL_PREFIX = "detail_";

    /**
     * Detail type number -> its field on the detail entry of fpm_report ("detailentry.<field>"): the fixed
     * detail fields, and the extra fields the system configures.
     */
    public static Map<String, String> getReportPlanDetailMappingWithEntry(Long systemId) {
        Map<String, String> mapping = new HashMap<>(ReportDataQueryService.DETAILDIM_ENTRY_MAPPING_MAP);
        getDetailExtraFieldsMapping(systemId, "fpm_report").forEach((type, prop) -> mapping.put(type, REPORT_DETAIL_ENTRY + "." + prop));
        return mapping;
    }

    /**
     * Detail type number -> "detail_entryentity.detail_<number>" of fpm_reportplan_adjust.
     */
    public static Map<String, String> getAdjustDetailMappingWithEntry(Long systemId) {
        return buildDetailMapping(systemId, ADJUST_DETAIL_ENTRY + "." + ADJUST_DETAIL_PREFIX);
    }

    /**
     * Every dimension of an adjustment bill by type number -> property without the entry name:
     * main dimensions to their main_entryentity field (e.g. Org -> main_orgmem), detail types to
     * detail_<number>.
     */
    public static Map<String, String> getAdjustAllDimMappingWithoutEntry(long systemId) {
        Map<String, String> mapping = buildDetailMapping(systemId, ADJUST_DETAIL_PREFIX);
        ReportConstant.TYPE_MAPPING_ENTIRE_NAME_MAP.forEach((type, prop) -> mapping.put(type, prop.substring(prop.indexOf('.') + 1)));
        return mapping;
    }

    /**
     * Detail type number -> head property of the plan execution record (the number itself).
     */
    public static Map<String, String> getExecutePlanMappingWithoutEntry(Long systemId) {
        return buildDetailMapping(systemId, "");
    }

    /**
     * Only the extra detail fields configured for the system -> their property on the detail
     * entry of the given entity (without the entry name); on fpm_report the detailext1..6 fields
     * that ReportHelper names, so further extra fields have none there.
     */
    public static Map<String, String> getDetailExtraFieldsMapping(Long systemId, String entityName) {
        String prefix = "fpm_reportplan_adjust".equals(entityName) ? ADJUST_DETAIL_PREFIX : "";
        Map<String, String> mapping = new HashMap<>(16);
        for (String type : loadConfiguredDetailTypes(systemId)) {
            String prop = "fpm_report".equals(entityName) ? ReportHelper.DETAILDIM_ENTRY_MAPPING_MAP.get(type) : prefix + type;
            if (DetailDimType.isExtraField(DetailDimType.getDimsionByNumber(type)) && prop != null) {
                mapping.put(type, prop);
            }
        }
        return mapping;
    }

    private static Map<String, String> buildDetailMapping(Long systemId, String prefix) {
        Set<String> configuredTypes = loadConfiguredDetailTypes(systemId);
        Map<String, String> mapping = new HashMap<>(32);
        for (DetailDimType detailDimType : DetailDimType.values()) {
            String number = detailDimType.getNumber();
            if (detailDimType.isExtraField() && !configuredTypes.contains(number)) {
                continue;
            }
            mapping.put(number, prefix + number);
        }
        return mapping;
    }

    private static Set<String> loadConfiguredDetailTypes(Long systemId) {
        return QueryServiceHelper.query("fpm_detailplanfields", "detaildimtype",
                        new QFilter[]{new QFilter("bodysys", "=", systemId)}).stream()
                .map(row -> row.getString("detaildimtype"))
                .collect(Collectors.toSet());
    }
}
