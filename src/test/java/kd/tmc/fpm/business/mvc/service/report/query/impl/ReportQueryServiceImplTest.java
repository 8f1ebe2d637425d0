/*
 * Job 96: the summary config snapshot of each plan system, read from its effective summary reports of
 * the given periods.
 */
package kd.tmc.fpm.business.mvc.service.report.query.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.orm.Store;
import kd.tmc.fpm.business.mvc.service.dto.ReportSumConfigSnapDTO;
import launcher.Launcher;

/**
 * Runs loadSummarySnapConfigIdByParam on the fixed DATA and checks which system and snapshot id
 * pairs come back for the given systems and periods.
 */
class ReportQueryServiceImplTest {

    /** Effective summary reports of systems 7 (twice) and 8; system 9 has one still reporting and an effective plan report. */
    private static final String DATA = "{\"fpm_report\": ["
            + "{\"id\": 1, \"bodysys\": {\"id\": 7}, \"reportperiod\": {\"id\": 1101}, \"planstatus\": \"C\", \"reportplantype\": \"sumplan\", \"summaryconfigsnp\": 91},"
            + " {\"id\": 2, \"bodysys\": {\"id\": 7}, \"reportperiod\": {\"id\": 1101}, \"planstatus\": \"C\", \"reportplantype\": \"sumplan\", \"summaryconfigsnp\": 91},"
            + " {\"id\": 3, \"bodysys\": {\"id\": 8}, \"reportperiod\": {\"id\": 1102}, \"planstatus\": \"C\", \"reportplantype\": \"sumplan\", \"summaryconfigsnp\": 92},"
            + " {\"id\": 4, \"bodysys\": {\"id\": 9}, \"reportperiod\": {\"id\": 1101}, \"planstatus\": \"B\", \"reportplantype\": \"sumplan\", \"summaryconfigsnp\": 93},"
            + " {\"id\": 5, \"bodysys\": {\"id\": 9}, \"reportperiod\": {\"id\": 1101}, \"planstatus\": \"C\", \"reportplantype\": \"reportplan\", \"summaryconfigsnp\": 94}]}";

    /**
     * Loads DATA and calls the service with argument, a JSON array of system ids followed by
     * period ids. Each DTO is turned into "system:snap" and the list is sorted, so the result's
     * order does not matter.
     */
    @SuppressWarnings("unchecked")
    private static List<String> snapshots(String argument) throws Exception {
        Store.clear();
        List<ReportSumConfigSnapDTO> result = (List<ReportSumConfigSnapDTO>) Launcher.run(ReportQueryServiceImpl.class.getName(),
                "loadSummarySnapConfigIdByParam", DATA, argument);
        return result.stream().map(dto -> dto.getSystemId() + ":" + dto.getSnapId()).sorted().collect(Collectors.toList());
    }

    @Test
    void loadsSnapshotIdPerSystem() throws Exception {
        // System 7's two reports share snapshot 91 and give one entry. System 9 gives none, since
        // report 4 has status B and report 5 is a plan report rather than a summary one.
        assertEquals(List.of("7:91", "8:92"), snapshots("[[7, 8, 9], [1101, 1102]]"));
        // Without period 1102, the only report of system 8 drops out.
        assertEquals(List.of("7:91"), snapshots("[[7, 8, 9], [1101]]"));
        // Called directly rather than through Launcher.run, so the KDBizException for an empty
        // system list reaches assertThrows unwrapped.
        assertThrows(KDBizException.class, () -> new ReportQueryServiceImpl().loadSummarySnapConfigIdByParam(List.of(), List.of(1101L)));
    }
}
