/*
 * Writes a plan change record into its fpm_reportplan_adjust bill: the stored bill when it exists,
 * otherwise a new one (numbered by the bill's code rule). The header fields are set here; the
 * change reports and adjustment amounts go into the entries through
 * PlanChangeReportDynamicCollectionConverter.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fpm.business.domain.model.report.ListPlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

public class PlanChangeRecordDynamicConverter implements IConverter<DynamicObject, PlanChangeRecord> {

    private static final String ENTITY = "fpm_reportplan_adjust";

    @Override
    public DynamicObject convert(PlanChangeRecord record) {
        DynamicObject bill;
        if (record.getId() != null && QueryServiceHelper.exists(ENTITY, record.getId())) {
            bill = BusinessDataServiceHelper.loadSingle(record.getId(), ENTITY);
        } else {
            bill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            bill.set("id", record.getId() != null ? record.getId() : Long.valueOf(DB.genGlobalLongId()));
        }
        // a record without a number (a new one) takes the next number of the bill's code rule
        bill.set("billno", record.getNumber() != null ? record.getNumber() : CodeRuleHelper.generateNumber(ENTITY, bill, null, null));
        bill.set("bodysys", ref("fpm_bodysysmanage", record.getSystemId()));
        bill.set("reportorg", ref("fpm_member", record.getReportOrg()));
        bill.set("reporttype", ref("fpm_orgreporttype", record.getReportType()));
        bill.set("reportperiod", ref("fpm_member", record.getReportPeriod()));
        if (record.getOriginalReportIdList() != null) {
            bill.set("originalreportids", record.getOriginalReportIdList().stream()
                    .map(String::valueOf).collect(Collectors.joining(",")));
        }
        bill.set("adjustrollperiod", record.getAdjustRollPeriod());
        bill.set("adjusttype", record.getAdjustType() == null ? null : record.getAdjustType().getNumber());
        bill.set("applydate", record.getApplyDate());
        bill.set("adjustreason", record.getAdjustReason());
        bill.set("amountunit", record.getAmountUnit() == null ? null : record.getAmountUnit().getNumber());
        if (record.getCreatorId() != null) {
            bill.set("creator", ref("bos_user", Long.valueOf(record.getCreatorId())));
        }
        if (record.getStatus() != null) {
            bill.set("billstatus", record.getStatus().getNumber());
        }

        ListPlanChangeReport listPlanChangeReport = new ListPlanChangeReport();
        listPlanChangeReport.setRecordId(bill.getLong("id"));
        listPlanChangeReport.setReportList(record.getChangeReportList());
        listPlanChangeReport.setAdjustAmtInfoList(record.getAdjustAmtInfoList());
        return new PlanChangeReportDynamicCollectionConverter(bill).convert(listPlanChangeReport);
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
