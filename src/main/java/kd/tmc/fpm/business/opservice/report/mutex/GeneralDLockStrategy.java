/*
 * Distributed lock on one name: tryLock takes it without waiting, unLock gives it back if this
 * strategy holds it.
 */
package kd.tmc.fpm.business.opservice.report.mutex;

import kd.bos.dlock.DLock;

public class GeneralDLockStrategy {

    private final DLock dLock;

    private boolean locked;

    public GeneralDLockStrategy(String lockName) {
        this.dLock = DLock.create(lockName);
    }

    public boolean tryLock() {
        locked = dLock.tryLock(0L);
        return locked;
    }

    public void unLock() {
        if (locked) {
            dLock.unlock();
            locked = false;
        }
    }
}
