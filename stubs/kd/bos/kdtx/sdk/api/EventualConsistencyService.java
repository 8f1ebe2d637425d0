/* Stand-in for the host platform's eventual-consistency service: a service run with its parameter
 * (in this JVM, straight away by ECGlobalSession.register). */
package kd.bos.kdtx.sdk.api;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class EventualConsistencyService {

    public abstract DtxResponse execute(Object args, Object extra) throws Exception;
}
