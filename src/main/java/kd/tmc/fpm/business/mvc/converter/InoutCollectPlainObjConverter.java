/*
 * Turns the query rows of one income/expense collection bill (fpm_inoutcollect, one row per
 * report relation entry, all with the same header) into its plain model object. Enum-typed header
 * fields keep their stored number.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.ApplyStatus;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;

public class InoutCollectPlainObjConverter {

    /**
     * Needs at least one row: an empty list fails on rows.get(0) with IndexOutOfBoundsException.
     * Only the first row's header columns are read, so rows of different bills passed together
     * would give the first bill's header with every bill's entries.
     */
    public static InoutCollect convert(List<DynamicObject> rows) {
        DynamicObject head = rows.get(0);
        InoutCollect inoutCollect = new InoutCollect();
        inoutCollect.setId(head.getLong("id"));
        inoutCollect.setNumber(head.getString("billno"));
        // Business type, approval status, data source, direction and operator type go through
        // typeEnum and keep the raw number; bill status and apply status are resolved to their
        // real enum constants instead.
        inoutCollect.setBusinessType(typeEnum(head.getString("businesstype")));
        inoutCollect.setApplyOrgId(head.getLong("applyorg"));
        inoutCollect.setApplyUserId(head.getLong("applyuser"));
        inoutCollect.setCreateDate(head.getDate("createdate"));
        inoutCollect.setBillStatus(ITypeEnum.getByNumber(head.getString("billstatus"), BillStatus.class));
        inoutCollect.setApprovalStatus(typeEnum(head.getString("approvalstatus")));
        inoutCollect.setApplyStatus(ITypeEnum.getByNumber(head.getString("applystatus"), ApplyStatus.class));
        inoutCollect.setRemark(head.getString("remark"));
        inoutCollect.setCreateId(head.getLong("creator"));
        inoutCollect.setCreateTime(head.getDate("createtime"));
        inoutCollect.setDataSourceType(typeEnum(head.getString("datasource")));
        inoutCollect.setSourceBill(head.getString("sourcebill"));
        inoutCollect.setSourceBillNumber(head.getString("sourcebillnumber"));
        inoutCollect.setSourceBillId(head.getLong("sourcebillid"));
        inoutCollect.setSourceBillEntryId(head.getLong("sourcebillentryid"));
        inoutCollect.setAbandonStatus(head.getBoolean("abandonstatus"));
        inoutCollect.setAbandonReason(head.getString("abandonreason"));
        inoutCollect.setBatchNo(head.getString("batchno"));
        inoutCollect.setFundOrgId(head.getLong("fundorg"));
        inoutCollect.setInoutDirectionType(typeEnum(head.getString("inoutdirection")));
        inoutCollect.setFundPurposeId(head.getLong("fundpurpose"));
        inoutCollect.setFeeProjectId(head.getLong("feeproject"));
        inoutCollect.setSettleTypeId(head.getLong("settletype"));
        inoutCollect.setOpUserType(typeEnum(head.getString("opusertype")));
        inoutCollect.setOpUserName(head.getString("opusername"));
        inoutCollect.setCurrencyId(head.getLong("currency"));
        inoutCollect.setExpectDate(head.getDate("expectdate"));
        inoutCollect.setCurrentPlanDate(head.getDate("currentplandate"));
        inoutCollect.setExpectCashAmount(head.getBigDecimal("expectcashamount"));
        inoutCollect.setCurrentPlanAmount(head.getBigDecimal("currentplanamount"));
        inoutCollect.setCoreBillSumAmount(head.getBigDecimal("corebillsumamount"));
        inoutCollect.setCoreBillRemainCashAmt(head.getBigDecimal("corebillremaincashamt"));
        inoutCollect.setContractNo(head.getString("contractno"));
        inoutCollect.setContractName(head.getString("contractname"));
        inoutCollect.setProjectId(head.getLong("project"));

        // Sized to the row count because each row yields at most one relation.
        List<InoutCollect.InoutReportRelation> relations = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // A row whose entry id is null or 0 carries only the header and adds no relation; null
            // is tested before getLong is called. For example, three rows with entry ids 5, 0 and
            // 8 give two relations.
            if (row.get("entryentity.id") == null || row.getLong("entryentity.id") == 0L) {
                continue;
            }
            InoutCollect.InoutReportRelation relation = new InoutCollect.InoutReportRelation();
            relation.setBatchNo(row.getString("entryentity.entry_batchno"));
            // Two distinct columns are read here, one into the plan report and one into the plan
            // report id.
            relation.setPlanReport(row.getLong("entryentity.entry_relateplanreport"));
            relation.setPlanReportId(row.getLong("entryentity.entry_relateplanreportid"));
            relation.setBodySysId(row.getLong("entryentity.entry_bodysys"));
            relation.setReportTypeId(row.getLong("entryentity.entry_reporttype"));
            relation.setReportOrgId(row.getLong("entryentity.entry_reportorg"));
            relation.setReportPeriodId(row.getLong("entryentity.entry_reportperiod"));
            relation.setReferPlanDate(row.getDate("entryentity.entry_referplandate"));
            relation.setReferPlanAmount(row.getBigDecimal("entryentity.entry_referplanamount"));
            relations.add(relation);
        }
        // Set even when no row had an entry, so the list is then empty, not null.
        inoutCollect.setInoutReportRelationList(relations);
        return inoutCollect;
    }

    /**
     * A stored number kept as it is; null or empty stays null.
     */
    private static ITypeEnum typeEnum(String number) {
        // The lambda is an ITypeEnum whose single abstract method returns the stored number. It
        // belongs to no enum class, so equals against any enum constant is false. For example, "A"
        // becomes an ITypeEnum returning "A", while "" and null both give null.
        return number == null || number.isEmpty() ? null : () -> number;
    }
}
