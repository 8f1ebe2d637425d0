/*
 * What saving a report's data entries did: the ids of the entries deleted, updated and newly saved,
 * the new main entry rows and the removed ones, and which source document ids were linked to which
 * report data. The remark and source-document saves read the deleted ids from it.
 */
package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSaveResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<Long> deleteIds = new HashSet<>(16);

    private Set<Long> updateIds = new HashSet<>(16);

    private Set<Long> saveIds = new HashSet<>(16);

    private List<DynamicObject> saveMainDataList = new ArrayList<>(16);

    private List<DynamicObject> deleteMainDataList = new ArrayList<>(16);

    /**
     * 来源单据id -> 报表数据id
     */
    private Map<Long, Set<Long>> sourceIdAndIdMapping = new HashMap<>(16);

    public void addDeleteId(Long id) {
        deleteIds.add(id);
    }

    public boolean containsDeleteId(Long id) {
        return deleteIds.contains(id);
    }

    public void addUpdateId(Long id) {
        updateIds.add(id);
    }

    public boolean containsUpdateId(Long id) {
        return updateIds.contains(id);
    }

    public void addSaveId(Long id) {
        saveIds.add(id);
    }

    public void addSaveMainData(DynamicObject mainData) {
        saveMainDataList.add(mainData);
    }

    public void addDeleteMainDataList(List<DynamicObject> mainDataList) {
        deleteMainDataList.addAll(mainDataList);
    }

    public void addSourceIdAndIdMapping(Long sourceId, Long reportDataId) {
        sourceIdAndIdMapping.computeIfAbsent(sourceId, k -> new HashSet<>(4)).add(reportDataId);
    }
}
