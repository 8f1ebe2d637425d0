/*
 * Turns an InoutCollect domain object into a fpm_inoutcollect DynamicObject ready to save. convert
 * first gets the target object: it loads the stored record when the id already exists, and
 * otherwise creates a blank one. It then overwrites the header fields and finally rebuilds the
 * entryentity rows. Because the existing record is reused, any header property not written here
 * keeps its stored value. Entry rows, by contrast, are always replaced in full.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

public class InoutCollectDynamicConverter implements IConverter<DynamicObject, InoutCollect> {

    @Override
    public DynamicObject convert(InoutCollect inoutCollect) {
        // Loading must come first: populateHead and populateEntry write into whatever object this
        // returns, either the persisted record or a new one.
        DynamicObject inoutCollectDynamicObject = getInoutCollectDynamicObject(inoutCollect.getId());
        populateHead(inoutCollectDynamicObject, inoutCollect);
        populateEntry(inoutCollectDynamicObject, inoutCollect);
        return inoutCollectDynamicObject;
    }

    private void populateEntry(DynamicObject inoutCollectDynamicObject, InoutCollect inoutCollect) {
        List<InoutCollect.InoutReportRelation> inoutReportRelationList = inoutCollect.getInoutReportRelationList();
        DynamicObjectCollection dynamicObjectCollection = inoutCollectDynamicObject.getDynamicObjectCollection("entryentity");
        // Clearing before the empty check means an InoutCollect with a null or empty relation list
        // also removes every previously stored entry row. Without it, rows would pile up on each
        // save.
        dynamicObjectCollection.clear();
        if (CollectionUtils.isEmpty(inoutReportRelationList)) {
            return;
        }
        for (InoutCollect.InoutReportRelation reportRelation : inoutReportRelationList) {
            // addNew appends a row that is already attached to the collection, so filling its
            // fields is enough to include it in the parent object.
            DynamicObject dynamicObject = dynamicObjectCollection.addNew();
            dynamicObject.set("entry_batchno", reportRelation.getBatchNo());
            // The related plan report is written both as an object and as a separate id field.
            // Both come from the same relation, so they should stay consistent.
            dynamicObject.set("entry_relateplanreport", reportRelation.getPlanReport());
            dynamicObject.set("entry_relateplanreportid", reportRelation.getPlanReportId());

            dynamicObject.set("entry_bodysys", reportRelation.getBodySysId());
            dynamicObject.set("entry_reporttype", reportRelation.getReportTypeId());
            dynamicObject.set("entry_reportorg", reportRelation.getReportOrgId());
            dynamicObject.set("entry_reportperiod", reportRelation.getReportPeriodId());
            dynamicObject.set("entry_referplandate", reportRelation.getReferPlanDate());
            dynamicObject.set("entry_referplanamount", reportRelation.getReferPlanAmount());
        }
    }

    private void populateHead(DynamicObject inoutCollectDynamicObject, InoutCollect inoutCollect) {
        // Setting id explicitly gives a newly created object the domain id, so a later save uses
        // that key rather than a fresh one.
        inoutCollectDynamicObject.set("id", inoutCollect.getId());
        inoutCollectDynamicObject.set("billno", inoutCollect.getNumber());
        // Enum-typed fields are stored as their number strings. filterNull turns a missing enum
        // into an empty string instead of null.
        inoutCollectDynamicObject.set("businesstype", filterNull(inoutCollect.getBusinessType()));
        inoutCollectDynamicObject.set("applyorg", inoutCollect.getApplyOrgId());
        inoutCollectDynamicObject.set("applyuser", inoutCollect.getApplyUserId());
        inoutCollectDynamicObject.set("createdate", inoutCollect.getCreateDate());
        inoutCollectDynamicObject.set("billstatus", filterNull(inoutCollect.getBillStatus()));
        inoutCollectDynamicObject.set("approvalstatus", filterNull(inoutCollect.getApprovalStatus()));
        inoutCollectDynamicObject.set("applystatus", filterNull(inoutCollect.getApplyStatus()));
        inoutCollectDynamicObject.set("remark", inoutCollect.getRemark());
        inoutCollectDynamicObject.set("creator", inoutCollect.getCreateId());
        inoutCollectDynamicObject.set("createtime", inoutCollect.getCreateTime());
        inoutCollectDynamicObject.set("datasource", filterNull(inoutCollect.getDataSourceType()));
        inoutCollectDynamicObject.set("sourcebill", inoutCollect.getSourceBill());
        inoutCollectDynamicObject.set("sourcebillnumber", inoutCollect.getSourceBillNumber());
        inoutCollectDynamicObject.set("sourcebillid", inoutCollect.getSourceBillId());
        inoutCollectDynamicObject.set("sourcebillentryid", inoutCollect.getSourceBillEntryId());
        // Abandon status is stored as a boolean, unlike the enum-backed status fields above, which
        // are stored as strings.
        inoutCollectDynamicObject.set("abandonstatus", inoutCollect.isAbandonStatus());
        inoutCollectDynamicObject.set("abandonreason", inoutCollect.getAbandonReason());
        inoutCollectDynamicObject.set("batchno", inoutCollect.getBatchNo());
        // 资金管理
        inoutCollectDynamicObject.set("fundorg", inoutCollect.getFundOrgId());
        inoutCollectDynamicObject.set("inoutdirection", filterNull(inoutCollect.getInoutDirectionType()));
        inoutCollectDynamicObject.set("fundpurpose", inoutCollect.getFundPurposeId());
        inoutCollectDynamicObject.set("feeproject", inoutCollect.getFeeProjectId());
        inoutCollectDynamicObject.set("settletype", inoutCollect.getSettleTypeId());
        inoutCollectDynamicObject.set("opusertype", filterNull(inoutCollect.getOpUserType()));
        inoutCollectDynamicObject.set("opusername", inoutCollect.getOpUserName());
        inoutCollectDynamicObject.set("currency", inoutCollect.getCurrencyId());
        inoutCollectDynamicObject.set("expectdate", inoutCollect.getExpectDate());
        inoutCollectDynamicObject.set("currentplandate", inoutCollect.getCurrentPlanDate());
        inoutCollectDynamicObject.set("expectcashamount", inoutCollect.getExpectCashAmount());
        inoutCollectDynamicObject.set("currentplanamount", inoutCollect.getCurrentPlanAmount());
        inoutCollectDynamicObject.set("corebillsumamount", inoutCollect.getCoreBillSumAmount());
        inoutCollectDynamicObject.set("corebillremaincashamt", inoutCollect.getCoreBillRemainCashAmt());
        // 合同
        inoutCollectDynamicObject.set("contractno", inoutCollect.getContractNo());
        inoutCollectDynamicObject.set("contractname", inoutCollect.getContractName());

        inoutCollectDynamicObject.set("project", inoutCollect.getProjectId());

    }

    /**
     * Returns "" for null, so the enum fields on the bill never receive null. Otherwise it returns
     * the enum's getNumber value.
     */
    private String filterNull(ITypeEnum iTypeEnum) {
        return iTypeEnum == null ? "" : iTypeEnum.getNumber();
    }

    private DynamicObject getInoutCollectDynamicObject(Long id) {
        // This makes two data-service calls for an existing record: one existence check, then the
        // full load.
        boolean exists = TmcDataServiceHelper.exists(id, "fpm_inoutcollect");
        DynamicObject inoutCollectDynamicObject;
        if (exists) {
           inoutCollectDynamicObject = TmcDataServiceHelper.loadSingle(id, "fpm_inoutcollect");
        } else {
            inoutCollectDynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_inoutcollect");
        }
        return inoutCollectDynamicObject;
    }


}
