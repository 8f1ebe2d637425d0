/*
 * Converts a report template row (fpm_template, or its backup fpm_template_bak) into the report
 * template model: header fields, the dimension settings (dimsettingentry) sorted into page, row and
 * column dimensions with their member scopes (a detail dimension refers to a detail plan field), the
 * metric dimension and metrics (metricentry), the subject settings (accountentry, each with the
 * settings of its child subjects), the report types (reporttypeentry) and the orgs using the template.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateMetric;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.mvc.converter.member.IMemberConverter;
import kd.tmc.fpm.common.property.MetricMemberProp;

/**
 * Builds the whole template model in one pass over the row, and needs the row's entries loaded.
 * convertToTemplate fills the header, then routes each dimension setting through
 * convertToTemplateDim into the page, row or column list, or into the metric dimension. It then
 * reads metrics, subject settings and report types. loadMetrics and linkChildren each query
 * fpm_member once for a whole list of ids. refId and baseDataIds accept either a referenced row or
 * a plain id value. The dimension loop must run before the metric block, because a metric
 * dimension from dimsettingentry takes precedence over the one built from metricentry.
 */
public class TemplatePOConverter {

    public static ReportTemplate convertToTemplate(DynamicObject templateDy) {
        ReportTemplate template = new ReportTemplate();
        template.setId(templateDy.getLong("id"));
        template.setNumber(templateDy.getString("number"));
        template.setName(templateDy.getString("name"));
        // refId yields null, not 0, for an empty reference, so systemId and copyId stay null when
        // unset.
        template.setSystemId(refId(templateDy, "model"));
        template.setCopyId(refId(templateDy, "templateid"));
        template.setTemplateType(TemplateType.getByNumber(templateDy.getString("templatetype")));
        template.setTemplateUse(ITypeEnum.getByNumber(templateDy.getString("templateuses"), TemplateUseType.class));
        template.setAmountUnit(AmountUnit.getByNumber(templateDy.getString("amountunit")));
        template.setMainTable(templateDy.getBoolean("ismaintable"));
        template.setEnable(templateDy.getBoolean("enable"));
        template.setRelease(templateDy.getBoolean("isrelease"));
        template.setEffectiveDate(templateDy.getDate("effectivedate"));
        template.setMaxLineCount(templateDy.getInt("maxlinecount"));
        template.setTotalRow(templateDy.getInt("totalrow"));
        template.setSmartGetValSetType(ITypeEnum.getByNumber(templateDy.getString("smartgetvalsettype"), TemplateSmartGetValSetType.class));
        template.setUserIdList(baseDataIds(templateDy.getDynamicObjectCollection("user")));

        List<TemplateDim> pageDims = new ArrayList<>();
        List<TemplateDim> rowDims = new ArrayList<>();
        List<TemplateDim> colDims = new ArrayList<>();
        // The rows are copied before sorting so the entity's own collection keeps its order.
        // Ascending sequence fixes the order within each dimension list, and the stable sort keeps
        // rows with equal sequence in stored order.
        List<DynamicObject> dimRows = new ArrayList<>(templateDy.getDynamicObjectCollection("dimsettingentry"));
        dimRows.sort(Comparator.comparingInt(row -> row.getInt("sequence")));
        for (DynamicObject dimRow : dimRows) {
            TemplateDim templateDim = convertToTemplateDim(dimRow);
            if (templateDim.getDimType() == DimensionType.METRIC) {
                // a metric column is the template's metric dimension, kept out of the page, row and column dimensions
                template.setMetricTplDim(templateDim);
            } else if (templateDim.getLocation() == DimLocation.PAGE) {
                pageDims.add(templateDim);
            } else if (templateDim.getLocation() == DimLocation.COL) {
                colDims.add(templateDim);
            } else {
                // Any location other than PAGE or COL falls to the row dimensions.
                rowDims.add(templateDim);
            }
        }
        template.setPageDimList(pageDims);
        template.setRowDimList(rowDims);
        template.setColDimList(colDims);

        DynamicObjectCollection metricRows = templateDy.getDynamicObjectCollection("metricentry");
        // The ids keep the entry order, which loadMetrics preserves in the metrics it returns.
        List<Long> metricIds = metricRows.stream().map(row -> refId(row, "newmetrictype")).collect(Collectors.toList());
        // This applies only when no dimension setting row was a metric dimension. The fallback
        // takes its dimension id from the first metric row and scopes it to every metric id; for
        // example, entries with metrics 11 and 12 give a metric dimension with scope [11, 12].
        if (!metricRows.isEmpty() && template.getMetricTplDim() == null) {
            TemplateDim metricDim = new TemplateDim();
            metricDim.setDimType(DimensionType.METRIC);
            metricDim.setDimensionId(refId(metricRows.get(0), "metricdim"));
            metricDim.setMemberScope(metricIds);
            template.setMetricTplDim(metricDim);
        }
        // Metrics are loaded whichever way the metric dimension was obtained.
        template.setMetrics(loadMetrics(metricIds));

        List<TemplateAccountSetting> accountSettings = new ArrayList<>();
        for (DynamicObject accountRow : templateDy.getDynamicObjectCollection("accountentry")) {
            TemplateAccountSetting setting = new TemplateAccountSetting();
            setting.setAccountMemId(refId(accountRow, "account"));
            setting.setInputType(ITypeEnum.getByNumber(accountRow.getString("inputtype"), ReportInputType.class));
            setting.setFormula(accountRow.getString("formula"));
            setting.setChildTemplateId(refId(accountRow, "childtemplate"));
            accountSettings.add(setting);
        }
        // This runs after every subject row is collected, because children are looked up among the
        // complete list.
        linkChildren(accountSettings);
        template.setAccountSettings(accountSettings);

        List<TemplateReportType> reportTypes = new ArrayList<>();
        for (DynamicObject reportTypeRow : templateDy.getDynamicObjectCollection("reporttypeentry")) {
            TemplateReportType reportType = new TemplateReportType();
            reportType.setReportTypeId(refId(reportTypeRow, "reporttype"));
            reportType.setReferenceReportTypeId(refId(reportTypeRow, "referencereporttype"));
            // Reference positions are the metric members of newreferencepos; ids with no
            // fpm_member row are left out.
            loadMetrics(baseDataIds(reportTypeRow.getDynamicObjectCollection("newreferencepos")))
                    .forEach(metric -> reportType.getReferencePosList().add(metric.getMetricMember()));
            reportType.setRollContainsDetail(reportTypeRow.getBoolean("rollcontainsdetail"));
            reportTypes.add(reportType);
        }
        template.setReportTypeList(reportTypes);
        return template;
    }

    /**
     * The template's metrics: its metric members, read as members of the metric dimension.
     */
    private static List<TemplateMetric> loadMetrics(List<Long> metricIds) {
        // The list is sized for the ids; an empty id list returns it empty without querying.
        List<TemplateMetric> metrics = new ArrayList<>(metricIds.size());
        if (metricIds.isEmpty()) {
            return metrics;
        }
        IMemberConverter converter = MemberConverterFactory.createMemberConverterByDimType(DimensionType.METRIC);
        Map<Long, DynamicObject> rows = new HashMap<>(metricIds.size());
        // One load fetches all the rows; mapping them by id lets the following loop emit results
        // in the caller's id order, not the query's order.
        for (DynamicObject row : BusinessDataServiceHelper.load("fpm_member", MetricMemberProp.CONVERT_FILEDS,
                new QFilter("id", "in", metricIds).toArray())) {
            rows.put(row.getLong("id"), row);
        }
        // Ids without a row are dropped, and a repeated id yields a repeated metric. For example,
        // ids [5, 3, 5] with rows for 3 and 5 give metrics for 5, 3, 5.
        for (Long metricId : metricIds) {
            DynamicObject row = rows.get(metricId);
            if (row != null) {
                TemplateMetric metric = new TemplateMetric();
                metric.setMetricMember((MetricMember) converter.convertToMember(row));
                metrics.add(metric);
            }
        }
        return metrics;
    }

    /**
     * Gives each subject setting the settings of its child subjects (by the subjects' parents), so a
     * summary subject sums them.
     */
    private static void linkChildren(List<TemplateAccountSetting> accountSettings) {
        // Settings without a subject are left out of the query; the check in the filter below
        // leaves them an empty child list.
        List<Long> accountIds = accountSettings.stream().map(TemplateAccountSetting::getAccountMemId)
                .filter(Objects::nonNull).collect(Collectors.toList());
        // With no subjects, the method returns before touching any setting's children.
        if (accountIds.isEmpty()) {
            return;
        }
        Map<Long, Long> parentMap = new HashMap<>(accountIds.size());
        // Only each subject's direct parent is read, so linking covers one level. Subjects without
        // a parent map to a null parent id.
        for (DynamicObject member : QueryServiceHelper.query("fpm_member", "id,parent.id as parentid",
                new QFilter("id", "in", accountIds).toArray())) {
            parentMap.put(member.getLong("id"), member.getLong("parentid"));
        }
        // Each setting scans the whole list, keeping the settings whose subject's parent is its
        // own subject. For example, with A, then B under A, then C under B, A gets [B], B gets [C]
        // and C gets []. A subject that is absent from parentMap never equals a non-null id, so it
        // is nobody's child.
        for (TemplateAccountSetting setting : accountSettings) {
            setting.setChildren(accountSettings.stream()
                    .filter(child -> setting.getAccountMemId() != null
                            && Objects.equals(parentMap.get(child.getAccountMemId()), setting.getAccountMemId()))
                    .collect(Collectors.toList()));
        }
    }

    private static TemplateDim convertToTemplateDim(DynamicObject dimRow) {
        TemplateDim templateDim = new TemplateDim();
        // dimbd must hold a row; its entity type decides below whether this is a detail dimension.
        DynamicObject dimension = dimRow.getDynamicObject("dimbd");
        templateDim.setDimensionId(dimension.getLong("id"));
        templateDim.setDimensionName(dimension.getString("name"));
        // a detail dimension is a detail plan field (fpm_detailplanfields) of the system, typed by its detaildimtype
        boolean detail = "fpm_detailplanfields".equals(dimension.getDataEntityType().getName());
        // A non-detail dimension takes its type from its basedata number. The detail type, data
        // type and base data type are filled only for detail dimensions and stay null otherwise.
        templateDim.setDimType(detail ? DimensionType.DETAILDIM : DimensionType.getDimsionByNumber(dimension.getString("basedata")));
        templateDim.setDetailDim(detail);
        templateDim.setDetailDimType(detail ? DetailDimType.getDimsionByNumber(dimension.getString("detaildimtype")) : null);
        templateDim.setDetailDataType(detail ? ITypeEnum.getByNumber(dimension.getString("datatype"), DetailDataType.class) : null);
        // The dotted path reads the number of the row referenced by basedatatype.
        templateDim.setBaseDataType(detail ? dimension.getString("basedatatype.number") : null);
        templateDim.setLocation(DimLocation.getByNumber(dimRow.getString("type")));
        templateDim.setLevel(dimRow.getInt("level"));
        templateDim.setSequence(dimRow.getInt("sequence"));
        templateDim.setScopeType(ITypeEnum.getByNumber(dimRow.getString("dimmemberscope"), TemplateDimMemScopeType.class));
        templateDim.setMemberScope(baseDataIds(dimRow.getDynamicObjectCollection("plantemplatemember")));
        // A row with no isvisible value counts as visible; only an explicit false hides the
        // dimension.
        templateDim.setVisible(dimRow.get("isvisible") == null || dimRow.getBoolean("isvisible"));
        templateDim.setExpand(dimRow.getBoolean("isexpand"));
        templateDim.setIncludeSum(dimRow.getBoolean("isincludesum"));
        return templateDim;
    }

    /**
     * Ids of a multi base data field's rows (fbasedataid).
     */
    private static List<Long> baseDataIds(DynamicObjectCollection rows) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // fbasedataid may hold the referenced row or just its id; a plain value is parsed from
            // its text, so "1001" gives 1001.
            Object baseData = row.get("fbasedataid");
            ids.add(baseData instanceof DynamicObject ? ((DynamicObject) baseData).getLong("id") : Long.valueOf(baseData.toString()));
        }
        return ids;
    }

    /**
     * Id of a reference field: a referenced row's id, or a plain id value; null when empty.
     */
    private static Long refId(DynamicObject row, String field) {
        // Same two shapes as in baseDataIds: a row gives its id, and another value is parsed, so
        // "42" gives 42.
        Object value = row.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? null : Long.valueOf(value.toString());
    }
}
