/*
 * The detail-control settings of one control strategy, by subject: which detail dimensions the
 * subject is controlled by and which other dimensions may take part in its control.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 明细控制信息
 */
public class DetailControlInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private ControlStrategy controlStrategy;

    /**
     * 科目id -> 按明细维度控制的维度id
     */
    private Map<Long, Set<Long>> detailDimIdMap = new HashMap<>(16);

    /**
     * 科目id -> 可参与控制的维度id
     */
    private Map<Long, Set<Long>> optionalDimIdMap = new HashMap<>(16);

    /**
     * Reads the detail and optional dimension ids of every detail line of the strategy.
     */
    public DetailControlInfo(ControlStrategy controlStrategy) {
        this.controlStrategy = controlStrategy;
        for (ControlStrategyDetail detail : controlStrategy.getControlStrategyDetails()) {
            if (detail.getDetailDimIds() != null && !detail.getDetailDimIds().isEmpty()) {
                detailDimIdMap.put(detail.getSubjectId(), new HashSet<>(detail.getDetailDimIds()));
            }
            if (detail.getOptionalDimIds() != null && !detail.getOptionalDimIds().isEmpty()) {
                optionalDimIdMap.put(detail.getSubjectId(), new HashSet<>(detail.getOptionalDimIds()));
            }
        }
    }

    /**
     * Whether any subject is controlled by detail or optional dimensions.
     */
    public boolean isEmpty() {
        return detailDimIdMap.isEmpty() && optionalDimIdMap.isEmpty();
    }

    /**
     * @return 科目按明细维度控制的维度id，无则为空集合
     */
    public Set<Long> getDetailDimIds(Long subjectId) {
        return detailDimIdMap.getOrDefault(subjectId, new HashSet<>(0));
    }

    /**
     * @return 科目可参与控制的维度id，无则为空集合
     */
    public Set<Long> getOptionalDimIds(Long subjectId) {
        return optionalDimIdMap.getOrDefault(subjectId, new HashSet<>(0));
    }

    public ControlStrategy getControlStrategy() {
        return controlStrategy;
    }
}
