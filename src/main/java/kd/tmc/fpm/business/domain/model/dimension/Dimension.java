/*
 * Holds one planning dimension's settings together with its tree of members. memberList keeps only
 * the top-level members. Every lookup that must reach deeper members first flattens the tree
 * through getAllDimMemberList, which appends each top-level member followed by whatever its
 * getAllChildMember returns. The id lookups and typed views all rebuild that flattened list on
 * each call and never cache it. Typed variants cast with Class.cast and throw ClassCastException
 * when a member is not of the requested subtype.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

/**
 * 维度
 **/
public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 维度id
     */
    private Long id;

    /**
     * 名称
     */
    private String name;

    /**
     * 成员的cff名称
     */
    private String cffName;

    /**
     * 维度编码
     */
    private String number;

    /**
     * 所属体系id
     */
    private Long systemId;

    /**
     * 维度类型
     */
    private DimensionType dimType;

    /**
     * 细分维度类型
     */
    private DetailDimType detailDimType;

    /**
     * 成员类型
     */
    private MemberType memberType;

    /**
     * 维度成员列表
     */
    private List<DimMember> memberList;

    /**
     * 维度成员历史数据
     */
    private List<String> memberValList;

    /**
     * 是否必录
     */
    private boolean mustInput;

    private boolean visible;

    /**
     * 对应基础资料数据类型
     */
    private String baseDataType;

    /**
     * 维度间关系shrekKey
     */
    private String dimensionRel;
    
    private String shrekKey;

    public Dimension() {
    }


    /**
     * Scans the flattened member list in order and returns the first member whose id equals dimId,
     * cast to dimClz. When none matches, orElse(null) hands null to cast, which returns null.
     */
    public <T extends DimMember> T getDimMemberByDimId(Class<T> dimClz, Long dimId){
        return dimClz.cast(getAllDimMemberList().stream().filter(o -> dimId.equals(o.getId())).findFirst().orElse(null));
    }

    /**
     * 取第一层维度成员ID列表
     * @return
     */
    public List<Long> getDimMemberIds() {
        // A null or empty memberList gives a new empty list rather than null, so callers can
        // iterate over the result or add to it without a check.
        if(EmptyUtil.isEmpty(memberList)){
            return new ArrayList<>(0);
        }
        return memberList.stream().map(DimMember::getId).collect(Collectors.toList());
    }

    /**
     * 取第一层维度成员来源ID列表
     * @return
     */
    public List<Long> getMemberSourceIds() {
        if(EmptyUtil.isEmpty(memberList)){
            return new ArrayList<>(0);
        }
        // Uses the same empty handling as getDimMemberIds. Source ids come only from top-level
        // members, in memberList order, so deeper members contribute nothing here.
        return memberList.stream().map(DimMember::getSourceId).collect(Collectors.toList());
    }

    /**
     * 按指定类型返回第一层维度成员列表
     * @param dimClz
     * @param <T>
     * @return
     */
    public <T extends DimMember> List<T> getMemberList(Class<T> dimClz){
        if(EmptyUtil.isEmpty(memberList)){
            return new ArrayList<>(0);
        }
        // Every top-level member is cast, so a single member of another subtype makes the whole
        // call fail with ClassCastException rather than being skipped.
        return memberList.stream().map(dimClz::cast).collect(Collectors.toList());
    }


    /**
     * 取所有维度成员
     * @return
     */
    public List<DimMember> getAllDimMemberList() {
        // In the result, each top-level member comes before its own descendants and before the
        // next top-level member, e.g. [A, A's descendants..., B, B's descendants...].
        List<DimMember> allDimMemberList = new ArrayList<>();
        if(EmptyUtil.isEmpty(memberList)){
            return allDimMemberList;
        }
        for(DimMember dimMember:memberList){
            allDimMemberList.add(dimMember);
            allDimMemberList.addAll(dimMember.getAllChildMember());
        }
        return allDimMemberList;
    }

    public <T extends DimMember> List<T> getAllDimMemberList(Class<T> tClass){
        List<T> allDimMemberList = new ArrayList<>(16);
        if(EmptyUtil.isEmpty(memberList)){
            return allDimMemberList;
        }
        for(DimMember dimMember:memberList){
            allDimMemberList.add(tClass.cast(dimMember));
            List<DimMember> allChildMember = dimMember.getAllChildMember();
            // Unlike the untyped version, a member whose descendant list is null or empty adds
            // only itself here.
            if(CollectionUtils.isEmpty(allChildMember)){
                continue;
            }
            List<T> castList = allChildMember.stream().map(tClass::cast).collect(Collectors.toList());
            allDimMemberList.addAll(castList);
        }
        return allDimMemberList;
    }

    /**
     * 根据id查找维度成员
     * @param memberId
     * @return
     */
    public DimMember getDimMemberById(Long memberId) {
        // The tree is flattened again on every call, so repeated lookups inside a loop pay for the
        // full walk each time.
        List<DimMember> allDimMemberList = getAllDimMemberList();
        if (EmptyUtil.isEmpty(allDimMemberList)) {
            return null;
        }
        // Null entries are skipped and ids are compared with compareTo. When ids repeat, the first
        // match in flattened order wins.
        return allDimMemberList.stream()
                .filter(Objects::nonNull)
                .filter(member -> member.getId().compareTo(memberId) == 0)
                .findFirst()
                .orElseGet(() -> null);
    }


    /**
     * 根据id查找维度成员
     * 方法内自带类型转换
     * @param memberId
     * @return
     */
    public <T extends DimMember> T getDimMemberById(Long memberId,Class<T> dimClz) {
        DimMember dimMemberById =  getDimMemberById(memberId);
        if(Objects.isNull(dimMemberById)){
            return null;
        }
        return dimClz.cast(dimMemberById);
    }

    /**
     * 返回是否固定维度
     * @return
     */
    public boolean isFixedDim(){
        // Returns true for exactly ORG, CURRENCY, PERIOD and SUBJECTS. Any other type, including a
        // null dimType, gives false.
        if(DimensionType.ORG != dimType
                && DimensionType.CURRENCY != dimType
                && DimensionType.PERIOD != dimType
                && DimensionType.SUBJECTS != dimType){
      return false;
        }
       return true;
    }

    public String getCffName() {
        return cffName;
    }

    public void setCffName(String cffName) {
        this.cffName = cffName;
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

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public DimensionType getDimType() {
        return dimType;
    }

    public void setDimType(DimensionType dimType) {
        this.dimType = dimType;
    }

    public DetailDimType getDetailDimType() {
        return detailDimType;
    }

    public void setDetailDimType(DetailDimType detailDimType) {
        this.detailDimType = detailDimType;
    }

    public MemberType getMemberType() {
        return memberType;
    }

    public void setMemberType(MemberType memberType) {
        this.memberType = memberType;
    }

    public List<DimMember> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<DimMember> memberList) {
        this.memberList = memberList;
    }

    public List<String> getMemberValList() {
        return memberValList;
    }

    public void setMemberValList(List<String> memberValList) {
        this.memberValList = memberValList;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getBaseDataType() {
        return baseDataType;
    }

    public void setBaseDataType(String baseDataType) {
        this.baseDataType = baseDataType;
    }

    public String getShrekKey() {
        return shrekKey;
    }

    public void setShrekKey(String shrekKey) {
        this.shrekKey = shrekKey;
    }

	public String getDimensionRel() {
		return dimensionRel;
	}

	public void setDimensionRel(String dimensionRel) {
		this.dimensionRel = dimensionRel;
	}

    /**
     * The copy takes the same scalar values and enum references but gets its own empty member
     * list, so adding members to it leaves this dimension untouched. cffName, memberValList and
     * dimensionRel are not carried over and stay null.
     */
    public Dimension copy() {
        Dimension dimension = new Dimension();
        dimension.setId(this.id);
        dimension.setShrekKey(this.shrekKey);

        dimension.setMemberList(new ArrayList<>(2));
        dimension.setDimType(this.getDimType());
        dimension.setDetailDimType(this.detailDimType);

        dimension.setNumber(this.number);
        dimension.setMemberType(this.memberType);
        dimension.setMustInput(this.mustInput);
        dimension.setName(this.name);
        dimension.setSystemId(this.systemId);
        dimension.setVisible(this.visible);
        dimension.setBaseDataType(this.baseDataType);
        return dimension;
    }

    @Override
    public String toString() {
        // Enum fields print their getNumber value, or an empty string when null. The member lists,
        // cffName and the key fields are not printed.
        return "Dimension{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                ", systemId=" + systemId +
                ", dimType=" + (Objects.isNull(dimType) ? "" : dimType.getNumber()) +
                ", detailDimType=" + (Objects.isNull(detailDimType) ? "" : detailDimType.getNumber()) +
                ", mustInput=" + mustInput +
                ", visible=" + visible +
                '}';
    }
}
