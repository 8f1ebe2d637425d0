/*
 * Request body for a batch save of plan report data: the list of report data save objects.
 */
package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.tmc.fpm.business.dataproc.save.ReportDataSaveObject;

/**
 * 编制数据批量保存入参
 **/
public class ReportDataBatchSaveParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam(value = "编制数据保存信息", required = true)
    private List<ReportDataSaveObject> saveObjectList;

    public List<ReportDataSaveObject> getSaveObjectList() {
        return saveObjectList;
    }

    public void setSaveObjectList(List<ReportDataSaveObject> saveObjectList) {
        this.saveObjectList = saveObjectList;
    }
}
