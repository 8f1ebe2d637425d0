/* Stand-in for the host platform's eventual-consistency session: a registered service call runs at
 * once in this JVM when a service of that name is known, and is otherwise kept in the list of calls. */
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.kdtx.sdk.api.EventualConsistencyService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ECGlobalSession {

    private static final Log LOGGER = LogFactory.getLog(ECGlobalSession.class);

    private static final Map<String, EventualConsistencyService> SERVICES = new HashMap<>();

    /** Every registered call: cloud id, app id, service name and parameter. */
    private static final List<Object[]> CALLS = new ArrayList<>();

    /** Makes service the one run for calls registered under serviceName. */
    public static void addService(String serviceName, EventualConsistencyService service) {
        SERVICES.put(serviceName, service);
    }

    public static List<Object[]> getCalls() {
        return CALLS;
    }

    public static void begin(String businessType, DBRoute route, boolean newSession) {
        LOGGER.info("eventual-consistency session {} begins", businessType);
    }

    public static void setAsync(boolean async) {
    }

    public static void register(String cloudId, String appId, String serviceName, Object param) {
        CALLS.add(new Object[]{cloudId, appId, serviceName, param});
        EventualConsistencyService service = SERVICES.get(serviceName);
        if (service == null) {
            LOGGER.info("no service {} in this JVM; the call is kept", serviceName);
            return;
        }
        try {
            service.execute(param, null);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
