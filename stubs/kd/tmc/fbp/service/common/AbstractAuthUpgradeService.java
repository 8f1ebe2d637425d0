/* Stand-in for the base library's permission upgrade base: a subclass lists rows
 * {source entity, source permission item, target entity, target permission item, Long[] ...};
 * upgrade() turns each filled row into a grant "whoever holds the source item on the source entity
 * also gets the target item on the target entity" and records it (empty rows and repeats are skipped). */
package kd.tmc.fbp.service.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractAuthUpgradeService {

    private static final Log LOGGER = LogFactory.getLog(AbstractAuthUpgradeService.class);

    private final List<String[]> grants = new ArrayList<>();

    protected abstract List<Object[]> getAppIdEntNumMapObjList();

    /** Runs the upgrade and returns the grants recorded, each {source entity, source item, target entity, target item}. */
    public List<String[]> upgrade() {
        for (Object[] row : getAppIdEntNumMapObjList()) {
            if (row.length < 4) {
                continue;
            }
            String[] grant = {(String) row[0], (String) row[1], (String) row[2], (String) row[3]};
            if (grants.stream().noneMatch(g -> String.join("|", g).equals(String.join("|", grant)))) {
                grants.add(grant);
                LOGGER.info("permission {} on {} now also grants {} on {}", grant[1], grant[0], grant[3], grant[2]);
            }
        }
        return grants;
    }
}
