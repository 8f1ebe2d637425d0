/*
 * Exercises the save operation of MemberSaveValidator with stored Org and Period members plus
 * reports. The edited members are passed separately under "$bills", so the validator can compare
 * each edited parent with the stored one. Errors are flattened to "pk message" strings and
 * compared as a whole list.
 */
package kd.tmc.fpm.business.validate.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.Store;
import launcher.Launcher;

class MemberSaveValidatorTest {

    /**
     * Members 31, 32 and 33 (Org) and 34 (Period) are all stored under parent 1. Reports of 31 are
     * in statuses A and B, of 32 only C, and of 33 and 34 A; the expectations below treat only C
     * as no longer pending.
     */
    private static final String STORED = "\"fpm_member\": [{\"id\": 1, \"dimtype\": \"Org\"}, {\"id\": 2, \"dimtype\": \"Org\"},"
            + "{\"id\": 31, \"dimtype\": \"Org\", \"parent\": {\"id\": 1}}, {\"id\": 32, \"dimtype\": \"Org\", \"parent\": {\"id\": 1}},"
            + "{\"id\": 33, \"dimtype\": \"Org\", \"parent\": {\"id\": 1}}, {\"id\": 34, \"dimtype\": \"Period\", \"parent\": {\"id\": 1}}],"
            + "\"fpm_report\": [{\"id\": 100, \"billno\": \"R1\", \"reportorg\": {\"id\": 31}, \"planstatus\": \"A\"},"
            + "{\"id\": 101, \"billno\": \"R2\", \"reportorg\": {\"id\": 31}, \"planstatus\": \"B\"},"
            + "{\"id\": 102, \"billno\": \"R3\", \"reportorg\": {\"id\": 32}, \"planstatus\": \"C\"},"
            + "{\"id\": 103, \"billno\": \"R4\", \"reportorg\": {\"id\": 33}, \"planstatus\": \"A\"},"
            + "{\"id\": 104, \"billno\": \"R5\", \"reportorg\": {\"id\": 34}, \"planstatus\": \"A\"}]";

    /** Saves the members as edited (apart from the store) over the stored ones. */
    @SuppressWarnings("unchecked")
    private static List<String> save(String bills) throws Exception {
        // Clearing first means that only STORED and the bills passed in are seen.
        Store.clear();
        // The stored rows sit at the top level of one JSON object, with the edited bills nested
        // under "$bills" beside them.
        List<OperateErrorInfo> errors = (List<OperateErrorInfo>) Launcher.run(MemberSaveValidator.class.getName(), "save",
                "{" + STORED + ", \"$bills\": {\"fpm_member\": [" + bills + "]}}", null);
        return errors.stream().map(e -> e.getPkValue() + " " + e.getMessage()).collect(Collectors.toList());
    }

    /** Job 8: an org member moved to another parent while it owns reports not yet effective gets their numbers;
        unchanged parents, only effective reports and other dimension types pass; dropping the parent is a change. */
    @Test
    void saveWarnsMovedOrgWithPendingReports() throws Exception {
        // Members 31 and 32 both move to parent 2, but only 31 has pending reports, whose numbers
        // are joined by a comma. Member 33 keeps parent 1, and member 34 moves but is a Period
        // member, so its A report is ignored.
        assertEquals(List.of("31 修改操作失败，当前编报主体存在在途未生效的编制单据“R1,R2”，暂不允许调整所在上级，请确认。"),
                save("{\"id\": 31, \"dimtype\": \"Org\", \"parent\": {\"id\": 2}}, {\"id\": 32, \"dimtype\": \"Org\", \"parent\": {\"id\": 2}},"
                        + "{\"id\": 33, \"dimtype\": \"Org\", \"parent\": {\"id\": 1}}, {\"id\": 34, \"dimtype\": \"Period\", \"parent\": {\"id\": 2}}"));
        // A null parent differs from the stored parent 1, so member 33's pending R4 is reported.
        assertEquals(List.of("33 修改操作失败，当前编报主体存在在途未生效的编制单据“R4”，暂不允许调整所在上级，请确认。"),
                save("{\"id\": 33, \"dimtype\": \"Org\", \"parent\": null}"));
    }
}
