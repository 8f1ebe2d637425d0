/*
 * The control timing settings of a fund plan system: its control actions per business bill.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;

public class ControlTime implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ControlActTime> controlActTimeList;

    public List<ControlActTime> getControlActTimeList() {
        return controlActTimeList;
    }

    public void setControlActTimeList(List<ControlActTime> controlActTimeList) {
        this.controlActTimeList = controlActTimeList;
    }
}
