/*
 * A change record of an org dimension member, written when the member is synced from its business
 * org: the org's name, number, parent and validity dates at that time.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;
import java.util.Date;

/**
 * Plain holder with no logic: each field is set on its own, and nothing checks that the fields
 * agree, for example that parentName belongs to parent or that enableDate comes before
 * disableDate.
 */
public class DimOrgMemberChangeRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String billNo;

    /**
     * 关联业务组织id
     */
    private Long relBizOrg;

    /**
     * orgName and orgNumber are held as plain strings rather than read through relBizOrg, so later
     * changes to that org do not alter a record already built.
     */
    private String orgName;

    private String orgNumber;

    /**
     * Primitive, so a record whose setter is never called reads as not a leaf.
     */
    private boolean leaf;

    /**
     * 上级组织成员id
     */
    private Long parent;

    /**
     * Stored apart from the parent id; nothing here looks the name up or checks it against parent.
     */
    private String parentName;

    private String comment;

    /**
     * Both dates stay null until set, and no range check is made between them.
     */
    private Date enableDate;

    private Date disableDate;

    /**
     * modifier and modifyTime are set separately; nothing here fills modifyTime when modifier
     * changes.
     */
    private Long modifier;

    private Date modifyTime;

    /**
     * 关联组织成员id
     */
    private Long relOrgMember;

    /**
     * Kept beside the relOrgMember id without any lookup, so the two can disagree if set
     * inconsistently.
     */
    private String relOrgMemberName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getRelBizOrg() {
        return relBizOrg;
    }

    public void setRelBizOrg(Long relBizOrg) {
        this.relBizOrg = relBizOrg;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    /**
     * Returns false for any record built without calling setLeaf.
     */
    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getEnableDate() {
        return enableDate;
    }

    public void setEnableDate(Date enableDate) {
        this.enableDate = enableDate;
    }

    /**
     * May return null when no disable date was set.
     */
    public Date getDisableDate() {
        return disableDate;
    }

    public void setDisableDate(Date disableDate) {
        this.disableDate = disableDate;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * May return null when the record has no linked org member.
     */
    public Long getRelOrgMember() {
        return relOrgMember;
    }

    public void setRelOrgMember(Long relOrgMember) {
        this.relOrgMember = relOrgMember;
    }

    public String getRelOrgMemberName() {
        return relOrgMemberName;
    }

    public void setRelOrgMemberName(String relOrgMemberName) {
        this.relOrgMemberName = relOrgMemberName;
    }
}
