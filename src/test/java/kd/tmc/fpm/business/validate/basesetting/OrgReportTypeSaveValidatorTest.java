package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.orm.Store;
import launcher.Launcher;

class OrgReportTypeSaveValidatorTest {

    private static final String STORED = "\"fpm_orgreporttype\": ["
            + "{\"id\": 1, \"number\": \"T1\", \"orgreportcycle\": \"M\", \"orgreporttype\": \"TD\"},"
            + "{\"id\": 2, \"number\": \"T2\", \"orgreportcycle\": \"Y\", \"orgreporttype\": \" \"}]";

    /** Saves one bill (as edited, apart from the store) over the stored records. */
    @SuppressWarnings("unchecked")
    private static List<String> save(String bill) throws Exception {
        Store.clear();
        List<OperateErrorInfo> errors = (List<OperateErrorInfo>) Launcher.run(OrgReportTypeSaveValidator.class.getName(), "save",
                "{" + STORED + ", \"$bills\": {\"fpm_orgreporttype\": [" + bill + "]}}", null);
        return errors.stream().map(e -> e.getPkValue() + " " + e.getMessage()).collect(Collectors.toList());
    }

    /** Job 2: a cycle + detail period type combination that another record holds is rejected. */
    @Test
    void saveRejectsExistingCombination() throws Exception {
        assertEquals(List.of("5 保存失败，系统已存在编报周期为“月”，且明细期间类型为“旬”的编报类型，对应编码为T1，请确认再保存。"),
                save("{\"id\": 5, \"orgreportcycle\": \"M\", \"orgreporttype\": \"TD\"}"));
    }

    /** Re-saving the record itself and a new combination pass; an empty type matches the stored blank one. */
    @Test
    void ownRecordAndEmptyType() throws Exception {
        assertEquals(List.of(), save("{\"id\": 1, \"orgreportcycle\": \"M\", \"orgreporttype\": \"TD\"}"));
        assertEquals(List.of(), save("{\"id\": 5, \"orgreportcycle\": \"M\", \"orgreporttype\": \"YW\"}"));
        assertEquals(List.of("5 保存失败，系统已存在编报周期为“年”，且明细期间类型为“空”的编报类型，对应编码为T2，请确认再保存。"),
                save("{\"id\": 5, \"orgreportcycle\": \"Y\"}"));
    }

    /** Every bill of a batch is checked, not only the first. */
    @Test
    void saveChecksEveryBillOfTheBatch() throws Exception {
        assertEquals(List.of("6 保存失败，系统已存在编报周期为“月”，且明细期间类型为“旬”的编报类型，对应编码为T1，请确认再保存。"),
                save("{\"id\": 5, \"orgreportcycle\": \"M\", \"orgreporttype\": \"YW\"}, {\"id\": 6, \"orgreportcycle\": \"M\", \"orgreporttype\": \"TD\"}"));
    }
}
