/* Stand-in for the host platform's OrgServiceHelper: organisation function filters read from the in-memory store.
   Entity "bos_org_biz" rows: number (function code), fieldname (the org's boolean field for that function). */
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class OrgServiceHelper {

    /** "fieldname = true" for the function's field, or null when the function is unknown. */
    public QFilter getBizOrgFilter(String orgFunction) {
        for (DynamicObject row : Store.find("bos_org_biz", new QFilter("number", "=", orgFunction).toArray())) {
            return new QFilter(row.getString("fieldname"), "=", true);
        }
        return null;
    }
}
