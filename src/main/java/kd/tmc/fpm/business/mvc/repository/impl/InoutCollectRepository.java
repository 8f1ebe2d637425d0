/*
 * Loads and saves in/out plan collect records of "fpm_inoutcollect" as InoutCollect domain
 * objects. Queries return flat rows that can repeat a header id. The rows are grouped by id and
 * each group is converted into one InoutCollect, so one object comes out per record. Saving
 * converts the domain objects back into DynamicObjects and runs the platform "save" operation on
 * them as one batch.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.mvc.converter.InoutCollectPlainObjConverter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IInoutCollectRepository;
import kd.tmc.fpm.common.property.InOutPlanCollectProp;

public class InoutCollectRepository implements IInoutCollectRepository {

    @Override
    public InoutCollect load(Long id) {
        List<InoutCollect> load = load(Collections.singletonList(id));
        return EmptyUtil.isEmpty(load) ? null : load.get(0);
    }

    @Override
    public List<InoutCollect> load(List<Long> ids) {


        DynamicObjectCollection inoutCollectCollection = QueryServiceHelper.query(
                "fpm_inoutcollect",
                InOutPlanCollectProp.SELECT_FIELDS,
                new QFilter[]{new QFilter("id", QCP.in, ids)});
        if(EmptyUtil.isEmpty(inoutCollectCollection)){
            return new ArrayList<>(0);
        }

        // Rows sharing a header id belong to one record; for example, rows with ids 5, 5 and 7
        // form two groups and give two InoutCollect objects.
        Map<Long, List<DynamicObject>> resultMap = inoutCollectCollection.stream().collect(Collectors.groupingBy(k -> k.getLong("id")));
        List<InoutCollect> result = new ArrayList<>(resultMap.size());
        resultMap.forEach((k, v) -> result.add(InoutCollectPlainObjConverter.convert(v)));

        return result;
    }

    @Override
    public void save(List<InoutCollect> inoutCollectList) {
        List<DynamicObject> objectList = inoutCollectList.stream().map(inoutCollect -> ConverterUtils.convert(DynamicObject.class, inoutCollect)).collect(Collectors.toList());
        TmcOperateServiceHelper.execOperate("save", "fpm_inoutcollect", objectList.toArray(new DynamicObject[0]), OperateOption.create());
    }

    @Override
    public List<InoutCollect> loadByReportId(Set<Long> reportIds) {
        DynamicObjectCollection inoutCollectCollection = QueryServiceHelper.query(
                "fpm_inoutcollect",
                InOutPlanCollectProp.SELECT_FIELDS,
                new QFilter[]{new QFilter("entryentity.entry_relateplanreportid", QCP.in, reportIds)});
        if(EmptyUtil.isEmpty(inoutCollectCollection)){
            return new ArrayList<>(0);
        }

        Map<Long, List<DynamicObject>> resultMap = inoutCollectCollection.stream().collect(Collectors.groupingBy(k -> k.getLong("id")));
        List<InoutCollect> result = new ArrayList<>(resultMap.size());
        resultMap.forEach((k, v) -> result.add(InoutCollectPlainObjConverter.convert(v)));

        return result;
    }
}
