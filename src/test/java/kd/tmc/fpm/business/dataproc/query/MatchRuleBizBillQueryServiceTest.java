/*
 * Loads the shared report-data JSON resource, runs MatchRuleBizBillQueryService.queryBillBizInfoS
 * through the launcher with one fixed pay-bill rule, and checks which bills come back and what
 * properties they carry. The query helper holds the whole rule. Only the org numbers vary, while
 * the base condition, the property types and the extra fields stay the same. The props helper
 * flattens a bill's properties into a map so single values can be read by name.
 */
package kd.tmc.fpm.business.dataproc.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.Store;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import launcher.Launcher;

/**
 * Business bills for a match rule: pay bills 900 (org O1, audited), 901 (org O2, audited) and 902 (org O1, saved).
 */
class MatchRuleBizBillQueryServiceTest {

    /**
     * The argument is JSON whose baseCondition is itself JSON text, hence the escaped quotes;
     * orgNumbers is pasted inside a JSON array, so each number must arrive already quoted, e.g.
     * "\"O1\", \"O2\"".
     */
    @SuppressWarnings("unchecked")
    private static List<BillBizInfo> query(String orgNumbers) throws Exception {
        Store.clear();
        String data;
        try (InputStream in = MatchRuleBizBillQueryServiceTest.class.getResourceAsStream("/kd/tmc/fpm/business/dataproc/reportdata.json")) {
            data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return (List<BillBizInfo>) Launcher.run(MatchRuleBizBillQueryService.class.getName(), "queryBillBizInfoS", data,
                "{\"entityType\": \"cas_paybill\", \"baseCondition\": \"{\\\"filterCondition\\\": {\\\"filterRow\\\": [{\\\"fieldName\\\":"
                        + " \\\"billstatus\\\", \\\"compareType\\\": \\\"=\\\", \\\"value\\\": [\\\"C\\\"]}]}}\","
                        + " \"bizPropNameAndVal\": {\"org\": [" + orgNumbers + "]}, \"bizPropAndPropType\": {\"org\": \"NUMBER\","
                        + " \"currency\": \"NAME\"}, \"bizPropAndDimMemberMapping\": {}, \"bizPropAndAssistBizProp\": {},"
                        + " \"bizPropDimMemberMappingOptionalValMap\": {}, \"otherQueryPropS\": [\"amount\", \"billno\"]}");
    }

    /**
     * Properties with a null value are filtered out first because Collectors.toMap throws
     * NullPointerException on a null value; two properties with the same name would make it throw
     * IllegalStateException.
     */
    private static Map<String, Object> props(BillBizInfo info) {
        return info.getBizProps().stream().filter(p -> p.getValue() != null)
                .collect(Collectors.toMap(BizProps::getBizProp, BizProps::getValue));
    }

    /**
     * Job 89: the bills that meet the rule's base condition and the asked member values, with the selected fields;
     * a base data field reads as its number or name as the rule says, with its id.
     */
    @Test
    void queryBillBizInfoS() throws Exception {
        // Both orgs are asked for, yet bill 902 (O1, saved) is left out by the base condition
        // billstatus = C, leaving 900 and 901.
        List<BillBizInfo> bills = query("\"O1\", \"O2\"");
        assertEquals(List.of(900L, 901L), bills.stream().map(BillBizInfo::getBillId).sorted().collect(Collectors.toList()));
        BillBizInfo first = bills.stream().filter(b -> b.getBillId() == 900L).findFirst().get();
        Map<String, Object> props = props(first);
        assertEquals("O1", props.get("org"));
        assertEquals("Yuan", props.get("currency"));
        assertEquals("P1", props.get("billno"));
        // Though org is answered as its number O1, the property still carries its base data id,
        // 500.
        assertEquals(500L, first.getBizProps().stream().filter(p -> "org".equals(p.getBizProp())).findFirst().get().getBaseDataId());
        // Narrowing the member values to O2 alone drops 900 and leaves only 901.
        assertEquals(List.of(901L), query("\"O2\"").stream().map(BillBizInfo::getBillId).collect(Collectors.toList()));
    }
}
