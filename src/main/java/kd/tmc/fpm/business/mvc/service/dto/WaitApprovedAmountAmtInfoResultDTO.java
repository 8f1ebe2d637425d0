/*
 * One lower report data row waiting for approval of its amount, as shown in the evaluation:
 * the report and row, its level in the subject tree and the child rows under it.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * This class derives none of level, parentSubjectId or children from the others; adding a node to
 * children changes neither its level nor its parentSubjectId.
 */
public class WaitApprovedAmountAmtInfoResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Report report;

    private ReportData reportData;

    /**
     * 层级，1为直接下级数据
     */
    private int level;

    private Long parentSubjectId;

    /**
     * 核定金额
     */
    private BigDecimal evaluateAmt;

    /**
     * 填报方式
     */
    private String fillWay;

    /**
     * 是否下级公式科目
     */
    private boolean subFormula;

    private Long childTemplateId;

    /**
     * 填报人
     */
    private Long fillUser;

    /**
     * Starts as an empty ArrayList so a new node can take children without a null check;
     * setChildren replaces it and may leave it null.
     */
    private List<WaitApprovedAmountAmtInfoResultDTO> children = new ArrayList<>();

    /**
     * Shallow copy with its own, empty children list.
     */
    public WaitApprovedAmountAmtInfoResultDTO copy() {
        // Report, reportData and evaluateAmt are shared with the original, so changes made to the
        // report or row through either object show in both; BigDecimal cannot be changed, so
        // sharing the amount has no such effect. Copying a node with three children gives a node
        // with none.
        WaitApprovedAmountAmtInfoResultDTO copy = new WaitApprovedAmountAmtInfoResultDTO();
        copy.setReport(report);
        copy.setReportData(reportData);
        copy.setLevel(level);
        copy.setParentSubjectId(parentSubjectId);
        copy.setEvaluateAmt(evaluateAmt);
        copy.setFillWay(fillWay);
        copy.setSubFormula(subFormula);
        copy.setChildTemplateId(childTemplateId);
        copy.setFillUser(fillUser);
        // A field added to the class must also be set here, or each copy carries that field's
        // default.
        return copy;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    /**
     * Reads 0 when never set, below the first level 1.
     */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Long getParentSubjectId() {
        return parentSubjectId;
    }

    public void setParentSubjectId(Long parentSubjectId) {
        this.parentSubjectId = parentSubjectId;
    }

    /**
     * Null until set, unlike the primitive level and subFormula, which default to 0 and false.
     */
    public BigDecimal getEvaluateAmt() {
        return evaluateAmt;
    }

    public void setEvaluateAmt(BigDecimal evaluateAmt) {
        this.evaluateAmt = evaluateAmt;
    }

    public String getFillWay() {
        return fillWay;
    }

    public void setFillWay(String fillWay) {
        this.fillWay = fillWay;
    }

    public boolean isSubFormula() {
        return subFormula;
    }

    public void setSubFormula(boolean subFormula) {
        this.subFormula = subFormula;
    }

    public Long getChildTemplateId() {
        return childTemplateId;
    }

    public void setChildTemplateId(Long childTemplateId) {
        this.childTemplateId = childTemplateId;
    }

    public Long getFillUser() {
        return fillUser;
    }

    public void setFillUser(Long fillUser) {
        this.fillUser = fillUser;
    }

    /**
     * Returns the list itself, not a copy: adding to it adds to this node's children.
     */
    public List<WaitApprovedAmountAmtInfoResultDTO> getChildren() {
        return children;
    }

    public void setChildren(List<WaitApprovedAmountAmtInfoResultDTO> children) {
        this.children = children;
    }
}
