/* Stand-in for the base library's multi-language text holder: keeps the default text of an enum
 * constant and returns it as is. */
package kd.tmc.fbp.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge implements Serializable {

    private final String text;

    private final String resourceId;

    private final String project;

    public MultiLangEnumBridge(String text, String resourceId, String project) {
        this.text = text;
        this.resourceId = resourceId;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(text, resourceId, project);
    }
}
