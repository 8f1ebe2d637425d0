/* Stand-in for the host platform's scheduled task base: the task runs execute(context, params) and
 * reports progress and custom data, which are kept here (and logged) for the caller to read. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(AbstractTask.class);

    private int progress;

    private String progressMessage;

    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int progress) {
        feedbackProgress(progress, null, null);
    }

    public void feedbackProgress(int progress, String message, Map<String, Object> customData) {
        this.progress = progress;
        this.progressMessage = message;
        if (customData != null) {
            this.customData = customData;
        }
        LOGGER.info("{} progress {}% {}", getClass().getSimpleName(), progress, message == null ? "" : message);
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        this.customData = customData;
    }

    public int getProgress() {
        return progress;
    }

    public String getProgressMessage() {
        return progressMessage;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
