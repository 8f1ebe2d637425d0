/*
 * TODO
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;

public class EvalDimensionCombinationCurrencyMap implements Serializable {
    /*GEN*/
    private /*?*/EvalDimensionCombination combination;
    private /*?*/Long currencyId;
    private /*?*/List<Long> currencyIdList;

    public /*?*/EvalDimensionCombination getCombination() {
        return combination;
    }

    public /*?*/Long getCurrencyId() {
        return currencyId;
    }

    public /*?*/List<Long> getCurrencyIdList() {
        return currencyIdList;
    }
//OTHER method currencyMapEntity(Boolean)  ||  .map(edcc -> edcc.currencyMapEntity(Boolean.TRUE))
//OTHER method getConvertEvalDimensionCombination(EvalDimensionCombination)  ||  evalDimensionCombinationCurrencyMap.getConvertEvalDimensionCombination(combination);
}
