/*
 * One step of a fund plan system import: it handles the exported records of one entity.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 体系导入处理句柄
 */
public interface IBodySystemImportHandler {

    // 处理的实体
    String getHandleEntity();

    // 导入该实体的数据
    void handler(List<DynamicObject> dynamicObjectList);
}
