/*
 * Property names for summary parameter config snapshots: the config info bean properties whose
 * values go into the MD5 that tells whether the config changed.
 */
package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SummaryConfigSnapshotProp {

    /**
     * 参与计算MD5的配置信息属性（含币别映射方案的属性）
     */
    public static final List<String> CALCULATE_MD5_PROPS = Collections.unmodifiableList(Arrays.asList(
            "orgMemberId", "parentId", "level", "sumAuditNode", "children", "currencyMapCase",
            "currencyMapCaseInfoList", "sumCurrencyId", "subOrgReportCurrencyId"));
}
