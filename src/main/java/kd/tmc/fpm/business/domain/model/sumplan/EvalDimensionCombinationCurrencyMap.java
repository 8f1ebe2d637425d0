/*
 * A summary combination in its currency together with the lower currencies mapped onto it. Rows
 * in any of those currencies belong to it: currencyMapEntity gives the combination in each currency
 * as a key to this group, and getConvertEvalDimensionCombination puts a row's combination into the
 * group's currency.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * 维度组合币种映射
 */
public class EvalDimensionCombinationCurrencyMap implements Serializable {

    private EvalDimensionCombination combination;

    //汇总币种
    private Long currencyId;

    //映射的下级币种
    private List<Long> currencyIdList;

    public EvalDimensionCombinationCurrencyMap(EvalDimensionCombination combination, Long currencyId, List<Long> currencyIdList) {
        this.combination = combination;
        this.currencyId = currencyId;
        this.currencyIdList = currencyIdList;
    }

    /**
     * The combination in each mapped currency (and, when includeSelf, in the group's own
     * currency) mapped to this group.
     */
    public Map<EvalDimensionCombination, EvalDimensionCombinationCurrencyMap> currencyMapEntity(Boolean includeSelf) {
        Map<EvalDimensionCombination, EvalDimensionCombinationCurrencyMap> map = new LinkedHashMap<>(currencyIdList.size() + 1);
        if (Boolean.TRUE.equals(includeSelf)) {
            map.put(combination, this);
        }
        for (Long mapCurrencyId : currencyIdList) {
            map.put(withCurrency(combination, mapCurrencyId), this);
        }
        return map;
    }

    /**
     * The given combination with its currency replaced by the group's currency.
     */
    public EvalDimensionCombination getConvertEvalDimensionCombination(EvalDimensionCombination source) {
        return withCurrency(source, currencyId);
    }

    private static EvalDimensionCombination withCurrency(EvalDimensionCombination source, Long currency) {
        return source.copy(val -> {
            if (val.getDimensionType() == DimensionType.CURRENCY) {
                val.setValue(currency);
            }
        });
    }

    public EvalDimensionCombination getCombination() {
        return combination;
    }

    public List<Long> getCurrencyIdList() {
        return currencyIdList;
    }

    public Long getCurrencyId() {
        return currencyId;
    }
}
