/*
 * Exercises the shared local transaction record manager: insert ids for a route, ask which ids
 * exist, and delete them. Because getInstance returns one instance shared by both tests, each test
 * deletes every id it inserted before ending, and the two tests use distinct ids.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;

class ControlLocalMessageManagerTest {

    /** Job 102: records inserted for a route are found by exists and gone after delete. */
    @Test
    void insertExistsDelete() {
        ControlLocalMessageManager manager = ControlLocalMessageManager.getInstance();
        manager.insertLocalTXRecord("fpm", "fpm_executeplan", Arrays.asList(101L, 102L));
        // exists answers for every id asked, with false for an id never inserted, such as 103.
        assertEquals(Map.of(101L, true, 102L, true, 103L, false), manager.exists("fpm", Arrays.asList(101L, 102L, 103L)));

        manager.deleteLocalTxRecord("fpm", Arrays.asList(101L));
        assertEquals(Map.of(101L, false, 102L, true), manager.exists("fpm", Arrays.asList(101L, 102L)));
        manager.deleteLocalTxRecord("fpm", Arrays.asList(102L));
    }

    /** An id already recorded cannot be inserted twice; a null route key is refused. */
    @Test
    void duplicateIdAndNullRouteFail() {
        ControlLocalMessageManager manager = ControlLocalMessageManager.getInstance();
        manager.insertLocalTXRecord("fpm", "fpm_executeplan", Arrays.asList(201L));
        // The second insert of 201 must throw. assertThrows catches it, so the delete at the end
        // still runs.
        assertThrows(RuntimeException.class, () -> manager.insertLocalTXRecord("fpm", "fpm_executeplan", Arrays.asList(201L)));
        assertThrows(KDBizException.class, () -> manager.exists(null, Arrays.asList(201L)));
        manager.deleteLocalTxRecord("fpm", Arrays.asList(201L));
    }
}
