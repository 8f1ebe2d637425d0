/* Stand-in for the host platform's session manager: the form views of the current session by page id;
 * a page not yet opened gets a plain FormView the caller can fill. */
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return views.computeIfAbsent(pageId, FormView::new);
    }
}
