/*
 * Copies the dimension member mappings (fpm_dimensionmember) of the copied dimensions, pointed at
 * the dimension copies.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext;

/**
 * 维度成员映射复制处理器
 */
public class DimAndMemberMapCopyHandler extends SystemBaseDataCopyHandler {

    @Override
    public void handler() {
        List<Long> oldDimensionIds = context.getCopyBDInfoS("fpm_dimension").stream()
                .map(BaseDataCopyContext.CopyBaseDataInfo::getOldId).collect(Collectors.toList());
        copy("fpm_dimensionmember", new QFilter("dimension", "in", oldDimensionIds));
    }
}
