/*
 * Copies the enabled check rules of the source business system onto the new system. It rewrites
 * each rule's template, dimension and member references to the copies that earlier handlers made.
 * The old/new id pairs for the system, templates, dimensions and members come from the shared
 * context, so this handler must run after those handlers. It stores its own pairs under the check
 * rule key for later steps.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext;

/**
 * 检查规则基础资料复制处理器
 */
public class CheckRuleCopyHandler extends BaseDataCopyHandler {

    private static Log logger = LogFactory.getLog(CheckRuleCopyHandler.class);

    @Override
    public void handler() {
        // 1、获取上下文
        // 待复制的业务系统，仅复制一条
        BaseDataCopyContext.CopyBaseDataInfo fundSysInfo = context.getCopyBDInfoS("fpm_bodysysmanage").get(0);
        // Relies on the system handler having already filled the single system entry with both
        // ids; get(0) throws if the list is empty.
        Long oldSystemId = fundSysInfo.getOldId();
        //创建完成后存入上下文中
        List<BaseDataCopyContext.CopyBaseDataInfo> copyBDInfos = new ArrayList<>();
        //如果原业务系统无检查规则，不执行复制业务
        DynamicObjectCollection dataColl = QueryServiceHelper.query("fpm_reportcheckrule", "id",
                new QFilter[]{new QFilter(String.join(".", "bodysysmanage", "id"), "=", oldSystemId), new QFilter("enable", "=", "1")});
        // With no enabled rules the loop is skipped, but an empty list is still stored under the
        // check rule key at the end.
        if (EmptyUtil.isNoEmpty(dataColl)){
            //1、查询需要复制的检查规则基础资料信息
            List<Object> idList = dataColl.stream().map(e -> e.get("id")).collect(Collectors.toList());
            // Full objects are loaded because the query returned only ids, and the copy needs
            // every field and entry collection.
            DynamicObject[] oldDataArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_reportcheckrule"));
            //2、收集当前复制子流程中已生成的前序单据数据
            DynamicObject bodySys = TmcDataServiceHelper.loadSingle(fundSysInfo.getNewId(), "fpm_bodysysmanage");
            // Each reference below is matched by scanning one of these lists for the first pair
            // whose old id equals the referenced id.
            List<BaseDataCopyContext.CopyBaseDataInfo> templateInfos = context.getCopyBDInfoS("fpm_template");
            List<BaseDataCopyContext.CopyBaseDataInfo> dimensionInfos = context.getCopyBDInfoS("fpm_dimension");
            List<BaseDataCopyContext.CopyBaseDataInfo> memberInfos = context.getCopyBDInfoS("fpm_member");
            //3、依次处理每一个检查规则
            for (DynamicObject oldData : oldDataArr) {
                //复制字段（排除主键、编码及创建修改信息等）
                DynamicObject newData = TmcDataServiceHelper.newDynamicObject("fpm_reportcheckrule");
                // The id, number, creator and system link are set afresh below. The copied entry
                // collections still point at the source system's templates, dimensions and members
                // until the loops below rewrite them.
                DynamicObjectUtil.copy(oldData,newData, new String[]{"id", "bodysysmanage", "number", "createtime", "creator", "modifytime", "modifier"});
                //替换适用报表
                DynamicObjectCollection templateRangeS = newData.getDynamicObjectCollection("templaterange");
                for (DynamicObject templateRange : templateRangeS) {
                    // When no copied template matches, the row keeps its old template, so the new
                    // rule still refers to the source system's template.
                    Optional<BaseDataCopyContext.CopyBaseDataInfo> templateOptional = templateInfos.stream().filter(c -> c.getOldId().equals(templateRange.getLong("fbasedataid.id"))).findFirst();
                    if (!templateOptional.isPresent()){
                        logger.info("原模板管理[{}]获取不到新生成的模板管理", templateRange.getLong("fbasedataid.id"));
                        continue;
                    }
                    // Both the reference object and its id field are set, so they agree.
                    DynamicObject templateNew = TmcDataServiceHelper.loadSingle(templateOptional.get().getNewId(), "fpm_template");
                    templateRange.set("fbasedataid", templateNew);
                    templateRange.set("fbasedataid_id", templateNew.getPkValue());
                }
                // 替换单据体中的维度及维度成员
                DynamicObjectCollection entryEntity = newData.getDynamicObjectCollection("entryentity");
                for (DynamicObject entity : entryEntity) {
                    // An unmatched dimension skips the whole row, members included, leaving them
                    // as copied from the source.
                    Optional<BaseDataCopyContext.CopyBaseDataInfo> dimensionOptional = dimensionInfos.stream().filter(c -> c.getOldId().equals(entity.getLong(String.join(".", "dimension", "id")))).findFirst();
                    if (!dimensionOptional.isPresent()){
                        logger.info("原维度管理[{}]获取不到新生成的维度管理", entity.getLong(String.join(".", "dimension", "id")));
                        continue;
                    }
                    DynamicObject dimensionNew = TmcDataServiceHelper.loadSingle(dimensionOptional.get().getNewId(), "fpm_dimension");
                    entity.set("dimension", dimensionNew);
                    DynamicObjectCollection dimMemberS = entity.getDynamicObjectCollection("mulmembers");
                    for (DynamicObject dimMember : dimMemberS) {
                        // Members are matched the same way; an unmatched member keeps its old
                        // reference.
                        Optional<BaseDataCopyContext.CopyBaseDataInfo> memberOptional = memberInfos.stream().filter(c -> c.getOldId().equals(dimMember.getLong("fbasedataid.id"))).findFirst();
                        if (!memberOptional.isPresent()){
                            logger.info("原维度成员管理[{}]获取不到新生成的维度成员管理", dimMember.getLong("fbasedataid.id"));
                            continue;
                        }
                        DynamicObject memberNew = TmcDataServiceHelper.loadSingle(memberOptional.get().getNewId(), "fpm_member");
                        dimMember.set("fbasedataid", memberNew);
                        dimMember.set("fbasedataid_id", memberNew.getPkValue());
                    }
                }
                //设置业务系统
                newData.set("bodysysmanage", bodySys);
                // The creator is the current request user, loaded as a bos_user object; modifier
                // and timestamps are not copied from the source.
                DynamicObject user = TmcDataServiceHelper.loadSingle(Long.valueOf(RequestContext.get().getCurrUserId()), "bos_user");
                newData.set("creator", user);
                // The number is generated only after the system and creator are set, so the code
                // rule receives the finished object.
                newData.set("number", CodeRuleHelper.generateNumber("fpm_reportcheckrule", newData,null,""));
                // Each rule is saved in its own call. A pair is recorded only when the result is
                // non-empty, and the first returned object's id becomes the new id.
                Object[] saveOp = SaveServiceHelper.save(new DynamicObject[]{newData});
                //将新生成单据信息存入上下文中
                if (!EmptyUtil.isEmpty(saveOp)){
                    BaseDataCopyContext.CopyBaseDataInfo copyBaseDataInfo = new BaseDataCopyContext.CopyBaseDataInfo();
                    // The cast assumes the primary key is a Long.
                    copyBaseDataInfo.setOldId((Long)oldData.getPkValue());
                    copyBaseDataInfo.setNewId(((DynamicObject)saveOp[0]).getLong("id"));
                    copyBDInfos.add(copyBaseDataInfo);
                }
            }
        }
        context.setCopyBDInfoS("fpm_reportcheckrule", copyBDInfos);
    }
}
