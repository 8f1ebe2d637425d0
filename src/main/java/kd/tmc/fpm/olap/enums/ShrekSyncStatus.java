/*
 * Sync state of data that is copied into the multidimensional cube (Shrek); the name is stored in
 * the sync-status fields of the synced records.
 */
package kd.tmc.fpm.olap.enums;

public enum ShrekSyncStatus {

    /**
     * 待同步
     */
    WAIT_SYNC
}
