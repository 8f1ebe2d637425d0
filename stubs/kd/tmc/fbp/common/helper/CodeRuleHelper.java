/* Stand-in for the base library's code rule helper: a new number for a data entity from the host's code rules. */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class CodeRuleHelper {

    /** The next number of the entity's code rule; defaultNumber is what a missing rule would give (never, here). */
    public static String generateNumber(String entityName, DynamicObject dataEntity, String orgId, String defaultNumber) {
        return CodeRuleServiceHelper.getBatchNumber(entityName, dataEntity, orgId, 1)[0];
    }
}
