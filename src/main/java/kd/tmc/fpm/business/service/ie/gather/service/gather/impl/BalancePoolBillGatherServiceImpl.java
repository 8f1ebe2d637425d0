/*
 * Gathers one source row into the collection pool bill (the scheme's target bill). A target bill
 * made earlier from the same source bill and entry is updated with the mapped fields that listen
 * to source changes; otherwise a new target bill is built with every mapped field and its source
 * bill, id, number, entry and entry id.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather.impl;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.service.ie.gather.model.FieldMapRelation;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.business.service.ie.gather.service.gather.IGatherService;

/**
 * 采集池单据采集服务
 */
public class BalancePoolBillGatherServiceImpl implements IGatherService<DynamicObject> {

    private final DynamicObject[] balancePoolBills;

    private final Map<String, DynamicProperty> fldProperties;

    private final MainEntityType targetEntityType;

    private final MainEntityType sourceEntityType;

    private final DynamicObject user;

    public BalancePoolBillGatherServiceImpl(DynamicObject[] balancePoolBills, Map<String, DynamicProperty> fldProperties,
                                            MainEntityType targetEntityType, MainEntityType sourceEntityType, DynamicObject user) {
        this.balancePoolBills = balancePoolBills;
        this.fldProperties = fldProperties;
        this.targetEntityType = targetEntityType;
        this.sourceEntityType = sourceEntityType;
        this.user = user;
    }

    /**
     * item1: the updated existing target bill, or null; item2: the new target bill, or null.
     */
    @Override
    public Tuple<DynamicObject, DynamicObject> gather(IntelligentGatherScheme scheme, DynamicObject sourceBill) throws Exception {
        long sourceId = sourceBill.getLong("id");
        long entryId = sourceBill.containsProperty("entryid") ? sourceBill.getLong("entryid") : 0L;
        DynamicObject existBill = Arrays.stream(balancePoolBills).filter(Objects::nonNull)
                .filter(bill -> bill.getLong("sourcebillid") == sourceId && bill.getLong("sourcebillentryid") == entryId)
                .findFirst().orElse(null);
        if (existBill != null) {
            for (FieldMapRelation relation : scheme.getFieldMapRelations()) {
                if (relation.isSync()) {
                    existBill.set(relation.getTargetFieldName(), getValue(relation, sourceBill, fldProperties));
                }
            }
            return new Tuple<>(existBill, null);
        }
        DynamicObject newBill = TmcDataServiceHelper.newDynamicObject(targetEntityType.getName());
        for (FieldMapRelation relation : scheme.getFieldMapRelations()) {
            newBill.set(relation.getTargetFieldName(), getValue(relation, sourceBill, fldProperties));
        }
        newBill.set("sourcebill", scheme.getSourceBill());
        newBill.set("sourcebillid", sourceId);
        String billNoProp = sourceEntityType instanceof BillEntityType ? ((BillEntityType) sourceEntityType).getBillNo() : null;
        newBill.set("sourcebillnumber", billNoProp == null ? null : sourceBill.get(billNoProp));
        newBill.set("sourcebillentryid", entryId);
        newBill.set("sourcebillentry", entryId == 0L ? null : scheme.getLinkEntity());
        newBill.set("creator", user);
        newBill.set("createtime", new Date());
        return new Tuple<>(null, newBill);
    }
}
