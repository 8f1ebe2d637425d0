/*
 * Finds the metric member of a fund plan system that has a given template metric type, with an
 * optional per-thread cache. Callers open the cache with set and must call remove when done.
 * Between those calls, lookups scan the system's metric dimension and are remembered by system id
 * and type. Without set, every call goes to MetricValueUtils and nothing is cached.
 */
package kd.tmc.fpm.business.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.utils.MetricValueUtils;

public class ControlMetricCalculateHelper {

    /**
     * 体系-度量值类型，复用，放入本地线程
     */
    private static ThreadLocal<Map<Long, Map<TemplateMetricType, MetricMember>>> systemMetricTypeThreadLocal = ThreadLocal.withInitial(() -> null);

    /**
     * 获取体系、度量值类型对应度量
     * @param system 体系
     * @param templateMetricType 度量值类型
     * @return 度量
     */
    public static MetricMember getMetricMember(FundPlanSystem system, TemplateMetricType templateMetricType) {
        // A null map means set was not called on this thread, so the cache is bypassed entirely.
        Map<Long, Map<TemplateMetricType, MetricMember>> systemMetricMap = systemMetricTypeThreadLocal.get();
        if (systemMetricMap == null) {
            return MetricValueUtils.getMetricMember(system, templateMetricType);
        }
        // One map per system id, created on first use and kept until remove.
        Map<TemplateMetricType, MetricMember> metricTypeMetricMemberMap = systemMetricMap.computeIfAbsent(system.getId(), k -> new HashMap<>(8));
        MetricMember metricMemberCache = metricTypeMetricMemberMap.get(templateMetricType);
        // A cached member is returned directly. What counts as empty is decided by EmptyUtil.
        if (EmptyUtil.isNoEmpty(metricMemberCache)) {
            return metricMemberCache;
        }

        // 初始化度量值缓存
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        // A system with no metric main dimension stops the operation with a business exception
        // that names the system.
        if (EmptyUtil.isEmpty(metricDim)) {
            throw new KDBizException(String.format(ResManager.loadKDString("体系“%1$s”，没有初始化度量值维度，请确认。", "ControlMetricCalculateHelper_0", "tmc-fpm-business", new Object[0]), system.getName()));
        }
        // Every member of the metric dimension is cast to MetricMember, so a member of another
        // class fails with ClassCastException. With several members of the same type, the order of
        // getAllDimMemberList decides which one is taken.
        Optional<MetricMember> first = metricDim.getAllDimMemberList().stream()
                .map(MetricMember.class::cast)
                .filter(metricMember1 -> metricMember1.getTemplateMetricType() == templateMetricType)
                .findFirst();
        if (!first.isPresent()) {
            throw new KDBizException(String.format(ResManager.loadKDString("体系“%1$s”，找不到度量值类型“%2$s”的度量，请确认。", "ControlMetricCalculateHelper_1", "tmc-fpm-business", new Object[0]), system.getName(), templateMetricType.getName()));
        }
        MetricMember metricMember = first.get();
        // Only successful lookups are cached. A missing type throws again on every call.
        metricTypeMetricMemberMap.put(templateMetricType, metricMember);

        return metricMember;
    }

    /**
     * Drops this thread's cache. On a reused thread, a later task would otherwise keep seeing
     * members cached by an earlier one.
     */
    public static void remove() {
        systemMetricTypeThreadLocal.remove();
    }

    /**
     * Starts an empty cache for this thread and replaces any existing one, discarding what it
     * held.
     */
    public static void set() {
        systemMetricTypeThreadLocal.set(new HashMap<>(8));
    }
}
