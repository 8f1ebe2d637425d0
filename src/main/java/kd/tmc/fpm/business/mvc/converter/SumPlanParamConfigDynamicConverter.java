/*
 * Writes a summary parameter config into a given config or snapshot row (fpm_summaryconfig_snp):
 * its header fields (report types comma separated) and one tree entry row per org node (org, parent
 * org, audit-node flag); a snapshot also keeps the MD5 of the entries.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.common.property.SummaryConfigSnapshotProp;
import kd.tmc.fpm.common.utils.MD5Utils;

public class SumPlanParamConfigDynamicConverter implements IConverter<DynamicObject, SumPlanParamConfig> {

    private final DynamicObject target;

    /**
     * A snapshot keeps its own id; only a plain copy takes over the config's id.
     */
    private final boolean snapshot;

    public SumPlanParamConfigDynamicConverter(DynamicObject target, Boolean snapshot) {
        this.target = target;
        this.snapshot = Boolean.TRUE.equals(snapshot);
    }

    @Override
    public DynamicObject convert(SumPlanParamConfig config) {
        if (!snapshot) {
            target.set("id", config.getId());
        }
        target.set("number", config.getNumber());
        target.set("bodysys", ref("fpm_bodysysmanage", config.getSystemId()));
        target.set("allowsubmit", config.isAllowSubmit());
        if (config.getReportPeriodTypeIdS() != null) {
            target.set("reporttypeids", config.getReportPeriodTypeIdS().stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        DynamicObjectCollection entries = target.getDynamicObjectCollection("treeentryentity");
        entries.clear();
        addEntries(entries, config.getConfigInfoList());
        if (snapshot) {
            // the MD5 of the entries, computed as the summary plan audit computes it to tell whether the config changed
            SimplePropertyPreFilter filter = new SimplePropertyPreFilter(new String[0]);
            filter.getIncludes().addAll(SummaryConfigSnapshotProp.CALCULATE_MD5_PROPS);
            target.set("configinfomd5", MD5Utils.getMD5Code(JSON.toJSONString(config.getConfigInfoList(), new SerializeFilter[]{filter},
                    SerializerFeature.WriteMapNullValue)));
        }
        return target;
    }

    private void addEntries(DynamicObjectCollection entries, List<SumPlanParamConfigInfo> infoList) {
        if (infoList == null) {
            return;
        }
        for (SumPlanParamConfigInfo info : infoList) {
            DynamicObject entry = entries.addNew();
            entry.set("sum_reportorg", ref("fpm_member", info.getOrgMemberId()));
            entry.set("sum_parentorg", ref("fpm_member", info.getParentId()));
            entry.set("sum_issumaudit", info.isSumAuditNode());
        }
    }

    /**
     * A reference to the row of the entity with that id (null for no id), as reference fields hold.
     */
    private static DynamicObject ref(String entity, Long id) {
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject(entity);
        ref.set("id", id);
        return ref;
    }
}
