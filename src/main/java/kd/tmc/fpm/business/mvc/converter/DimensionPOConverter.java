/*
 * Turns stored fund-plan data objects into domain models: the plan system with its report period
 * types, main dimensions with their member trees, detail dimensions, and dimension-member
 * mappings. Main dimensions delegate member-tree building to a converter chosen by dimension type.
 * A member mapping whose rows ask for sub-levels loads the descendants of those base-data ids
 * level by level into a flat list of id and parent pairs. It then walks that list to give each
 * descendant its own mapping entry.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.mvc.converter.member.IMemberConverter;
import kd.tmc.fpm.common.enums.AppTypeEnum;
import kd.tmc.fpm.common.enums.BizBDRangeEnum;

/**
 * description: po转换为领域模型
 **/
public class DimensionPOConverter {

    /**
     * Expects the org, currency and ratetype references to be filled, since their ids are read
     * without null checks. Each row of the report entry becomes one ReportPeriodType.
     */
    public static FundPlanSystem convertToSystem(DynamicObject system, List<Dimension> dimList) {
        FundPlanSystem systemInfo = new FundPlanSystem();
        systemInfo.setId(system.getLong("id"));
        systemInfo.setName(system.getString("name"));
        systemInfo.setNumber(system.getString("number"));
        systemInfo.setOrgId(system.getDynamicObject("org").getLong("id"));
        systemInfo.setCurrencyId(system.getDynamicObject("currency").getLong("id"));
        systemInfo.setCurrencyName(system.getDynamicObject("currency").getString("name"));
        systemInfo.setExchangeRateId(system.getDynamicObject("ratetype").getLong("id"));
        systemInfo.setEnable(system.getBoolean("enable"));
        systemInfo.setShrekKey(system.getString("shrekdatakey"));
        systemInfo.setDimList(dimList);
        DynamicObjectCollection entryEntity = system.getDynamicObjectCollection("applyrereportentry");
        List<ReportPeriodType> reportPeriodTypeList = new ArrayList<>(entryEntity.size());
        for (DynamicObject entry : entryEntity) {
            ReportPeriodType reportPeriodType = new ReportPeriodType();
            DynamicObject reportPeriodPO = entry.getDynamicObject("rerporttype");

            // A period type counts as enabled only when the status text equals "enable" exactly.
            reportPeriodType.setEnable("enable".equals(entry.getString("rereporttypestatus")));
            // Both primary keys are cast straight to Long, so they must be stored as Long values.
            reportPeriodType.setId((Long) entry.getPkValue());
            reportPeriodType.setReportPeriodId((Long) reportPeriodPO.getPkValue());
            reportPeriodType.setName(reportPeriodPO.getString("name"));
            reportPeriodType.setNumber(reportPeriodPO.getString("number"));
            reportPeriodType.setPeriodType(PeriodType.getByNumber(reportPeriodPO.getString("orgreportcycle")));

            String detailType = reportPeriodPO.getString("orgreporttype");
            // An empty detail report type leaves the detail period type null, which marks a period
            // with no finer breakdown.
            if(!EmptyUtil.isEmpty(detailType)){
                reportPeriodType.setDetailPeriodType(PeriodType.getByNumber(detailType));
            }else{
                reportPeriodType.setDetailPeriodType(null);
            }

            reportPeriodType.setSum(entry.getBoolean("issumreport"));
            reportPeriodType.setSumEditable(entry.getBoolean("ismodify"));
            reportPeriodType.setRoll(entry.getBoolean("isroll"));
            reportPeriodType.setRollNum(entry.getInt("rollnumber"));
            reportPeriodType.setRollIncludeDetailPeriod(entry.getBoolean("iscontaindetail"));

            reportPeriodTypeList.add(reportPeriodType);

        }
        systemInfo.setReportTypeList(reportPeriodTypeList);
        return systemInfo;
    }

    public static Dimension convertToMainDimension(DynamicObject mainDimension, List<DynamicObject> memberList) {
        Dimension dimension = new Dimension();
        dimension.setId(mainDimension.getLong("id"));
        dimension.setName(mainDimension.getString("name"));
        dimension.setCffName(mainDimension.getString("cffname"));
        dimension.setNumber(mainDimension.getString("number"));
        dimension.setDimensionRel(mainDimension.getString("dimensionrel"));
        dimension.setShrekKey(mainDimension.getString("shrekdatakey"));

        // bodysystem 可能是对象，也可能是id值
        long sysId;
        // The else branch parses the value's string form, so a raw id such as 1001L or "1001" both
        // give 1001.
        Object bodySys = mainDimension.get("bodysystem");
        if (bodySys instanceof DynamicObject) {
            sysId = ((DynamicObject) bodySys).getLong("id");
        } else {
            sysId = Long.parseLong(bodySys.toString());
        }
        dimension.setSystemId(sysId);
        dimension.setDimType(DimensionType.getDimsionByNumber(mainDimension.getString("basedata")));

        // The converter is picked from the dimension type before any filtering, so every type must
        // have a converter in the factory.
        IMemberConverter memberConverter = MemberConverterFactory.createMemberConverterByDimType(dimension.getDimType());

        // Period members are shared with other apps, so only members whose appid equals the FPM
        // code are kept.
        if (dimension.getDimType() == DimensionType.PERIOD) {
            // 期间维度只保留appid=fpm的期间数据
            memberList = memberList.stream()
                    .filter(dynamicObject -> AppTypeEnum.FPM.getCode().equals(dynamicObject.getString("appid")))
                    .collect(Collectors.toList());
        }

        // An empty or fully filtered member list leaves the dimension's member list unset rather
        // than empty.
        if (!CollectionUtils.isEmpty(memberList)) {
            List<DimMember> memberTreeList = memberConverter.convertToMemberTree(memberList);
            dimension.setMemberList(memberTreeList);
        }
        // Main dimensions are always marked as must-input. Detail dimensions instead read this
        // flag from their data.
        dimension.setMustInput(true);
        return dimension;
    }

    /**
     * Each array element is treated as a single detail-dimension entry row and converted by the
     * one-argument overload.
     */
    public static List<Dimension> convertToDetailDimension(DynamicObject[] detailDimensionArr) {
        List<Dimension> detailDimList = new ArrayList<>(detailDimensionArr.length);
        for (DynamicObject detailDimension : detailDimensionArr) {
            detailDimList.add(convertToDetailDimension(detailDimension));
        }
        return detailDimList;
    }


    /**
     * Searches the entry rows of a detail-dimension record for the row whose id equals
     * detailDimId, reading the system id from the record's bodysys first. Returns null when no row
     * matches.
     */
    public static Dimension convertToDetailDimension(DynamicObject detailDimension, Long detailDimId) {
        long sysId = detailDimension.getDynamicObject("bodysys").getLong("id");
        DynamicObjectCollection entryList = detailDimension.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryList) {
            long entryId =entry.getLong("id");
            if (detailDimId.equals(entryId)) {
                Dimension dimension = convertToDetailDimension(entry);
                dimension.setSystemId(sysId);
                return dimension;
            }
        }
        return null;
    }

    private static Dimension convertToDetailDimension(DynamicObject detailDimEntry) {
        Dimension dimension = new Dimension();

        dimension.setId(detailDimEntry.getLong("id"));
        dimension.setSystemId(detailDimEntry.getLong("bodysys.id"));
        dimension.setName(detailDimEntry.getString("name"));
        // Number and detail type both come from the detaildimtype field, so the number holds the
        // type code.
        dimension.setNumber(detailDimEntry.getString("detaildimtype"));
        dimension.setDimType(DimensionType.DETAILDIM);
        dimension.setDetailDimType(DetailDimType.getDimsionByNumber(detailDimEntry.getString("detaildimtype")));
        MemberType memberType = MemberType.getDimsionByNumber(detailDimEntry.getString("datatype"));
        dimension.setMemberType(memberType);
        //枚举值
        if (memberType == MemberType.ENUM) {
            String enumVal = detailDimEntry.getString("option");
            dimension.setMemberValList(Arrays.asList(enumVal.split(",")));
        }

        // 细节维度需要获取到基础资料的类型
        dimension.setBaseDataType(detailDimEntry.getString("basedatatype.number"));

        //是否必填
        dimension.setMustInput(detailDimEntry.getBoolean("ismustinput"));
        //是否显示
        dimension.setVisible(detailDimEntry.getBoolean("isshow"));

        return dimension;
    }

    /**
     * 维度成员映射转换
     */
    public static DimMemberMapping convertToDimMemberMapping(DynamicObject dynamicObject) {
        // Builds the mapping header, then expands each entry row into one or more MappingInfo
        // items. A row with range SUBLEVEL covers its base-data id and all of its descendants.
        // Descendants for every such row are loaded once, up front, before the rows are walked.
        DimMemberMapping dimMemberMapping = new DimMemberMapping();
        dimMemberMapping.setId(dynamicObject.getLong("id"));
        dimMemberMapping.setNumber(dynamicObject.getString("number"));
        dimMemberMapping.setName(dynamicObject.getString("name"));
        dimMemberMapping.setMainEntityType(dynamicObject.getDynamicObject("bizbasedata").getString("number"));
        dimMemberMapping.setDimId(dynamicObject.getLong(String.join(".", "dimension", "id")));
        dimMemberMapping.setAssistEntity(dynamicObject.getBoolean("useassistbasedata"));
        // The assist entity type is read only when the assist flag is set, because the assist
        // reference may be empty otherwise.
        if (dynamicObject.getBoolean("useassistbasedata")) {
            dimMemberMapping.setAssistEntityType(dynamicObject.getDynamicObject("assistbizbasedata").getString("number"));
        }
        DynamicObjectCollection entryInfoColl = dynamicObject.getDynamicObjectCollection("entryentity");
        List<MappingInfo> mappingInfos = new ArrayList<>(entryInfoColl.size());
        // Descendants are loaded only if at least one row asks for sub-levels, which avoids
        // queries for flat mappings.
        boolean needSubLevel = entryInfoColl.stream().anyMatch(item -> BizBDRangeEnum.SUBLEVEL.getValue().equals(item.getString("bizbdrange")));
        // 主实体属性存在parent，或者parentid，可能会找到下级
        List<DimTreeNode> allSubDimList = new ArrayList<>(16);
        if (needSubLevel) {
            // 获取到所有包含下级的mainId
            List<Long> mainIds = entryInfoColl.stream().filter(e -> BizBDRangeEnum.SUBLEVEL.getValue().equals(e.getString("bizbdrange")))
                    .map(e -> e.getLong("bizbasedatadetailid")).collect(Collectors.toList());
            if (!mainIds.isEmpty()) {
                // 判断主实体属性
                DynamicObject mainObj = BusinessDataServiceHelper.newDynamicObject(dimMemberMapping.getMainEntityType());
                DynamicObjectType objectType = mainObj.getDynamicObjectType();
                IDataEntityProperty parent = objectType.getProperties().get("parent");
                IDataEntityProperty parentId = objectType.getProperties().get("parentid");
                //获取所有的下级基础资料-将所有的结果返回
                if (parent != null) {
                    getAllSubData(dimMemberMapping.getMainEntityType(), mainIds, allSubDimList, "parent");
                } else if (parentId != null) {
                    getAllSubData(dimMemberMapping.getMainEntityType(), mainIds, allSubDimList, "parentid");
                }
            }
        }
        // Each id in the row's set becomes a MappingInfo that shares the row's assist id and
        // member id. Example: a SUBLEVEL row for id 5 with children 6 and 7, where 7 has child 8,
        // yields four MappingInfos for 5, 6, 7 and 8. The set drops any repeated id.
        for (DynamicObject entryInfo : entryInfoColl) {
            String bizRange = entryInfo.getString("bizbdrange");
            long mainId = entryInfo.getLong("bizbasedatadetailid");
            Set<Long> mainIdList = new HashSet<>(16);
            mainIdList.add(mainId);
            if (BizBDRangeEnum.SUBLEVEL.getValue().equals(bizRange)) {
                List<Long> subIdList = new ArrayList<>(10);
                getAllSubId(allSubDimList, mainId, subIdList);
                mainIdList.addAll(subIdList);
            }
            for (Long currMainId : mainIdList) {
                MappingInfo mappingInfo = new MappingInfo();
                mappingInfo.setMainId(currMainId);
                mappingInfo.setAssistId(entryInfo.getLong("assistbasedatadetailid"));
                mappingInfo.setMemberId(entryInfo.getLong(String.join(".", "dimmember", "id")));
                mappingInfos.add(mappingInfo);
            }
        }
        dimMemberMapping.setMappings(mappingInfos);
        return dimMemberMapping;
    }
    /**
     * Collects descendants depth-first by filtering the whole flat list for children of parentId,
     * then recursing on each child. A node with no children ends that branch.
     */
    private static void getAllSubId(List<DimTreeNode> allSubDimList, Long parentId, List<Long> subIdList) {
        Set<Long> treeNodes = allSubDimList.stream().filter(n -> n.getParentId().equals(parentId)).map(DimTreeNode::getId).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(treeNodes)) {
            return;
        }
        subIdList.addAll(treeNodes);
        for (Long nodeId : treeNodes) {
            getAllSubId(allSubDimList, nodeId, subIdList);
        }
    }

    /**
     * Queries one tree level per call: the rows whose parent property is in parentIds. It adds
     * them as nodes, then recurses with their ids, and stops when a level comes back empty.
     */
    private static void getAllSubData(String entityNumber, List<Long> parentIds, List<DimTreeNode> resultList, String parentIdProp) {
        DynamicObjectCollection subObjList = QueryServiceHelper.query(entityNumber, "id," + parentIdProp, new QFilter(parentIdProp, "in", parentIds).toArray());
        if (!subObjList.isEmpty()) {
            List<Long> subIdList = new ArrayList<>(subObjList.size());
            for (DynamicObject subObj : subObjList) {
                long id = subObj.getLong("id");
                resultList.add(new DimTreeNode(id, subObj.getLong(parentIdProp)));
                subIdList.add(id);
            }
            getAllSubData(entityNumber, subIdList, resultList, parentIdProp);
        }
    }
    /**
     * Holds one base-data id and its parent id, as read from the parent property, for walking the
     * descendant tree in memory.
     */
    private static class DimTreeNode {
        private Long id;
        private Long parentId;
        public DimTreeNode(Long id, Long parentId) {
            this.id = id;
            this.parentId = parentId;
        }

        public Long getId() {
            return id;
        }

        public Long getParentId() {
            return parentId;
        }
    }
}
