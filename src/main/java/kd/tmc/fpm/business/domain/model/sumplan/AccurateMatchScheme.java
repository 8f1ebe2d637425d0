/*
 * The accurate match scheme of an inner-offset subject rule, read from its saved JSON.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;

/**
 * 精确匹配方案
 */
public class AccurateMatchScheme implements Serializable {
}
