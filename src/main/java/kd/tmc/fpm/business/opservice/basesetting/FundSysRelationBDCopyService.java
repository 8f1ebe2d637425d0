/*
 * Runs a FundSystemCopyExecutor for each selected object, passing the object's primary key cast to
 * Long and the "appid" operation variable, which is read once and shared by every row. Rows run in
 * array order, and an exception from execute stops the remaining ones.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.business.service.fundsys.copy.FundSystemCopyExecutor;

public class FundSysRelationBDCopyService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        String appid = (String) operationVariable.get("appid");
        for (DynamicObject bodySys : dynamicObjects) {
            FundSystemCopyExecutor fundSystemCopyExecutor = new FundSystemCopyExecutor(((Long) bodySys.getPkValue()), appid);
            fundSystemCopyExecutor.execute();
        }
    }
}
