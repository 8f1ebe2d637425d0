/*
 * Save-time processing for organisation members of the "fpm_member" entity. Before the batch is
 * stored, it derives each member's level, leaf and summary flags and default dates. Parents of the
 * saved members are loaded in one query; parents whose leaf state changes are collected and saved
 * together at the end. For each member, the whole tree of its body system and dimension type is
 * also read, both to find its descendants and to reject a parent that sits below the member
 * itself.
 */
package kd.tmc.fpm.business.opservice.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.MemberSumEnum;

public class OrgMemberSaveService extends AbstractTmcBizOppService {
    /**
     * Entity name used by every load, query and existence check here except the tree query, which
     * spells it out.
     */
    private static final String ORGMEMBER = "fpm_member";
    @Override
    public List<String> getSelector() {
        // These fields must be loaded on the incoming entities because process reads or writes
        // each of them.
        List<String> selector = super.getSelector();
        selector.add("parent");
        selector.add("bodysystem");
        selector.add("dimtype");
        selector.add("isleaf");
        selector.add("issum");
        selector.add("level");
        selector.add("enabledate");
        selector.add("sumtype");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Object> memberIds = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).collect(Collectors.toList());
        // Distinct parent ids in the batch; updateMember uses this set to tell whether a member is
        // a parent of another member in the same batch.
        Set<Object> memberParentIds = Arrays.stream(dataEntities)
                .filter(v -> Objects.nonNull(v.getDynamicObject("parent")))
                .map(v -> v.getDynamicObject("parent").getPkValue())
                .collect(Collectors.toSet());
        // Stored state of the members, keyed by id; a member missing from this map has not been
        // saved before.
        DynamicObject[] membersFromDB = TmcDataServiceHelper.load(ORGMEMBER, "id,isleaf,issum,level,parent.id,parent.isleaf,parent.level,parent.issum", new QFilter("id", "in", memberIds).toArray());
        HashMap<Object, DynamicObject> memberFromDBMap = Arrays.stream(membersFromDB).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (o1, o2) -> o1, HashMap::new));
        HashMap<Object, DynamicObject> parentMembersMap = new HashMap<>(8);
        if(!memberParentIds.isEmpty()) {
            // Only parents found in the database land in this map, so a parent that is only in the
            // batch takes the updateMember path.
            DynamicObject[] parentMembers = TmcDataServiceHelper.load(ORGMEMBER, "id,isleaf,issum,level", new QFilter("id", "in", memberParentIds).toArray());
            parentMembersMap = Arrays.stream(parentMembers).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (o1, o2) -> o1, HashMap::new));
        }
        List<DynamicObject> updateParent = new ArrayList<>(2);
        for (DynamicObject member : dataEntities) {
            DynamicObject memberFromDB = memberFromDBMap.getOrDefault(member.getPkValue(), null);
            // A member being saved for the first time gets the plus summing type.
            if (EmptyUtil.isEmpty(memberFromDB)){
                member.set("sumtype", MemberSumEnum.PLUS.getCode());
            }
            DynamicObject parent = member.getDynamicObject("parent");
            Object parentId = parent != null ? parent.getPkValue() : null;
            // 判断原上级是否还有其他下级，没有的话要把原上级设为叶子
            DynamicObject oldParent = EmptyUtil.isNoEmpty(memberFromDB) ? memberFromDB.getDynamicObject("parent") : null;
            // The member leaves its stored parent (for another parent or none); if that old parent
            // has no other child, it reverts to a leaf, non-summary node.
            if (oldParent != null && oldParent.getPkValue() != null && !Objects.equals(oldParent.getPkValue(), parentId) && !QueryServiceHelper.exists(ORGMEMBER, new QFilter[]{new QFilter("parent", "=", oldParent.getPkValue()).and("id", "!=", member.getPkValue())})){
                DynamicObject oldParentFromDB = BusinessDataServiceHelper.loadSingle(ORGMEMBER, "isleaf,issum", new QFilter("id", "=", oldParent.getPkValue()).toArray());
                oldParentFromDB.set("isleaf", true);
                oldParentFromDB.set("issum", false);
                updateParent.add(oldParentFromDB);
            }
            if (parentId != null) {
                DynamicObject parentFromDB = parentMembersMap.get(parent.getPkValue());
                if (parentFromDB != null){
                    // A leaf parent that gains a child becomes a summary node and is queued for
                    // saving.
                    if (parentFromDB.getBoolean("isleaf")){
                        parentFromDB.set("isleaf", false);
                        parentFromDB.set("issum", true);
                        updateParent.add(parentFromDB);
                    }
                    long partentlLevel = parentFromDB.getLong("level");
                    // A parent at level 0 is treated as level 1; this is saved only if the parent
                    // was also queued as a former leaf.
                    if (partentlLevel == 0){
                        parentFromDB.set("level", 1);
                    }
                    // For example, a parent at level 2 puts the member at level 3; a parent at
                    // level 0 puts it at 2.
                    member.set("level", parentFromDB.getInt("level") + 1);
                }else {
                    // If A and B are both in the batch with B's parent A, and A is not stored yet,
                    // B is a leaf here while A is set non-leaf and summary.
                    updateMember(memberParentIds, member);
                }
            }else {
                member.set("level", 1);
                //构造parent数据。处理parent相关的字段
                if (EmptyUtil.isEmpty(memberFromDB)){
                    updateMember(memberParentIds, member);
                }
            }
            // 存在下级的成员不能为叶子节点
            List<DynamicObject> tChildren = getAllChildNodeID(member, member.getInt("level"));
            boolean isLeaf = member.getBoolean("isleaf");
            if (isLeaf && tChildren.size() > 0) {
                member.set("isleaf", false);
            }
            // 默认启用日期
            Object enabledate = member.get("enabledate");
            if(enabledate == null){
                // Missing validity dates are filled with fixed bounds: enabled from 1990-01-01 and
                // disabled after 2099-12-31.
                member.set("enabledate", DateUtils.stringToDate("1990-01-01", "yyyy-MM-dd"));
            }
            // 默认失效日期
            Object disabledate = member.get("disabledate");
            if(disabledate == null){
                member.set("disabledate", DateUtils.getAppointDay(2099,12,31));
            }
        }
        // Parent changes are written in one save after the loop, so a failure earlier in the loop
        // saves none of them.
        if (updateParent.size() > 0){
            TmcDataServiceHelper.save(updateParent.toArray(new DynamicObject[0]));
        }
    }

    /**
     * A member is a summary node exactly when it is a parent of some member in the batch, and a
     * leaf otherwise.
     */
    private void updateMember(Set<Object> memberParentIds, DynamicObject member) {
        boolean contains = memberParentIds.contains(member.getPkValue());
        member.set("isleaf", !contains);
        member.set("issum", contains);
    }

    /**
     * 获取当前组织的下级组织，并校验上级组织不能是自身或下级组织
     * @param tParentLevel 当前组织级次
     */
    private List<DynamicObject> getAllChildNodeID(DynamicObject member, int tParentLevel) {
        // Reads every member sharing this member's body system and dimension type; this flat list
        // is the tree that is searched in memory.
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_member", "id,number,name,parent.id,level",
                new QFilter[] {
                        new QFilter("bodysystem", "=", member.getDynamicObject("bodysystem").getPkValue())
                                .and("dimtype", "=", member.getString("dimtype"))});
        List<DynamicObject> childItems = new ArrayList<>(query.size());
        if (EmptyUtil.isEmpty(query)) {
            return childItems;
        }
        long currentId = member.getLong("id");
        // A member with no usable id is not stored yet and has no descendants, so nothing is
        // returned. With no parent, or a parent outside the queried tree, no ancestor check is
        // possible and only the descendants are returned.
        if(EmptyUtil.isEmpty(currentId)){
            return childItems;
        }
        DynamicObject parent = member.getDynamicObject("parent");
        if (EmptyUtil.isEmpty(parent)) {
            childItems.addAll(getChildNodeID(query, member.getLong("id"), tParentLevel));
            return childItems;
        }
        long currentParentId = parent.getLong("id");
        List<DynamicObject> parentOrg = query.stream()
				.filter(i -> Objects.equals(i.getLong("id"), currentParentId))
				.collect(Collectors.toList());
        if (EmptyUtil.isEmpty(parentOrg)) {
            childItems.addAll(getChildNodeID(query, member.getLong("id"), tParentLevel));
            return childItems;
        }
        Set<Long> allParentId = new HashSet<>(16);
        // On duplicate ids the first row is kept.
        Map<Long, DynamicObject> orgMap = query.stream().collect(Collectors.toMap(k -> k.getLong("id"), Function.identity(), (a, b) -> a));
        DynamicObject parentObj = parentOrg.get(0);
        // Collects the ancestors of the chosen parent, not counting the parent itself.
        findAllParent(orgMap, parentObj, allParentId);
        // For example, member 5 choosing parent 9 where 9's parent is 7 and 7's parent is 5 gives
        // ancestors {7, 5}, which contain 5, so the save fails.
        if (currentParentId == currentId || allParentId.contains(currentId)) {
            throw new KDBizException(ResManager.loadKDString("不能选择自身或者下级组织之一作为“上级组织”，请重新维护。", "OrgMemberSaveService_0", "tmc-fpm-business", new Object[0]));
        }
        childItems.addAll(getChildNodeID(query, member.getLong("id"), tParentLevel));
        return childItems;
    }

    private void findAllParent(Map<Long, DynamicObject> orgMap, DynamicObject parentObj,
            Set<Long> allParentId) {
        if (EmptyUtil.isEmpty(parentObj)) {
            return;
        }
        // The walk stops at a row with no parent id, or at an id outside the map, where orgMap
        // returns null.
        long parentId = parentObj.getLong("parent.id");
        if (EmptyUtil.isEmpty(parentId)) {
            return;
        }
        allParentId.add(parentId);
        findAllParent(orgMap, orgMap.get(parentId), allParentId);
    }


    /**
     * 递归获取子级组织数据
     */
    private List<DynamicObject> getChildNodeID(final DynamicObjectCollection col, Long parentID, int tParentLevel) {
        List<DynamicObject> childItems = new ArrayList<>();
        // Children of a node at level n are given level n + 1.
        tParentLevel = tParentLevel + 1;
        for (DynamicObject dynamicObject : col) {
            // A depth-first walk over the flat list: each match is added, followed straight away
            // by its own descendants.
            if (parentID.compareTo(dynamicObject.getLong("parent.id")) == 0) {
                // The level is written only to the queried row, not to the member being saved.
                dynamicObject.set("level", tParentLevel);
                childItems.add(dynamicObject);
                childItems.addAll(getChildNodeID(col, dynamicObject.getLong("id"), tParentLevel));
            }
        }
        return childItems;
    }
}
