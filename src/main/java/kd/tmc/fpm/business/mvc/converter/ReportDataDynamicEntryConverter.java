/*
 * Writes one ReportData into a report entry row and returns that row. The constructor decides
 * whether the row is a main dimension entry or a detail entry by checking for the entity name
 * "maindimentry". The main path sets amounts and flags, then the dimensions that are neither
 * metric nor detail; custom dimensions are stored as fpm_member references. The detail path writes
 * only detail dimensions, plus the main data id and the remark. The custom sequence map is either
 * passed in or loaded on the first custom dimension, and then kept for reuse.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.StringUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.EntryReportData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.service.dimension.impl.CustomDimSeqServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DimensionMappingHelper;

import org.apache.commons.collections4.CollectionUtils;

/**ReportData -> maindimentry\detailentry 数据对象转换类
 */
public class ReportDataDynamicEntryConverter implements IConverter<DynamicObject, EntryReportData> {

    private DynamicObject entryDy;
    /**
     * True only when entryDy's entity type name is "maindimentry". convert needs entryDy, and only
     * the non-empty constructors set it.
     */
    private boolean mainEntry;

    /**
     * Maps a custom dimension id to its storage sequence. It stays null until it is passed in or
     * loaded on first use.
     */
    private Map<Long, Integer> customDimSeqMap;

    public ReportDataDynamicEntryConverter() {
    }

    public ReportDataDynamicEntryConverter(DynamicObject entryDy) {
        this.entryDy = entryDy;
        mainEntry = Objects.equals(this.entryDy.getDataEntityType().getName(), "maindimentry");
    }

    public ReportDataDynamicEntryConverter(DynamicObject entryDy, HashMap<Long, Integer> customDimSeqMap) {
        this(entryDy);
        this.customDimSeqMap = customDimSeqMap;
    }

    @Override
    public DynamicObject convert(EntryReportData entryReportData) {
        ReportData reportData = entryReportData.getReportData();
        if (mainEntry){
            // The system id is copied into the ReportData before the main conversion, because
            // fillCustomDimVal reads it from there and throws when it is empty.
            entryDy.set("system", entryReportData.getSystemId());
            reportData.setSystemId(entryReportData.getSystemId());
            convertMainEntry(reportData);
        }else {
            convertDetailEntry(reportData);
        }
        return entryDy;
    }

    private void convertMainEntry(ReportData reportData) {
        entryDy.set("id", reportData.getId());
        entryDy.set("orgplanamt", reportData.getOriginalPlanAmt());
        entryDy.set("reportplanamt", reportData.getReportPlanAmt());
        entryDy.set("planreferenceamt", reportData.getPlanReferenceAmt());
        entryDy.set("planamt", reportData.getPlanAmt());
        entryDy.set("realamt", reportData.getActAmt());
        entryDy.set("lockamt", reportData.getLockAmt());
        entryDy.set("version", reportData.getVersion());
        entryDy.set("origindatarow", reportData.getRow());
        entryDy.set("origindatacol", reportData.getCol());
        entryDy.set("effectflag", reportData.isEffectFlag());
        entryDy.set("offsetamt", reportData.getOffsetAmt());
        entryDy.set("entryreportperiod", reportData.getReportPeriodId());
        entryDy.set("maintable", reportData.isMainTable() ? "1" : "0");
        entryDy.set("amountunit", reportData.getAmountUnit() == null ? "" : reportData.getAmountUnit().getNumber());
        // smartgelflag is only ever set to true, when source ids exist; it is never reset to false
        // here.
        if (CollectionUtils.isNotEmpty(reportData.getSourceIdList())) {
            entryDy.set("smartgelflag", Boolean.TRUE);
        }

        entryDy.set("precalcrealamt", reportData.getPreCalcActAmt());
        processMainDim(reportData);
    }

    private void processMainDim(ReportData reportData) {
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        Object value;
        String entrySignByDimType;
        int size = dimList.size();
        for (int i = 0; i < size; i++) {
            TemplateDim templateDim = dimList.get(i);
            DimensionType dimType = templateDim.getDimType();
            // Metric and detail dimensions are skipped on the main entry; detail dimensions belong
            // to the detail entry.
            if (dimType.isMetric() || dimType.isDetailDim()) {
                continue;
            } else {
                value = dimValList.get(i);
            }
            if(dimType.isCustomDim()){
                fillCustomDimVal(value, templateDim, reportData.getSystemId());
            }else {
                // Non-custom dimensions map to a property through
                // ReportPoConverter.TYPE_MAPPING_MAP; a type with no mapping is skipped.
                entrySignByDimType = getEntrySignByDimType(dimType.getNumber());
                if(!StringUtils.isEmpty(entrySignByDimType)){
                    entryDy.set(entrySignByDimType, value);
                }
            }
        }
    }

    private static String getEntrySignByDimType(String number) {
        return ReportPoConverter.TYPE_MAPPING_MAP.get(number);
    }

    private void fillCustomDimVal(Object value, final TemplateDim templateDim, Long systemId) {
        if (EmptyUtil.isEmpty(systemId)) {
            throw new KDBizException(ResManager.loadKDString("填充自定义维度时缺少体系ID。", "ReportDataDynamicEntryConverter_0", "tmc-fpm-business", new Object[0]));
        }
        // The map is loaded once for the given system, then reused for later dimensions and later
        // convert calls on this instance.
        if (Objects.isNull(customDimSeqMap)) {
            ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
            customDimSeqMap = iCustomDimSeqService.loadCustomDimSeqMap(systemId);
        }
        Integer storeSeq = customDimSeqMap.get(templateDim.getDimensionId());
        String storeProperty = CustomDimSeqServiceImpl.seq2ReportCustomPropertyMap.get(storeSeq);
        // The member id is wrapped in a new fpm_member object so that the reference property
        // receives an object rather than a raw id.
        DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_member");
        dynamicObject.set("id", value);
        entryDy.set(storeProperty, dynamicObject);
    }

    private void convertDetailEntry(ReportData reportData) {
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();

        entryDy.set("maindimdataid", reportData.getId());
        // 额外数据的备注字段
        entryDy.set("remark", reportData.getRemark());

        Object value;
        String entrySignByDimType;

        // The detail path reads the system id from reportData as it is, because convert copies it
        // there only on the main path.
        Map<String, String> detailExtraFieldsMapping = DimensionMappingHelper.getDetailExtraFieldsMapping(reportData.getSystemId(),"fpm_report");
        int size = dimList.size();
        for (int i = 0; i < size; i++) {
            TemplateDim templateDim = dimList.get(i);
            DimensionType dimType = templateDim.getDimType();
            if (!dimType.isDetailDim()) {
                continue;
            } else {
                DetailDimType detailDimType = templateDim.getDetailDimType();
                value = dimValList.get(i);
                // Extra fields take their property from the system's detail extra-field mapping,
                // and a Date becomes epoch milliseconds. Other detail types use TYPE_MAPPING_MAP.
                if (DetailDimType.isExtraField(detailDimType)) {
                    entrySignByDimType = detailExtraFieldsMapping.get(detailDimType.getNumber());
                    if (value instanceof Date) {
                        value = ((Date) value).getTime();
                    }
                } else {
                    entrySignByDimType = getEntrySignByDimType(detailDimType.getNumber());
                }
                // A detail type with no mapped property is skipped without writing a value.
                if (EmptyUtil.isEmpty(entrySignByDimType)) continue;
                entryDy.set(entrySignByDimType, value);

            }
        }

    }

}
