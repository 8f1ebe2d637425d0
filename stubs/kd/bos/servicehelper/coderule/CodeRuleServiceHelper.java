/* Stand-in for the host platform's CodeRuleServiceHelper: bill numbers "<entity>-<yyyyMMdd>-<running number>". */
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final AtomicLong SEQ = new AtomicLong();

    /**
     * Ignores dataEntity and orgId; the host applies the entity's configured code rule.
     */
    public static String[] getBatchNumber(String entityName, DynamicObject dataEntity, String orgId, int count) {
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = String.format("%s-%s-%06d", entityName, day, SEQ.incrementAndGet());
        }
        return numbers;
    }
}
