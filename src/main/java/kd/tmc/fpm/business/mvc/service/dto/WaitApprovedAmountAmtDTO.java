/*
 * Request for the lower report data waiting for approval under one summary cell: the summary
 * record, the lower orgs, the summary cell's report data ids (comma separated), the summary
 * currency and the currencies mapped to it. Built through the nested builder.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The five builder-fed fields have no setters and are written only through Builder, which reaches
 * the private fields directly; enable and allChildReportDataIds have setters and are filled after
 * build.
 */
public class WaitApprovedAmountAmtDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long sumRecordId;

    /**
     * 全部下级编报组织id
     */
    private Set<Long> allSubOrgId;

    /**
     * 汇总编制数据id，逗号分隔
     */
    private String reportDataIdStr;

    private Long currencyId;

    /**
     * 映射到汇总币别的币别id
     */
    private List<Long> currencyIds;

    /**
     * 核定记录是否已启用
     */
    private boolean enable;

    /**
     * 子表编制数据范围
     */
    private Set<Long> allChildReportDataIds;

    /**
     * Each call gives a new Builder around a new, empty instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return reportDataIdStr中的编制数据id
     */
    public List<Long> getAllReportDataIds() {
        // Parsed afresh on every call: a null string is read as empty and gives an empty list;
        // pieces are trimmed and blank ones dropped, so " 12, ,34," gives [12, 34]. Duplicates are
        // kept, and a piece that is not a whole number throws NumberFormatException.
        return Arrays.stream(StringUtils.defaultString(reportDataIdStr).split(","))
                .map(String::trim).filter(StringUtils::isNotEmpty).map(Long::valueOf).collect(Collectors.toList());
    }

    public Long getSumRecordId() {
        return sumRecordId;
    }

    public Set<Long> getAllSubOrgId() {
        return allSubOrgId;
    }

    public String getReportDataIdStr() {
        return reportDataIdStr;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    /**
     * False until setEnable(true) is called, as the builder never sets it.
     */
    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Null unless setAllChildReportDataIds was called; the builder leaves it unset.
     */
    public Set<Long> getAllChildReportDataIds() {
        return allChildReportDataIds;
    }

    public void setAllChildReportDataIds(Set<Long> allChildReportDataIds) {
        this.allChildReportDataIds = allChildReportDataIds;
    }

    public static class Builder {

        /**
         * The builder holds one instance and build returns that same object, not a copy: calling a
         * builder method after build changes the DTO already handed out, and two build calls
         * return the same object.
         */
        private WaitApprovedAmountAmtDTO dto = new WaitApprovedAmountAmtDTO();

        public Builder sumRecordId(Long sumRecordId) {
            dto.sumRecordId = sumRecordId;
            return this;
        }

        public Builder allSubOrgId(Set<Long> allSubOrgId) {
            dto.allSubOrgId = allSubOrgId;
            return this;
        }

        public Builder reportDataIdStr(String reportDataIdStr) {
            dto.reportDataIdStr = reportDataIdStr;
            return this;
        }

        public Builder currencyId(Long currencyId) {
            dto.currencyId = currencyId;
            return this;
        }

        public Builder currencyIds(List<Long> currencyIds) {
            dto.currencyIds = currencyIds;
            return this;
        }

        public WaitApprovedAmountAmtDTO build() {
            return dto;
        }
    }
}
