/*
 * The dimension values a business bill was matched with, by dimension id. Its signature joins the
 * values of all dimensions not marked to skip, in dimension id order, so two bills with the same
 * signature matched the same way and their control requests can be merged.
 */
package kd.tmc.fpm.business.mvc.service.params;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class BillDimensionMatchInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 维度id -> 匹配值，按维度id排序
     */
    private TreeMap<Long, Object> dimMatchValueMap = new TreeMap<>();

    /**
     * 计算签名时跳过的维度id
     */
    private Set<Long> skipDimIds = new HashSet<>(4);

    public BillDimensionMatchInfo(Map<Long, Object> dimMatchValueMap) {
        this.dimMatchValueMap.putAll(dimMatchValueMap);
    }

    public void addSkipDimId(Long dimId) {
        skipDimIds.add(dimId);
    }

    /**
     * @return 签名，例如 "10=1001;11=2002"
     */
    public String getSign() {
        return dimMatchValueMap.entrySet().stream()
                .filter(e -> !skipDimIds.contains(e.getKey()))
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(";"));
    }
}
