/*
 * Result of a control run: per business bill, the error messages it collected. A bill with at
 * least one message is in error.
 */
package kd.tmc.fpm.business.domain.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<Long, List<String>> billErrMsgMap = new LinkedHashMap<>();

    public void addErrMsg(Long billId, String errMsg) {
        billErrMsgMap.computeIfAbsent(billId, k -> new ArrayList<>(1)).add(errMsg);
    }

    public boolean isError(Long billId) {
        return billErrMsgMap.containsKey(billId);
    }

    public Map<Long, List<String>> getBillErrMsgMap() {
        return billErrMsgMap;
    }
}
