package kd.tmc.fpm.business.validate.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.Store;
import launcher.Launcher;

class MemberSaveValidatorTest {

    @BeforeEach
    void load() {
        Store.clear();
        Launcher.load("{\"fpm_member\": [{\"id\": 1, \"dimtype\": \"Org\"}, {\"id\": 2, \"dimtype\": \"Org\"},"
                + "{\"id\": 31, \"dimtype\": \"Org\", \"parent\": {\"id\": 1}}, {\"id\": 32, \"dimtype\": \"Org\", \"parent\": {\"id\": 1}},"
                + "{\"id\": 33, \"dimtype\": \"Org\", \"parent\": {\"id\": 1}}, {\"id\": 34, \"dimtype\": \"Period\", \"parent\": {\"id\": 1}}],"
                + "\"fpm_report\": [{\"id\": 100, \"billno\": \"R1\", \"reportorg\": {\"id\": 31}, \"planstatus\": \"A\"},"
                + "{\"id\": 101, \"billno\": \"R2\", \"reportorg\": {\"id\": 31}, \"planstatus\": \"B\"},"
                + "{\"id\": 102, \"billno\": \"R3\", \"reportorg\": {\"id\": 32}, \"planstatus\": \"C\"},"
                + "{\"id\": 103, \"billno\": \"R4\", \"reportorg\": {\"id\": 33}, \"planstatus\": \"A\"},"
                + "{\"id\": 104, \"billno\": \"R5\", \"reportorg\": {\"id\": 34}, \"planstatus\": \"A\"}]}");
    }

    /** The stored member as edited on the form: its parent set to the given member (0: none). */
    private static DynamicObject edited(long id, long parentId) {
        DynamicObject bill = Store.copy(Store.get("fpm_member", id));
        bill.set("parent", parentId == 0 ? null : Store.get("fpm_member", parentId));
        return bill;
    }

    /** Job 8: an org member moved to another parent while it owns reports not yet effective gets their numbers;
        unchanged parents, only effective reports and other dimension types pass. */
    @Test
    void saveWarnsMovedOrgWithPendingReports() {
        DynamicObject[] bills = {edited(31, 2), edited(32, 2), edited(33, 1), edited(34, 2)};
        List<OperateErrorInfo> errors = new MemberSaveValidator().run("save", bills, OperateOption.create()).getAllErrorInfo();
        assertEquals(List.of("31 修改操作失败，当前编报主体存在在途未生效的编制单据“R1,R2”，暂不允许调整所在上级，请确认。"),
                errors.stream().map(e -> e.getPkValue() + " " + e.getMessage()).collect(Collectors.toList()));
        // dropping the parent is a change too
        assertEquals(1, new MemberSaveValidator().run("save", new DynamicObject[]{edited(33, 0)}, OperateOption.create())
                .getAllErrorInfo().size());
    }
}
