/* Stand-in for the host platform's AbstractOperationResult: the error messages an operation step collected. */
package kd.bos.entity.operate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractOperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }
}
