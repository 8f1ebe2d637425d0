/* Stand-in for the host platform's answer of a transaction service: the value it returns. */
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;

public class DtxResponse implements Serializable {

    private Object result;

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
