/*
 * Outcome of a batch SQL update: how many rows were updated and the positions (in the input list)
 * of the rows that updated nothing.
 */
package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;
import java.util.List;

public class UpdateResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private int updateCount;

    private List<Integer> failedIndexList;

    public int getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
    }

    public List<Integer> getFailedIndexList() {
        return failedIndexList;
    }

    public void setFailedIndexList(List<Integer> failedIndexList) {
        this.failedIndexList = failedIndexList;
    }
}
