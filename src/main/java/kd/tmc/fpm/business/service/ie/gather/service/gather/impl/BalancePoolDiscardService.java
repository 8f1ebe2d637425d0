/*
 * Discards collection pool bills (fpm_inoutcollect) whose source data is gone: marks them
 * abandoned and discarded and stamps the sync time. Bills already abandoned are left as they are.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather.impl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 采集池单据废弃服务
 */
public class BalancePoolDiscardService {

    private static final String BALANCE_POOL_BILL = "fpm_inoutcollect";

    private static final BalancePoolDiscardService INSTANCE = new BalancePoolDiscardService();

    private BalancePoolDiscardService() {
    }

    public static BalancePoolDiscardService getInstance() {
        return INSTANCE;
    }

    /**
     * Discards the pool bills with the given ids.
     */
    public void discard(Collection<Long> balancePoolBillIds, Date syncTime) {
        if (balancePoolBillIds == null || balancePoolBillIds.isEmpty()) {
            return;
        }
        doDiscard(new QFilter("id", "in", balancePoolBillIds), syncTime);
    }

    /**
     * Discards the pool bills collected from the given source bills of the entity type.
     */
    public void discard(String sourceEntityType, List<SyncData> syncDataList, Date syncTime) {
        List<Long> sourceIds = syncDataList.stream().map(SyncData::getId).collect(Collectors.toList());
        QFilter filter = new QFilter("sourcebill", "=", sourceEntityType);
        filter.and(new QFilter("sourcebillid", "in", sourceIds));
        doDiscard(filter, syncTime);
    }

    private void doDiscard(QFilter filter, Date syncTime) {
        DynamicObject[] bills = BusinessDataServiceHelper.load(BALANCE_POOL_BILL, "id,abandonstatus,discard,synctime", new QFilter[]{filter});
        List<DynamicObject> discardBills = Arrays.stream(bills)
                .filter(bill -> !bill.getBoolean("abandonstatus"))
                .collect(Collectors.toList());
        for (DynamicObject bill : discardBills) {
            bill.set("abandonstatus", Boolean.TRUE);
            bill.set("discard", Boolean.TRUE);
            bill.set("synctime", syncTime);
        }
        if (!discardBills.isEmpty()) {
            SaveServiceHelper.save(discardBills.toArray(new DynamicObject[0]));
        }
    }
}
