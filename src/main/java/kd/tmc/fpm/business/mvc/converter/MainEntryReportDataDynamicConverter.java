/*
 * Builds one maindimentry row of a newly created fpm_report from a MainEntryReportData. First it
 * copies the fixed amount, version, position and source fields. It then walks the template
 * dimensions alongside their values. Metric and detail dimensions are skipped. Custom dimensions
 * are stored in a property chosen by their storage sequence. Every other dimension type goes into
 * a "<sign>_id" property found through ReportPoConverter.TYPE_MAPPING_MAP. The returned row is
 * fresh each time and is never loaded from storage.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.StringUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.sumplan.MainEntryReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.service.dimension.impl.CustomDimSeqServiceImpl;
import kd.tmc.fpm.common.helper.StringHelper;

public class MainEntryReportDataDynamicConverter implements IConverter<DynamicObject, MainEntryReportData> {

    @Override
    public DynamicObject convert(MainEntryReportData reportData) {
        // Null input yields null rather than an empty row.
        if (Objects.isNull(reportData)) {
            return null;
        }
        DynamicObject mainDimEntry = getDynamicObject();
        fillEntry(mainDimEntry, reportData);
        return mainDimEntry;
    }

    private void fillEntry(DynamicObject mainEntry, MainEntryReportData reportData) {
        fillMainEntry(mainEntry, reportData);
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        // dimList and dimValList are parallel lists matched by index. dimValList must be at least
        // as long as dimList, or get(i) throws.
        for (int i=0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            Object value = dimValList.get(i);
            DimensionType dimType = templateDim.getDimType();
            if (!DimensionType.METRIC.getNumber().equals(dimType.getNumber())
                    && !Objects.equals(DimensionType.DETAILDIM.getNumber(), dimType.getNumber())) {
                // 自定义维度
                if (DimensionType.CUSTOM.getNumber().equals(dimType.getNumber())) {
                    fillCustomDimVal(mainEntry, value, templateDim, reportData.getCustomDimSeqMap());
                } else {
                    // Dimension types with no entry in the mapping are skipped silently. A mapped
                    // sign such as S is written to the property "S_id".
                    String entrySignByDimType = getEntrySignByDimType(dimType.getNumber());
                    if (!StringUtils.isEmpty(entrySignByDimType)) {
                        mainEntry.set(String.join("_", entrySignByDimType, "id"), value);
                    }
                }
            }
        }
    }

    /**
     * Looks up the dimension's storage sequence in customDimSeqMap, then the report property for
     * that sequence. It stores a new fpm_member object that carries only the value as its id, so
     * the row references the member by id.
     */
    private void fillCustomDimVal(DynamicObject entryDy, Object value, TemplateDim templateDim, Map<Long, Integer> customDimSeqMap) {
        Integer storeSeq = customDimSeqMap.get(templateDim.getDimensionId());
        String storeProperty = CustomDimSeqServiceImpl.seq2ReportCustomPropertyMap.get(storeSeq);
        DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_member");
        dynamicObject.set("id", value);
        entryDy.set(storeProperty, dynamicObject);
    }

    private static String getEntrySignByDimType(String number) {
        return ReportPoConverter.TYPE_MAPPING_MAP.get(number);
    }

    private void fillMainEntry(DynamicObject mainEntry, MainEntryReportData reportData) {
        mainEntry.set("id", reportData.getId());
        // String.join builds the property name "system_id", the same naming scheme used for the
        // dimension properties.
        mainEntry.set(String.join("_", "system", "id"), reportData.getSystemId());
        mainEntry.set("orgplanamt", reportData.getOriginalPlanAmt());
        mainEntry.set("reportplanamt", reportData.getReportPlanAmt());
        mainEntry.set("planreferenceamt", reportData.getPlanReferenceAmt());
        mainEntry.set("planamt", reportData.getPlanAmt());
        mainEntry.set("realamt", reportData.getActAmt());
        mainEntry.set("lockamt", reportData.getLockAmt());
        mainEntry.set("version", reportData.getVersion());
        mainEntry.set("origindatarow", reportData.getRow());
        mainEntry.set("origindatacol", reportData.getCol());
        mainEntry.set("effectflag", reportData.isEffectFlag());
        mainEntry.set("offsetamt", reportData.getOffsetAmt());
        mainEntry.set("precalcrealamt", reportData.getPreCalcActAmt());
        mainEntry.set(String.join("_", "entryreportperiod", "id"), reportData.getReportPeriodId());
        // The boolean is stored as the string "1" or "0".
        mainEntry.set("maintable", reportData.isMainTable()?"1":"0");
        // An absent amount unit becomes an empty string; otherwise the enum's number is stored.
        mainEntry.set("amountunit", reportData.getAmountUnit() == null ? "" : reportData.getAmountUnit().getNumber());
        if (reportData.getSourceIdList() != null) {
            // Source ids are joined with commas; for example, ids 7, 8 and 9 give "7,8,9". The
            // full string goes to sourceid_tag, while sourceid gets the result of
            // StringHelper.subString with 50 and ",".
            String sourceIdStr = String.join(",", reportData.getSourceIdList().stream().map(item ->
                            item.toString()).collect(Collectors.toList()));
            mainEntry.set("sourceid_tag", sourceIdStr);
            mainEntry.set("sourceid", StringHelper.subString(sourceIdStr, 50, ","));
        } else {
            // When there is no source list, both properties get a single space, not an empty
            // string.
            mainEntry.set("sourceid", " ");
            mainEntry.set("sourceid_tag", " ");
        }
    }

    private DynamicObject getDynamicObject() {
        DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_report");
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("maindimentry");
        // addNew returns the new row already attached to its parent fpm_report, and that row is
        // what convert hands back.
        return dynamicObjectCollection.addNew();
    }

}
