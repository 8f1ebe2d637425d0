/*
 * Creates the new business system as a copy of the source one, with a fresh number, a versioned
 * name, the current user as creator, the product taken from the app id and a manual source. It
 * writes the new id and object back into the single system entry of the shared context, which
 * every later handler reads. It then seeds inspection configuration records for the new system.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext;
import kd.tmc.fpm.common.enums.AppTypeEnum;
import kd.tmc.fpm.common.enums.BodySystemSourceEnum;
import kd.tmc.fpm.common.helper.InspectionConfigHelper;

/**
 * 业务系统复制处理器
 */
public class FundSystemCopyHandler extends BaseDataCopyHandler{

    @Override
    public void handler() {
        // 1、获取上下文
        // 当前复制子流程需要复制的业务系统，只会存在一条数据
        BaseDataCopyContext.CopyBaseDataInfo fundSysInfo = context.getCopyBDInfoS("fpm_bodysysmanage").get(0);
        Long oldSystemId = fundSysInfo.getOldId();

        // 2、执行复制
        DynamicObject bodysysmanage = BusinessDataServiceHelper.loadSingle(oldSystemId,"fpm_bodysysmanage");
        DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("fpm_bodysysmanage");
        // The excluded number, name and creator fields are set afresh below; masterid is left
        // empty.
        DynamicObjectUtil.copy(bodysysmanage,newDyn, new String[]{"id", "number", "name", "createtime", "creator", "modifytime", "modifier", "creatormanage", "masterid"});
        newDyn.set("orgcontrol",newDyn.get("orgcontrol"));
        DynamicObject user = TmcDataServiceHelper.loadSingle(Long.valueOf(RequestContext.get().getCurrUserId()), "bos_user");
        newDyn.set("creator", user);
        newDyn.set("creatormanage", user);
        newDyn.set("createtime",  new Date());
        newDyn.set("number", CodeRuleHelper.generateNumber("fpm_bodysysmanage", newDyn,null,""));
        //设置产品
        AppTypeEnum appTypeEnum = AppTypeEnum.getByCode(this.getAppId());
        if (appTypeEnum != null){
            newDyn.set("apptype", appTypeEnum.getCode());
            newDyn.set("apptypevalue", appTypeEnum.getValue());
        }
        //设置来源
        newDyn.set( "source", BodySystemSourceEnum.MANUAL.getValue());
        // If the source name is empty, the new system gets no name, since name was excluded from
        // the copy.
        if(EmptyUtil.isNoEmpty(bodysysmanage.getString("name"))){
            // Only the text before the first capital V is kept. For a source named "Plan V2.0" the
            // base is "Plan ", and the count of existing systems whose name starts with "Plan V"
            // sets the suffix: with two matches the new name is "Plan V4.0". The query runs before
            // the save, so the new system is not counted.
            String[] nameSplit = bodysysmanage.getString("name").split("V");
            DynamicObject[] sysColl = BusinessDataServiceHelper.load("fpm_bodysysmanage", "name", new QFilter[]{new QFilter("name", "like", nameSplit[0] + "V%")});
            newDyn.set("name", nameSplit[0] + "V" + (sysColl.length + 2) + ".0");
        }
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{newDyn});
        // 3、收集新生成的单据信息存入上下文
        if (EmptyUtil.isNoEmpty(save[0])){
            // Later handlers read this id. If the first save result is empty it stays unset and no
            // inspection config is created.
            fundSysInfo.setNewId(((DynamicObject)save[0]).getLong("id"));
            fundSysInfo.setNewObj(newDyn);
            //初始化业务巡检配置
            List<DynamicObject> inspectionConfigList = InspectionConfigHelper.initData((DynamicObject)save[0]);
            TmcOperateServiceHelper.execOperate("save","fpm_inspection_config", inspectionConfigList.toArray(new DynamicObject[0]), OperateOption.create());
        }
    }
}
