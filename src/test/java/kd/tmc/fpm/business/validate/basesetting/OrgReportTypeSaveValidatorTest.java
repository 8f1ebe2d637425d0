package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.Store;
import launcher.Launcher;

class OrgReportTypeSaveValidatorTest {

    @BeforeEach
    void load() {
        Store.clear();
        Launcher.load("{\"fpm_orgreporttype\": ["
                + "{\"id\": 1, \"number\": \"T1\", \"orgreportcycle\": \"M\", \"orgreporttype\": \"TD\"},"
                + "{\"id\": 2, \"number\": \"T2\", \"orgreportcycle\": \"Y\", \"orgreporttype\": \" \"}]}");
    }

    /** A bill being saved (not yet in the store), as the platform hands it to the validator. */
    private static List<OperateErrorInfo> save(long id, String cycle, String type) {
        DynamicObject bill = Store.newObject("fpm_orgreporttype");
        bill.set("id", id);
        bill.set("orgreportcycle", cycle);
        bill.set("orgreporttype", type);
        return new OrgReportTypeSaveValidator().run("save", new DynamicObject[]{bill}, OperateOption.create()).getAllErrorInfo();
    }

    /** Job 2: a cycle + detail period type combination that another record holds is rejected. */
    @Test
    void saveRejectsExistingCombination() {
        List<OperateErrorInfo> errors = save(5, "M", "TD");
        assertEquals(1, errors.size());
        assertEquals(5L, errors.get(0).getPkValue());
        assertEquals("保存失败，系统已存在编报周期为“月”，且明细期间类型为“旬”的编报类型，对应编码为T1，请确认再保存。", errors.get(0).getMessage());
    }

    /** Re-saving the record itself and a new combination pass; an empty type matches the stored blank one. */
    @Test
    void ownRecordAndEmptyType() {
        assertTrue(save(1, "M", "TD").isEmpty());
        assertTrue(save(5, "M", "YW").isEmpty());
        assertEquals("保存失败，系统已存在编报周期为“年”，且明细期间类型为“空”的编报类型，对应编码为T2，请确认再保存。",
                save(5, "Y", null).get(0).getMessage());
    }
}
