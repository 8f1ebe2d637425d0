/*
 * Carries one dimension's value to be matched, together with the raw input it came from and two
 * flags: whether an empty value may be skipped, and whether a usable value is present. Every
 * constructor delegates to the five-argument one, and only that constructor derives matched from
 * the value. Later calls to setMatchValue leave matched unchanged, so a caller that replaces the
 * value must also call setMatched if the flag should follow it.
 */
package kd.tmc.fpm.business.domain.model.match;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;

public class MatchValue {

    private Dimension dimension;
    //跳过匹配
    private boolean skipIfEmpty = false;
    private Object matchValue;
    private String originalValue;
    private Long originalBaseDataId;
    //导入时包含、自定义获取、分配值为空，则matched=false
    private boolean matched;

    public MatchValue(Dimension dimension, Object matchValue) {
        // Delegates with an empty original value, no base-data id and skipIfEmpty false.
        this(dimension, matchValue, "");
    }

    public MatchValue(Dimension dimension, Object matchValue, String originalValue) {
        this(dimension, matchValue, originalValue, null, false);
    }

    public MatchValue(Dimension dimension, Object matchValue, boolean skipIfEmpty) {
        this(dimension, matchValue, "", null, skipIfEmpty);
    }

    public MatchValue(Dimension dimension, Object matchValue, Long originalBaseDataId, boolean skipIfEmpty) {
        this(dimension, matchValue, "", originalBaseDataId, skipIfEmpty);
    }

    public MatchValue(Dimension dimension, Object matchValue, String originalValue,
                      Long originalBaseDataId, boolean skipIfEmpty) {
        this.dimension = dimension;
        this.matchValue = matchValue;
        this.skipIfEmpty = skipIfEmpty;
        // matched is derived only here, from EmptyUtil.isNoEmpty on the value passed in. For
        // example, constructing with a null matchValue leaves matched false until a caller sets
        // it.
        this.matched = EmptyUtil.isNoEmpty(matchValue);
        this.originalValue = originalValue;
        this.originalBaseDataId = originalBaseDataId;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    public Object getMatchValue() {
        return matchValue;
    }

    public void setMatchValue(Object matchValue) {
        this.matchValue = matchValue;
    }

    public boolean isSkipIfEmpty() {
        return skipIfEmpty;
    }

    public void setSkipIfEmpty(boolean skipIfEmpty) {
        this.skipIfEmpty = skipIfEmpty;
    }

    /**
     * Negated form of isSkipIfEmpty, so callers can use it directly as a stream filter or
     * condition.
     */
    public boolean isNotSkipIfEmpty() {
        return !skipIfEmpty;
    }

    public boolean isMatched() {
        return matched;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(String originalValue) {
        this.originalValue = originalValue;
    }

    public Long getOriginalBaseDataId() {
        return originalBaseDataId;
    }

    public void setOriginalBaseDataId(Long originalBaseDataId) {
        this.originalBaseDataId = originalBaseDataId;
    }
}
