/*
 * Helpers for smart collection logs: cutting long error texts to the log field's length and
 * turning the result of a save of target bills into one gather record per bill.
 */
package kd.tmc.fpm.business.service.ie.gather.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fpm.business.service.ie.gather.convert.GatherLoggerConvert;
import kd.tmc.fpm.business.service.ie.gather.model.GatherRecord;

public class GatherLoggerHelper {

    // 错误信息字段长度
    private static final int MAX_LENGTH = 255;

    /**
     * The text cut to the field length; null stays null.
     */
    public static String cut(String text) {
        return text == null || text.length() <= MAX_LENGTH ? text : text.substring(0, MAX_LENGTH);
    }

    /**
     * One record per saved bill (labelled with the operation): successful when its id is among
     * the operation's successful ids, otherwise failed with the operation's errors for it.
     */
    public static List<GatherRecord> gatherExecLogger(String opName, OperationResult result, List<DynamicObject> bills, String numberProp) {
        Set<Object> successIds = result.getSuccessPkIds() == null ? new HashSet<>(0) : new HashSet<>(result.getSuccessPkIds());
        List<GatherRecord> records = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            boolean success = result.isSuccess() || successIds.contains(bill.getPkValue());
            String message;
            if (success) {
                message = String.format(ResManager.loadKDString("%1$s：成功。", "GatherLoggerHelper_0", "tmc-fpm-business"), opName);
            } else {
                String errors = errorsOf(result, bill.getPkValue());
                message = String.format(ResManager.loadKDString("%1$s：失败，%2$s", "GatherLoggerHelper_1", "tmc-fpm-business"),
                        opName, errors.isEmpty() ? result.getMessage() : errors);
            }
            records.add(GatherLoggerConvert.createGatherRecord(bill, message, success, false, numberProp));
        }
        return records;
    }

    private static String errorsOf(OperationResult result, Object pkValue) {
        List<OperateErrorInfo> errorInfos = new ArrayList<>(result.getAllErrorInfo());
        if (result.getValidateResult() != null) {
            result.getValidateResult().getValidateErrors().forEach(v -> errorInfos.addAll(v.getAllErrorInfo()));
        }
        return errorInfos.stream().filter(e -> e.getPkValue() == null || Objects.equals(e.getPkValue(), pkValue))
                .map(OperateErrorInfo::getMessage).filter(Objects::nonNull).collect(Collectors.joining(";"));
    }
}
