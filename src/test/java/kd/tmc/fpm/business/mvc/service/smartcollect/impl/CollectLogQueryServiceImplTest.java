/*
 * Job 99: collect logs created before a time, counted or loaded up to a limit.
 */
package kd.tmc.fpm.business.mvc.service.smartcollect.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.orm.Store;
import kd.tmc.fpm.business.domain.model.smartcollect.CollectLog;
import launcher.Launcher;

/**
 * Each test starts from a store holding only the three logs in DATA, which load() puts in place
 * before every test method.
 */
class CollectLogQueryServiceImplTest {

    /**
     * Three collect logs, ids 11 to 13, created a month apart; the count and the query below use
     * the third log's creation time as their end time.
     */
    private static final String DATA = "{\"fpm_collectlog\": [{\"id\": 11, \"billno\": \"L1\", \"createtime\": \"2026-01-01 10:00:00\"},"
            + " {\"id\": 12, \"billno\": \"L2\", \"createtime\": \"2026-02-01 10:00:00\"}, {\"id\": 13, \"billno\": \"L3\", \"createtime\": \"2026-03-01 10:00:00\"}]}";

    @BeforeEach
    void load() {
        // Clearing first keeps rows left by other test classes out of the counts.
        Store.clear();
        Launcher.load(DATA);
    }

    @Test
    void countsAndLoadsLogsBeforeTime() throws Exception {
        String className = CollectLogQueryServiceImpl.class.getName();
        // The end time equals log 13's creation time, yet the count is 2, so the bound is
        // exclusive: only logs 11 and 12 lie strictly before it.
        assertEquals(2, Launcher.run(className, "countCollectLogsByEndTime", null, "\"2026-03-01 10:00:00\""));
        // The second argument, 1, caps the result at one row, and the earliest log, 11, is the one
        // returned.
        @SuppressWarnings("unchecked")
        List<CollectLog> logs = (List<CollectLog>) Launcher.run(className, "queryCollectLogsByEndTime", null, "[\"2026-03-01 10:00:00\", 1]");
        assertEquals(List.of("11 L1"), logs.stream().map(l -> l.getId() + " " + l.getBillNo()).collect(Collectors.toList()));
        // An end time before every log gives a count of zero rather than an error.
        assertEquals(0, Launcher.run(className, "countCollectLogsByEndTime", null, "\"2025-12-01 00:00:00\""));
        // A null end time is refused with a business exception instead of being read as no bound.
        assertThrows(KDBizException.class, () -> new CollectLogQueryServiceImpl().queryCollectLogsByEndTime(null, 1));
    }
}
