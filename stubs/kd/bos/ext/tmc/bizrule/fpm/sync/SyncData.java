/* Stand-in for the host platform's sync data item: the id and version of a changed source bill. */
package kd.bos.ext.tmc.bizrule.fpm.sync;

import java.io.Serializable;

public class SyncData implements Serializable {

    private final Long id;

    private final int version;

    public SyncData(Long id, int version) {
        this.id = id;
        this.version = version;
    }

    public Long getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }
}
