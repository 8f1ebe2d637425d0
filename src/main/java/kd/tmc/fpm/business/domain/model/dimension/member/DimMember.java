/*
 * One member of a planning dimension, linked to its parent and children so that a dimension's
 * members form a tree. Subclasses add the data of the org, period, subject, currency and metric
 * dimensions.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.MemberType;

/**
 * 维度成员
 */
public class DimMember implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    private String number;

    /**
     * 长编码
     */
    private String longNumber;

    /**
     * 所属维度id
     */
    private Long dimensionId;

    /**
     * 来源id（基础资料id）
     */
    private Long sourceId;

    /**
     * parentId and parent are set independently of each other; neither setter updates the other or
     * the parent's children list, so callers must keep them consistent.
     */
    private Long parentId;

    private DimMember parent;

    /**
     * Starts as an empty list, so a new member can be walked without a null check; setChildren may
     * still replace it with null, which collectChildren tolerates.
     */
    private List<DimMember> children = new ArrayList<>();

    /**
     * 层级，顶层为1
     */
    private int level;

    private String sortCode;

    /**
     * 多维数据库中的成员标识
     */
    private String shrekKey;

    /**
     * Members are enabled unless setEnable(false) is called.
     */
    private boolean enable = true;

    /**
     * Stored as given, not derived from the children list, so it stays accurate only if whoever
     * builds the tree sets it.
     */
    private boolean leaf;

    private MemberType memberType;

    /**
     * @return 当前成员下全部子成员（不包含自己），先序遍历
     */
    public List<DimMember> getAllChildMember() {
        // The walk is pre-order: for A with children B (which has child C) and D, the result is B,
        // C, D. A cycle in the children links would recurse without end.
        List<DimMember> result = new ArrayList<>();
        collectChildren(this, result);
        return result;
    }

    private static void collectChildren(DimMember member, List<DimMember> result) {
        // A null children list ends that branch without adding anything.
        if (member.getChildren() == null) {
            return;
        }
        for (DimMember child : member.getChildren()) {
            result.add(child);
            collectChildren(child, result);
        }
    }

    /**
     * @return 当前成员的全部上级成员（不包含自己），由近到远
     */
    public List<DimMember> getAllParentMember() {
        List<DimMember> result = new ArrayList<>();
        // Follows parent links upward from the nearest parent: C under B under A gives B, A, and
        // the loop stops at the first member whose parent is null.
        DimMember p = parent;
        while (p != null) {
            result.add(p);
            p = p.getParent();
        }
        return result;
    }

    /**
     * Shallow copy of the same member class: the parent link is kept, the children list is a new
     * empty one, so filling the copy's children leaves this member's tree untouched.
     */
    public DimMember copy() {
        try {
            // Object.clone copies every field, so the copy shares the parent, the strings and,
            // until the next line, the original children list.
            DimMember copy = (DimMember) super.clone();
            // Without a fresh list, the copy and the original would share one children list, so
            // adding a child to the copy would change the original tree.
            copy.children = new ArrayList<>();
            return copy;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this branch is not reached in practice; the
            // checked exception is wrapped as an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public DimMember getParent() {
        return parent;
    }

    public void setParent(DimMember parent) {
        this.parent = parent;
    }

    public List<DimMember> getChildren() {
        return children;
    }

    /**
     * Keeps the given list reference without copying it, and does not set the children's parent
     * links.
     */
    public void setChildren(List<DimMember> children) {
        this.children = children;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Stored as given, not computed from the parent chain; top-level members use 1.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    public String getSortCode() {
        return sortCode;
    }

    public void setSortCode(String sortCode) {
        this.sortCode = sortCode;
    }

    public String getShrekKey() {
        return shrekKey;
    }

    public void setShrekKey(String shrekKey) {
        this.shrekKey = shrekKey;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public MemberType getMemberType() {
        return memberType;
    }

    public void setMemberType(MemberType memberType) {
        this.memberType = memberType;
    }

    @Override
    public String toString() {
        // Prints the runtime subclass name with id, number and name only, for example
        // PeriodMember{id=1, number='P1', name='Jan'}.
        return getClass().getSimpleName() + "{id=" + id + ", number='" + number + "', name='" + name + "'}";
    }
}
