/*
 * Links report templates to the templates held by the ancestor or descendant org members in a fund
 * plan system, and walks a summary-plan configuration tree to find summary audit nodes above or
 * below an org. The template lookups do three things in order. First they build a map from each
 * template user to its related org members, taken from the system's ORG dimension. Then they query
 * enabled main templates of the opposite use. Last they attach each match's detail-input child
 * templates. The config walkers index SumPlanParamConfigInfo by org member id to climb through
 * parent ids, and use an explicit stack for preorder descent through children. Everything is
 * static and each call rebuilds its own maps.
 */
package kd.tmc.fpm.business.helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.service.dto.TemplateParamDTO.RelationTemplate;

/**
 * 汇总工单和编制工单关联数据帮助类
 */
public class SumPlanRelationHelper {

	/**
	 * 获取模板关联：
	 * 			isUpper为true：查找上级组织的汇总模板;
	 * 			isUpper为false：查找下级组织的编制模板
	 * @param reportTemplate 模板
	 * @param system 方案系统
	 * @param isUpper true查上级 | false查下级
	 */
	public static List<RelationTemplate> getRelationTemplate(ReportTemplate reportTemplate,
															 FundPlanSystem system,
															 boolean isUpper) {
		// Wraps the single template in a singleton list, so the result is one flat list and is not
		// keyed by template.
		return getRelationTemplate(Collections.singletonList(reportTemplate), system, isUpper);
	}

	/**
	 * 获取模板关联模板映射：
	 * 			isUpper为true：查找上级组织的汇总模板;
	 * 			isUpper为false：查找下级组织的编制模板
	 * @param reportTemplateList 模板集合
	 * @param system 方案系统
	 * @param isUpper true查上级 | false查下级
	 */
	public static Map<Long, List<RelationTemplate>> getRelationTemplateToMap(Collection<ReportTemplate> reportTemplateList,
																			  FundPlanSystem system,
																			  boolean isUpper) {
		// The relation list is computed once for all templates and is split per template below.
		// The member map is rebuilt here the same way the called method builds it, so each
		// template is matched only against the relatives of its own users.
		List<RelationTemplate> relationTemplateList = getRelationTemplate(reportTemplateList, system, isUpper);
		Set<Long> memberIds = reportTemplateList.stream().map(ReportTemplate::getUserIdList)
				.flatMap(Collection::stream).collect(Collectors.toSet());
		// Collectors.toMap throws IllegalStateException on a duplicate key, so the member ids of
		// the ORG dimension must be unique.
		Map<Long, DimMember> dimMemberMap = system.getMainDimensionByDimType(DimensionType.ORG).getAllDimMemberList()
				.stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));
		// Every user id of every template must be a member of the ORG dimension, because the
		// helpers call methods on the looked-up member without a null check.
		Map<Long, Set<Long>> memberMap = isUpper ? getAllParentMap(memberIds, dimMemberMap) : getAllChildMap(memberIds, dimMemberMap);


		Map<Long, List<RelationTemplate>> map = new HashMap<>(reportTemplateList.size());
		for (ReportTemplate reportTemplate : reportTemplateList) {
			List<Long> userIdList = reportTemplate.getUserIdList();
			// Forms the union of the related org members of all this template's users. Users with
			// no entry in memberMap are dropped by the nonNull filter.
			Set<Long> userIdSet = userIdList.stream().map(memberMap::get).filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toSet());
			Set<Long> reportTypeIdSet = reportTemplate.getReportTypeList().stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toSet());

			// Keeps a relation when its main template shares at least one user with userIdSet and
			// at least one report type. Example: the template has users {A} and types {R1}, and
			// A's parents are {P}. A main template with users {P,Q} and types {R1,R2} gives the
			// intersections {P} and {R1}, so it is kept.
			List<RelationTemplate> relationTemplates = relationTemplateList.stream().filter(relationTemplate -> {
				ReportTemplate mainTemplate = relationTemplate.getMainTemplate();
				// Copies the lists into new sets because retainAll mutates its receiver. This
				// leaves the main template's own lists unchanged.
				Set<Long> relationUserIdSet = new HashSet<>(mainTemplate.getUserIdList());
				Set<Long> relationReportTypeIdSet = mainTemplate.getReportTypeList().stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toSet());
				relationUserIdSet.retainAll(userIdSet);
				relationReportTypeIdSet.retainAll(reportTypeIdSet);
				// 组织和报表类型存都一个交集则为模板的关联模板
				if (EmptyUtil.isNoEmpty(relationUserIdSet) && EmptyUtil.isNoEmpty(relationReportTypeIdSet)) {
					return true;
				}
				return false;
			}).collect(Collectors.toList());
			// Every input template gets an entry, which may be an empty list. Two templates with
			// the same id overwrite each other.
			map.put(reportTemplate.getId(), relationTemplates);
		}
		return map;
	}

	/**
	 * 获取模板关联：
	 * 			isUpper为true：查找上级组织的汇总模板;
	 * 			isUpper为false：查找下级组织的编制模板
	 * @param reportTemplateList 模板集合
	 * @param system 方案系统
	 * @param isUpper true查上级 | false查下级
	 */
	public static List<RelationTemplate> getRelationTemplate(Collection<ReportTemplate> reportTemplateList,
																		 FundPlanSystem system,
																		 boolean isUpper) {

		Long systemId = system.getId();
		Map<Long, DimMember> dimMemberMap = system.getMainDimensionByDimType(DimensionType.ORG).getAllDimMemberList()
				.stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));
		Set<Long> memberIds = reportTemplateList.stream().map(ReportTemplate::getUserIdList)
				.flatMap(Collection::stream).collect(Collectors.toSet());
		// The keys are the input templates' user ids. The map is empty only when no template has
		// any user, and then no query is run.
		Map<Long, Set<Long>> memberMap = isUpper ? getAllParentMap(memberIds, dimMemberMap) : getAllChildMap(memberIds, dimMemberMap);
		if (CollectionUtils.isEmpty(memberMap)) {
			return Collections.emptyList();
		}
		String reportTypeProp = String.join(".", "reporttype", "fbasedataid");
		Set<Long> reportTypeSet = reportTemplateList.stream().map(ReportTemplate::getReportTypeList)
				.flatMap(Collection::stream).map(TemplateReportType::getReportTypeId).collect(Collectors.toSet());
		// Looking upward searches SUMMARY templates, and looking downward searches PLANING
		// templates.
		TemplateUseType templateUseType = isUpper ? TemplateUseType.SUMMARY : TemplateUseType.PLANING;
		// Restricts the search to this system's enabled main templates of that use whose report
		// types overlap those of any input template.
		QFilter qFilter = new QFilter("model", "=", systemId)
				.and("enable", "=", "1")
				.and("ismaintable", "=", true)
				.and("templateuses", "=", templateUseType.getNumber())
				.and(reportTypeProp, "in", reportTypeSet);

		// Flattens the relatives of all input users into one set. A template found this way may
		// relate to only one input template, and the loop below pairs it with a specific user.
		Set<Long> memberIdSet = memberMap.entrySet().stream().map(Map.Entry::getValue).flatMap(Collection::stream).collect(Collectors.toSet());
		String userProp = String.join(".", "user", "fbasedataid", "id");
		qFilter = qFilter.and(new QFilter(userProp, "in", memberIdSet));
		// The first load reads only the ids. The second load reads full objects by primary key
		// with the entity type, so entry collections such as subjecttentry are filled.
		DynamicObject[] load = TmcDataServiceHelper.load("fpm_template", "id", new QFilter[]{qFilter});
		DynamicObject[] dynamicObjects = TmcDataServiceHelper.load(Arrays.stream(load).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("fpm_template"));

		// Gathers every non-null, non-zero subtemplate id from the subjecttentry rows so all child
		// templates are fetched in a single batch load, keyed by their "id".
		List<Object> subTemplateIdS = Arrays.stream(dynamicObjects).map(item -> item.getDynamicObjectCollection("subjecttentry")).flatMap(Collection::stream)
				.map(o -> o.get("subtemplate.id"))
				.filter(o -> o != null && !o.equals(0L))
				.collect(Collectors.toList());
		Map<Object,DynamicObject> subTplDataMap = Arrays.stream(TmcDataServiceHelper.load(subTemplateIdS.toArray(), MetadataServiceHelper.getDataEntityType("fpm_template")))
				.collect(Collectors.toMap(item->item.get("id"), Function.identity()));



		List<RelationTemplate> relationTemplateList = new ArrayList<>(dynamicObjects.length);
		for (DynamicObject templateDy : dynamicObjects) {
			ReportTemplate template = TemplatePOConverter.convertToTemplate(templateDy);
			// Only account settings with the DETAIL_INPUT input type contribute child template
			// ids. Using a set removes repeated ids.
			Set<Long> childTemIds = template.getAccountSettings().stream().filter(as -> as.getInputType() == ReportInputType.DETAIL_INPUT).map(TemplateAccountSetting::getChildTemplateId)
					.collect(Collectors.toSet());
			List<Long> userIdList = template.getUserIdList();
			List<ReportTemplate> subList = new ArrayList<>(childTemIds.size());
			for (Long childTemId : childTemIds) {
				DynamicObject subTemplateDy = subTplDataMap.get(childTemId);
				// A child id that the batch load did not return is skipped, not converted.
				if(EmptyUtil.isEmpty(subTemplateDy)){
					continue;
				}
				ReportTemplate childTem = TemplatePOConverter.convertToTemplate(subTemplateDy);
				subList.add(childTem);
			}
			// Attaches the template to the first memberMap entry whose related set shares a user
			// with it. The break means each loaded template yields at most one RelationTemplate.
			// HashMap iteration order decides which input user id is recorded as the third
			// constructor argument.
			for (Map.Entry<Long, Set<Long>> entry : memberMap.entrySet()) {
				Set<Long> userIdSet = new HashSet<>(userIdList);
				Set<Long> value = entry.getValue();
				userIdSet.retainAll(value);
				if (!EmptyUtil.isEmpty(userIdSet)) {
					RelationTemplate relationTemplate = new RelationTemplate(template, subList, entry.getKey());
					relationTemplateList.add(relationTemplate);
					break;
				}
			}
		}
		return relationTemplateList;
	}

	/**
	 * 批量模板计算项ID对应节点所有子层级集合
	 */
	public static Map<Long, Set<Long>> getAllChildMap(Collection<Long> memberIds, Map<Long, DimMember> dimMemberMap) {
		// With empty input this returns an empty map, and getRelationTemplate then returns an
		// empty list.
		if (EmptyUtil.isEmpty(memberIds)) {
			return Collections.emptyMap();
		}
		Map<Long, Set<Long>> map = new HashMap<>(memberIds.size());
		for (Long memId : memberIds) {
			DimMember dimMember = dimMemberMap.get(memId);
			// Each key maps to the ids of all child members of that dimension member.
			map.put(memId, dimMember.getAllChildMember().stream().map(DimMember::getId).collect(Collectors.toSet()));
		}
		return map;
	}

	/**
	 * 批量模板计算项ID对应节点所有父层级
	 */
	public static Map<Long, Set<Long>> getAllParentMap(Collection<Long> memberIds, Map<Long, DimMember> dimMemberMap) {
		if (EmptyUtil.isEmpty(memberIds)) {
			return Collections.emptyMap();
		}
		Map<Long, Set<Long>> map = new HashMap<>(memberIds.size());
		for (Long memId : memberIds) {
			DimMember dimMember = dimMemberMap.get(memId);
			// Each key maps to the ids of all parent members of that dimension member.
			map.put(memId, dimMember.getAllParentMember().stream().map(DimMember::getId).collect(Collectors.toSet()));
		}
		return map;
	}


	/**
	 * 获取上级汇总节点
	 * @param reportOrg 当前CPS节点
	 * @param sumPlanParamConfig 汇总配置
	 * @param fundPlanSystem 方案系统
	 * @return 上级汇总节点
	 */
	public static OrgMember getParentSumOrg(OrgMember reportOrg, SumPlanParamConfig sumPlanParamConfig, FundPlanSystem fundPlanSystem) {
		// 获取到最近的一个上级汇总节点
		OrgMember parentSumOrg = null;
		// Returns null when the config is null, the org is absent from it, or no ancestor is a
		// summary audit node.
		Long parentSumOrgId = getParentSumOrgId(reportOrg.getId(), sumPlanParamConfig);
		if (EmptyUtil.isNoEmpty(parentSumOrgId)){
			parentSumOrg = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG).getDimMemberById(parentSumOrgId, OrgMember.class);
		}

		return parentSumOrg;
	}

	/**
	 * Climbs from the report org through parentId links in the config and returns the first parent
	 * that is present in the config and marked isSumAuditNode. Example: A→B (not a summary node)→C
	 * (summary node). Starting at A, B is passed over, the walk moves to B, and C is returned. The
	 * walk ends with null when the current node has no parentId or is not in the config. The start
	 * node itself is never returned.
	 */
	public static Long getParentSumOrgId(Long reportOrgId, SumPlanParamConfig sumPlanParamConfig) {
		Long parentSumOrgId = null;

		if (sumPlanParamConfig != null){
			List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
			// When two config entries share an org member id, the merge function keeps the first
			// one.
			Map<Long, SumPlanParamConfigInfo> configInfoMap = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(),(a,b)->a));

			Long currOrgMemberId = reportOrgId;
			// 从当前组织沿父级向上查找最近的汇总审核节点
			while (configInfoMap.containsKey(currOrgMemberId) && EmptyUtil.isNoEmpty(configInfoMap.get(currOrgMemberId).getParentId())) {
				Long currParentOrgMemberId = configInfoMap.get(currOrgMemberId).getParentId();
				if (configInfoMap.containsKey(currParentOrgMemberId) && configInfoMap.get(currParentOrgMemberId).isSumAuditNode()) {
					parentSumOrgId = currParentOrgMemberId;
					break;
				} else {
					currOrgMemberId = currParentOrgMemberId;
				}
			}
		}

		return parentSumOrgId;
	}

	/**
	 * 列出当前编制节点上至顶级节点所有的汇总节点
	 */
	public static List<Long> listAllParentSumOrgId(Long reportOrgId, SumPlanParamConfig sumPlanParamConfig) {
		// Uses the same upward walk as getParentSumOrgId but never stops early, so every summary
		// ancestor is collected, nearest first. Example: A→B (summary)→C→D (summary) gives [B, D].
		// The starting org is never included.
		List<Long> allParentSumOrgIds = new LinkedList<>();

		if (sumPlanParamConfig != null){
			List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
			Map<Long, SumPlanParamConfigInfo> configInfoMap = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(),(a,b)->a));

			Long currOrgMemberId = reportOrgId;
			// 从当前组织沿父级向上收集所有汇总审核节点
			while (configInfoMap.containsKey(currOrgMemberId) && EmptyUtil.isNoEmpty(configInfoMap.get(currOrgMemberId).getParentId())) {
				Long currParentOrgMemberId = configInfoMap.get(currOrgMemberId).getParentId();
				if (configInfoMap.containsKey(currParentOrgMemberId) && configInfoMap.get(currParentOrgMemberId).isSumAuditNode()) {
					allParentSumOrgIds.add(currParentOrgMemberId);
				}
				currOrgMemberId = currParentOrgMemberId;
			}
		}

		return allParentSumOrgIds;
	}

	/**
	 * 列出某个节点下的最近的子所有汇总编制组织
	 * @param sumPlanParamConfigInfo 配置信息
	 */
	public static List<Long> listSubSumOrgId(SumPlanParamConfigInfo sumPlanParamConfigInfo) {
		// Depth-first preorder traversal with an explicit stack. Children are pushed in reverse so
		// they pop left to right. When a summary audit node is found it is recorded and its
		// subtree is not entered, so only the nearest summary nodes are returned. Example: R→X
		// (summary)→Y (summary) and R→Z→W (summary) gives [X, W]. The start node is excluded by
		// comparing org member ids, so the walk still descends even when the start node is itself
		// a summary node.
		List<Long> subSumOrgIds = new LinkedList<>();

		Deque<SumPlanParamConfigInfo> stack = new ArrayDeque<>(16);
		stack.push(sumPlanParamConfigInfo);
		while (!stack.isEmpty()) {
			SumPlanParamConfigInfo cur = stack.pop();
			if (!Objects.equals(cur.getOrgMemberId(), sumPlanParamConfigInfo.getOrgMemberId()) && cur.isSumAuditNode()) {
				subSumOrgIds.add(cur.getOrgMemberId());
			} else {
				if (EmptyUtil.isNoEmpty(cur.getChildren())) {
					for (int i = cur.getChildren().size() - 1; i >= 0; i--) {
						stack.push(cur.getChildren().get(i));
					}
				}
			}
		}

		return subSumOrgIds;
	}

	/**
	 * 列出某个节点下的最近的子所有汇总编制组织
	 * @param reportOrgId 汇报组织ID
	 * @param sumPlanParamConfig 汇总参数配置
	 */
	public static List<Long> listSubSumOrgId(Long reportOrgId, SumPlanParamConfig sumPlanParamConfig) {
		if (sumPlanParamConfig == null){
			return new ArrayList<>(0);
		}
		// findAny may pick any entry when several share the org id. An org with no entry gives an
		// empty list.
		Optional<SumPlanParamConfigInfo> curOrgConfigInfoOpt = sumPlanParamConfig.getConfigInfoList().stream().filter(info -> Objects.equals(info.getOrgMemberId(), reportOrgId)).findAny();
		return curOrgConfigInfoOpt.map(SumPlanRelationHelper::listSubSumOrgId).orElseGet(() -> new ArrayList<>(0));
	}

	/**
	 * 列出配置中最小层级的汇总节点，最小层级无汇总节点时取其下最近的汇总节点
	 * @param sumPlanParamConfig 配置
	 */
	public static List<Long> listMinLevelSumOrgId(SumPlanParamConfig sumPlanParamConfig) {
		List<Long> subSumOrgIds = new LinkedList<>();
		if (sumPlanParamConfig == null || EmptyUtil.isEmpty(sumPlanParamConfig.getConfigInfoList())){
			return subSumOrgIds;
		}

		// getAsInt cannot fail here because the list was checked to be non-empty above. A smaller
		// getLevel value means a higher node.
		int minLevel = sumPlanParamConfig.getConfigInfoList().stream().mapToInt(SumPlanParamConfigInfo::getLevel).min().getAsInt();
		List<SumPlanParamConfigInfo> minLevelConfigInfoList = sumPlanParamConfig.getConfigInfoList().stream().filter(info -> info.getLevel() == minLevel).collect(Collectors.toList());
		// 最小层级中有汇总审核节点则直接返回
		List<Long> minLevelSumOrgIds = minLevelConfigInfoList.stream().filter(SumPlanParamConfigInfo::isSumAuditNode).map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toList());
		if (EmptyUtil.isNoEmpty(minLevelSumOrgIds)) {
			// When any min-level node is a summary node, only those nodes are returned, without
			// their subtrees.
			return minLevelSumOrgIds;
		}
		// 否则返回最小层级节点下最近的汇总审核节点
		for (SumPlanParamConfigInfo minLevelConfigInfo : minLevelConfigInfoList) {
			// Otherwise the result is the union of the nearest summary nodes under each min-level
			// node, in list order.
			subSumOrgIds.addAll(listSubSumOrgId(minLevelConfigInfo));
		}

		return subSumOrgIds;
	}

	/**
	 * 列出某个节点下的所有子汇总编制组织
	 * @param reportOrgId 汇报节点ID
	 * @param sumPlanParamConfig 配置信息
	 */
	public static List<Long> listAllSubSumOrgId(Long reportOrgId, SumPlanParamConfig sumPlanParamConfig) {
		if (sumPlanParamConfig == null){
			return new ArrayList<>(0);
		}

		Optional<SumPlanParamConfigInfo> sumPlanParamConfigInfoOpt = sumPlanParamConfig.getConfigInfoList().stream().filter(info -> Objects.equals(info.getOrgMemberId(), reportOrgId)).findAny();
		if (!sumPlanParamConfigInfoOpt.isPresent()) {
			return new ArrayList<>(0);
		}
		SumPlanParamConfigInfo sumPlanParamConfigInfo = sumPlanParamConfigInfoOpt.get();

		List<Long> allSubSumOrgIds = new LinkedList<>();

		Deque<SumPlanParamConfigInfo> stack = new ArrayDeque<>(16);
		stack.push(sumPlanParamConfigInfo);
		// Uses the same stack traversal as listSubSumOrgId but always descends, so nested summary
		// nodes are collected too. With the tree R→X (summary)→Y (summary) and R→Z→W (summary),
		// this gives [X, Y, W]. The start node is still excluded.
		while (!stack.isEmpty()) {
			SumPlanParamConfigInfo cur = stack.pop();
			if (!Objects.equals(cur.getOrgMemberId(), sumPlanParamConfigInfo.getOrgMemberId()) && cur.isSumAuditNode()) {
				allSubSumOrgIds.add(cur.getOrgMemberId());
			}

			if (EmptyUtil.isNoEmpty(cur.getChildren())) {
				for (int i = cur.getChildren().size() - 1; i >= 0; i--) {
					stack.push(cur.getChildren().get(i));
				}
			}
		}

		return allSubSumOrgIds;
	}

	/**
	 * 列出当前节点及其所有子汇总编制组织
	 */
	public static List<Long> listAllCurrentAndSubSumOrgId(Long reportOrgId, SumPlanParamConfig sumPlanParamConfig) {
		if (sumPlanParamConfig == null){
			return new ArrayList<>(0);
		}
		// The returned list is always a mutable LinkedList or ArrayList, so the add below is
		// allowed.
		List<Long> allSubOrgIds = listAllSubSumOrgId(reportOrgId, sumPlanParamConfig);
		// The current org is appended last, only when some config entry for it is a summary audit
		// node.
		boolean isSumAuditNode = sumPlanParamConfig.getConfigInfoList().stream().filter(info -> Objects.equals(info.getOrgMemberId(), reportOrgId)).anyMatch(SumPlanParamConfigInfo::isSumAuditNode);
		if (isSumAuditNode){
			allSubOrgIds.add(reportOrgId);
		}
		return allSubOrgIds;
	}
}
