/*
 * Carries one boolean flag for each report property that a report load may fetch. A caller either
 * builds an instance and switches on only the flags it needs through the setters, or calls
 * buildAll to switch every flag on. Only the template flag starts out true; every other flag
 * starts as false, the Java default for a boolean field. The class implements Serializable, so an
 * instance can be passed around in serialized form.
 */
package kd.tmc.fpm.business.mvc.repository.dto;

import java.io.Serializable;

public class ReportNeedPropDTO implements Serializable {

    /**
     * The version id is fixed at 1L; changing it makes instances serialized under the old value
     * fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * This is the only flag with an initializer, so a new instance asks for the template alone
     * until setters change it.
     */
    private boolean needTemplate = true;

    private boolean needPeriodMember;

    private boolean needSystemId;

    private boolean needReportPeriodType;

    private boolean needAuditErId;

    private boolean needInformantErId;

    private boolean needCompanyMember;

    private boolean needRateTableId;

    private boolean needRateDate;

    private boolean needReportStatus;

    /**
     * Returns a new instance with all ten flags true. needTemplate is set again here even though
     * it already starts true, so every flag appears in the list.
     */
    public static ReportNeedPropDTO buildAll() {
        ReportNeedPropDTO needProp = new ReportNeedPropDTO();
        needProp.setNeedTemplate(true);
        needProp.setNeedAuditErId(true);
        needProp.setNeedCompanyMember(true);
        needProp.setNeedPeriodMember(true);
        needProp.setNeedRateTableId(true);
        needProp.setNeedReportPeriodType(true);
        needProp.setNeedReportStatus(true);
        needProp.setNeedSystemId(true);
        needProp.setNeedInformantErId(true);
        needProp.setNeedRateDate(true);
        return needProp;
    }

    public boolean isNeedTemplate() {
        return needTemplate;
    }

    public void setNeedTemplate(boolean needTemplate) {
        this.needTemplate = needTemplate;
    }

    public boolean isNeedPeriodMember() {
        return needPeriodMember;
    }

    public void setNeedPeriodMember(boolean needPeriodMember) {
        this.needPeriodMember = needPeriodMember;
    }

    public boolean isNeedSystemId() {
        return needSystemId;
    }

    public void setNeedSystemId(boolean needSystemId) {
        this.needSystemId = needSystemId;
    }

    public boolean isNeedReportPeriodType() {
        return needReportPeriodType;
    }

    public void setNeedReportPeriodType(boolean needReportPeriodType) {
        this.needReportPeriodType = needReportPeriodType;
    }

    public boolean isNeedAuditErId() {
        return needAuditErId;
    }

    public void setNeedAuditErId(boolean needAuditErId) {
        this.needAuditErId = needAuditErId;
    }

    public boolean isNeedInformantErId() {
        return needInformantErId;
    }

    public void setNeedInformantErId(boolean needInformantErId) {
        this.needInformantErId = needInformantErId;
    }

    public boolean isNeedCompanyMember() {
        return needCompanyMember;
    }

    public void setNeedCompanyMember(boolean needCompanyMember) {
        this.needCompanyMember = needCompanyMember;
    }

    public boolean isNeedRateTableId() {
        return needRateTableId;
    }

    public void setNeedRateTableId(boolean needRateTableId) {
        this.needRateTableId = needRateTableId;
    }

    public boolean isNeedRateDate() {
        return needRateDate;
    }

    public void setNeedRateDate(boolean needRateDate) {
        this.needRateDate = needRateDate;
    }

    public boolean isNeedReportStatus() {
        return needReportStatus;
    }

    public void setNeedReportStatus(boolean needReportStatus) {
        this.needReportStatus = needReportStatus;
    }
}
