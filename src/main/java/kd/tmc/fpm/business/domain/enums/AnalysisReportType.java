/*
 * Whether an analysis report covers one report or several; isMulti tells the index
 * tree builders which strategy to use.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 分析报表类型
 */
public enum AnalysisReportType {

    SINGLE,
    MULTI;

    public boolean isMulti() {
        return this == MULTI;
    }
}
