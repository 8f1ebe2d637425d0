/* Stand-in for the host platform's BaseDataServiceHelper: exchange rates read from the in-memory store.
   Entity "bd_exrate_tree" rows: exctable (rate table), orgcur (source currency), cur (target currency),
   effdate (effective from), excval (rate). */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** The rate of the latest row in effect on the date, or null when the table has none. */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long sourceCurrencyId, Long targetCurrencyId,
                                             Date date) {
        QFilter filter = new QFilter("exctable", "=", exRateTableId)
                .and("orgcur", "=", sourceCurrencyId)
                .and("cur", "=", targetCurrencyId)
                .and("effdate", "<=", date);
        DynamicObject latest = null;
        for (DynamicObject row : Store.find("bd_exrate_tree", filter.toArray())) {
            if (latest == null || row.getDate("effdate").after(latest.getDate("effdate"))) {
                latest = row;
            }
        }
        return latest == null ? null : latest.getBigDecimal("excval");
    }
}
