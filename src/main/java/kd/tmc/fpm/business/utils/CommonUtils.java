/*
 * Shared helpers for plan services. Distributed-lock wrappers and transaction wrappers run a
 * supplier and turn thrown exceptions into FpmOperateResult errors. Trace wrappers run a function
 * inside a named span. The remaining null-safe helpers convert values, BigDecimals, booleans and
 * enums, generate global ids, and slice or de-duplicate lists. The lock wrappers open their
 * transaction inside the lock, so the transaction has finished before the lock is released.
 */
package kd.tmc.fpm.business.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.model.dimension.member.CurrencyMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.olap.utils.ShrekIdUtil;

/**
 * <p>通用工具类（分布式锁、事务、追踪等）</p>
 */
public class CommonUtils {

    private static final Log logger = LogFactory.getLog(CommonUtils.class);

    /**
     * The default duration is 2 * 60 * 1000 = 120000, and the supplier runs in a required
     * transaction.
     */
    public static <T> FpmOperateResult<T> processInDLock(String dLockName, Supplier<FpmOperateResult<T>> supplier) {
        return processInDLock(dLockName, (long) (2 * 60 * 1000), supplier, true);
    }

    public static <T> FpmOperateResult<T> processInDLock(String dLockName, Long duration, Supplier<FpmOperateResult<T>> supplier) {
        return processInDLock(dLockName, duration, supplier, true);
    }

    /**
     * The supplier only runs if tryLock succeeds within the duration; otherwise an error result is
     * returned and nothing is executed. With needInTransaction false, exceptions from the supplier
     * are not caught here and propagate after the lock is released.
     */
    public static <T> FpmOperateResult<T> processInDLock(String dLockName, Long duration, Supplier<FpmOperateResult<T>> supplier, boolean needInTransaction) {
        DLock dLock = DLock.create(dLockName);
        logger.info("准备获取分布式锁:{}。。。", dLockName);
        if (dLock.tryLock(duration)) {
            logger.info("获取分布式锁:{}成功。。。。", dLockName);
            try {
                // processInTransaction closes its transaction handle before returning, so commit
                // or rollback completes before the finally block unlocks.
                return needInTransaction ? processInTransaction(supplier) : supplier.get();
            } finally {
                logger.info("释放分布式锁：{}", dLockName);
                // Unlocking in finally releases the lock even when the supplier or transaction
                // throws.
                dLock.unlock();
            }
        } else {
            logger.info("获取分布式锁：{}失败", dLockName);
            return FpmOperateResult.error("get dLock failed:{}");
        }
    }

    public static <T> FpmOperateResult<T> processInDLockRequiresNew(String dLockName, Supplier<FpmOperateResult<T>> supplier) {
        return processInDLockRequiresNew(dLockName, (long) (2 * 60 * 1000), supplier);
    }

    public static <T> FpmOperateResult<T> processInDLockRequiresNew(String dLockName, Long duration, Supplier<FpmOperateResult<T>> supplier) {
        return processInDLockRequiresNewIfNeed(dLockName, duration, supplier, true);
    }

    /**
     * With requiresNew true the supplier runs in its own new transaction, so its rollback does not
     * affect the caller's transaction. With false it joins the caller's transaction through
     * TX.required.
     */
    public static <T> FpmOperateResult<T> processInDLockRequiresNewIfNeed(String dLockName, Long duration, Supplier<FpmOperateResult<T>> supplier, boolean requiresNew) {
        DLock dLock = DLock.create(dLockName);
        logger.info("准备获取分布式锁:{}。。。", dLockName);
        if (dLock.tryLock(duration)) {
            logger.info("获取分布式锁:{}成功。。。。", dLockName);
            try {
                return requiresNew ? processInTransactionRequiresNew(supplier) : processInTransaction(supplier);
            } finally {
                logger.info("释放分布式锁：{}", dLockName);
                dLock.unlock();
            }
        } else {
            logger.info("获取分布式锁：{}失败", dLockName);
            return FpmOperateResult.error("get dLock failed:{}");
        }
    }


    /**
     * An exception from the supplier marks the transaction for rollback and is returned as an
     * error result instead of being thrown. A supplier that returns an error result without
     * throwing leaves the transaction to commit.
     */
    public static <T> FpmOperateResult<T> processInTransaction(Supplier<FpmOperateResult<T>> supplier) {
        try (TXHandle h = TX.required()) {
            try {
                return supplier.get();
            } catch (Exception e) {
                h.markRollback();
                logger.error(e.getMessage(), e);
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }

    public static <T> FpmOperateResult<T> processInTransactionRequiresNew(Supplier<FpmOperateResult<T>> supplier) {
        try (TXHandle h = TX.requiresNew()) {
            try {
                return supplier.get();
            } catch (Exception e) {
                h.markRollback();
                logger.error(e.getMessage(), e);
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }

    /**
     * Unlike processInTransaction, the exception is rethrown after the rollback mark, and the
     * plain value is returned on success.
     */
    public static <T> T inTransaction(Supplier<T> supplier) {
        try (TXHandle h = TX.required()) {
            try {
                return supplier.get();
            } catch (Exception e) {
                h.markRollback();
                logger.error(e.getMessage(), e);
                throw e;
            }
        }
    }

    /**
     * Same behaviour as processInTransactionRequiresNew: a new transaction, rollback on exception,
     * and an error result instead of a throw.
     */
    public static <T> FpmOperateResult<T> processInNewTransaction(Supplier<FpmOperateResult<T>> supplier) {
        try (TXHandle h = TX.requiresNew()) {
            try {
                return supplier.get();
            } catch (Exception e) {
                h.markRollback();
                logger.error(e.getMessage(), e);
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }

    /**
     * The span is closed before the finally block prints the tracer, and the tracer is closed
     * last. The function's result or exception passes through unchanged.
     */
    public static <T> FpmOperateResult<T> trace(String traceName, Function<IFpmTraceSpan, FpmOperateResult<T>> function) {
        try (IFpmTracer tracer = IFpmTracer.getInstance();) {
            try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(traceName);) {
                return function.apply(span);
            } finally {
                tracer.print();
            }
        }
    }

    /**
     * Only a span is created and nothing is printed, so this suits calls already running inside an
     * outer trace that prints.
     */
    public static <T> FpmOperateResult<T> traceInTracer(String traceName, Function<IFpmTraceSpan, FpmOperateResult<T>> function) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(traceName);) {
            return function.apply(span);
        }
    }

    public static <T> T printTrace(String traceName, Function<IFpmTraceSpan, T> function) {
        try (IFpmTracer tracer = IFpmTracer.getInstance();) {
            try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(traceName);) {
                return function.apply(span);
            } finally {
                tracer.print();
            }
        }
    }

    public static <T> T getOrDefault(T val, T defaultVal) {
        return Objects.isNull(val) ? defaultVal : val;
    }

    /**
     * 值等于 0 时返回 BigDecimal.ZERO，否则返回原值
     * @param value
     * @return
     */
    public static BigDecimal getIfZeroValue(BigDecimal value) {
        // compareTo ignores scale, so 0.00 returns BigDecimal.ZERO with scale 0 while 1.50 is
        // returned unchanged. A null value throws NullPointerException.
        if( BigDecimal.ZERO.compareTo(value) == 0) {
            return BigDecimal.ZERO;
        } else {
            return value;
        }
    }

    /**
     * 获取 非 空值
     * @param bigDecimal
     * @return
     */
    public static BigDecimal getValueIfNull(BigDecimal bigDecimal) {
        // Null becomes ZERO, and any zero of any scale also becomes ZERO; for example 0.000
        // becomes 0.
        return getIfZeroValue(getValueOrDefault(bigDecimal, BigDecimal.ZERO));
    }

    /**
     * 获取 非 空值
     * @param value
     * @param defaultVal
     * @param <T>
     * @return
     */
    public static <T> T getValueOrDefault(T value, T defaultVal) {
        if(Objects.isNull(value)) {
            return defaultVal;
        }
        return value;
    }

    /**
     * 批量生成全局唯一ID
     * @param count
     * @return
     */
    public static Deque<Long> batchGenerateIds(int count) {
        // A count of zero or less returns an empty deque without calling the database. Ids are
        // offered in array order, so poll hands them out first to last.
        Deque<Long> idQueue = new LinkedList<>();
        if (count > 0) {
            long[] idArr = DB.genGlobalLongIds(count);
            for (long id : idArr) {
                idQueue.offer(id);
            }
        }
        return idQueue;
    }

    /**
     * 将值转换为 BigDecimal
     * @param value
     * @return
     */
    public static BigDecimal getBigDecimalValue(Object value) {
        // Doubles go through BigDecimal.valueOf, which uses their decimal string, so 0.1 stays
        // 0.1. Types not listed, such as Float or Short, and unparseable strings like "abc" all
        // yield ZERO; "12.5" yields 12.5.
        if (Objects.isNull(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double) {
            return BigDecimal.valueOf((Double) value);
        }
        if(value instanceof Integer) {
            return BigDecimal.valueOf((Integer) value);
        }
        if (value instanceof Long) {
            return BigDecimal.valueOf((Long) value);
        }
        if (value instanceof BigInteger) {
            return new BigDecimal(value.toString());
        }
        if(value instanceof String) {
            try {
                return new BigDecimal((String) value);
            } catch (Exception e) {
                // 转换报错，则返回0
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * 获取 SHREK Key值
     *
     * @param dimMember
     * @return
     */
    public static String getSyncShrekKey(DimMember dimMember) {
        // Currency members build their key from both id and number; every other member uses the
        // number alone.
        if (dimMember instanceof CurrencyMember) {
            return ShrekIdUtil.getSpecialMemberNumber(String.valueOf(dimMember.getId()), dimMember.getNumber());
        }
        return ShrekIdUtil.getDefaultMemberNumber(dimMember.getNumber());
    }

    /**
     * 获取负值(如果需要)
     *
     * @param bigDecimal
     * @param negative
     * @return
     */
    public static BigDecimal getNegativeValueIfNeed(BigDecimal bigDecimal, boolean negative) {
        // Null or empty input is returned as is even when negative is true; otherwise 5 becomes -5
        // and -5 becomes 5.
        if (!negative) {
            return bigDecimal;
        }
        if (EmptyUtil.isEmpty(bigDecimal)) {
            return bigDecimal;
        }
        return bigDecimal.negate();
    }

    /**
     * 获取符合大小的子列表（默认索引从0开始）
     *
     * @param dataList
     * @param maxLength
     * @param <T>
     * @return
     */
    public static <T> List<T> getSubListForSize(List<T> dataList, int maxLength) {
        return getSubListForSize(dataList, 0, maxLength);
    }

    /**
     * 获取符合大小的子列表（起始索引从formIndex开始）
     *
     * @param dataList
     * @param formIndex
     * @param maxLength
     * @param <T>
     * @return
     */
    public static <T> List<T> getSubListForSize(List<T> dataList, int formIndex, int maxLength) {
        // A null or empty list and a negative start index both return the input list itself. A
        // start at or past the size returns an empty list. For size 10, start 8 and maxLength 5,
        // the end is min(13, 10) = 10, giving the 2 elements at indexes 8 and 9. The result is a
        // subList view backed by dataList.
        if (EmptyUtil.isEmpty(dataList)) {
            return dataList;
        }
        if (formIndex < 0) {
            return dataList;
        }
        int size = dataList.size();
        if (formIndex >= size) {
            return Collections.emptyList();
        }
        int endIndex = Math.min(formIndex + maxLength, size);
        return dataList.subList(formIndex, endIndex);
    }

    /**
     * 获取枚举的编码，枚举为空则获取默认值
     * @param typeEnum
     * @param defaultVal
     * @return
     */
    public static String getEnumNumberOrDefault(ITypeEnum typeEnum, String defaultVal) {
        if (Objects.isNull(typeEnum)) {
            return defaultVal;
        }
        return typeEnum.getNumber();
    }

    /**
     * 获取Boolean值对应的字符串形式（成功值默认“1”，失败值默认为“0”）
     * @param bVal
     * @return
     */
    public static String getBooleanStringValue(Boolean bVal) {
        return getBooleanStringValue(bVal, "1", "0");
    }

    /**
     * 获取Boolean值对应的字符串形式
     * @param bVal
     * @param successVal
     * @param failValue
     * @return
     */
    public static String getBooleanStringValue(Boolean bVal, String successVal, String failValue) {
        // Null counts as false, so it maps to failValue.
        if (Objects.isNull(bVal)) {
            return failValue;
        }
        if (bVal) {
            return successVal;
        }
        return failValue;
    }

    /**
     * 获取无重复的列表
     * @param list
     * @param function
     * @return
     */
    public static <T, V> List<T> getDistinctList(List<T> list, Function<T, V> function) {
        if (EmptyUtil.isEmpty(list)) {
            return list;
        }
        // When two elements share a key, the merge function keeps the first one. The returned
        // order follows the map's value iteration, not the input order.
        Map<V, T> vtMap = list.stream()
                .collect(Collectors.toMap(function,
                        Function.identity(),
                        (a, b) -> a));
        return new ArrayList<>(vtMap.values());
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return !isEmpty(map);
    }
}
