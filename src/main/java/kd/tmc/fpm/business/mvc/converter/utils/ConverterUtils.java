/*
 * Finds the converter registered for a target type and a source type and runs it. Extra arguments
 * go to the converter's constructor (the public one whose parameters accept them), so a converter
 * can write into a given DynamicObject or use given context.
 */
package kd.tmc.fpm.business.mvc.converter.utils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.dataproc.save.domain.ReportAdjustBillSaveDTO;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.domain.model.report.EntryReportData;
import kd.tmc.fpm.business.domain.model.report.ListPlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.sumplan.MainEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.mvc.converter.BatchSavePlanChangeRecordConverter;
import kd.tmc.fpm.business.mvc.converter.InoutCollectDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.MainEntryReportDataDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.PlanChangeRecordDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.PlanChangeReportDynamicCollectionConverter;
import kd.tmc.fpm.business.mvc.converter.ReportDataDynamicEntryConverter;
import kd.tmc.fpm.business.mvc.converter.SumPlanParamConfigDynamicConverter;
import kd.tmc.fpm.business.mvc.converter.control.Converter;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * Converts between registered type pairs by looking up a converter class and building a new
 * instance for each call, so a converter holding a target row or other context is never shared.
 * The static block fills the registry at class load with "target<-source" keys. convertWithArgs
 * resolves the converter by walking up the source's class chain, picks a public constructor that
 * accepts the extra arguments, and calls either a Converter, which takes a DynamicObject source,
 * or an IConverter.
 */
public class ConverterUtils {

    /**
     * "target<-source" to the converter class.
     */
    private static final Map<String, Class<?>> CONVERTERS = new HashMap<>();

    static {
        // Keys put the target first; registering the same pair again would replace the earlier
        // converter.
        register(DynamicObject.class, EntryReportData.class, ReportDataDynamicEntryConverter.class);
        register(DynamicObject.class, MainEntryReportData.class, MainEntryReportDataDynamicConverter.class);
        register(DynamicObject.class, InoutCollect.class, InoutCollectDynamicConverter.class);
        register(DynamicObject.class, ListPlanChangeReport.class, PlanChangeReportDynamicCollectionConverter.class);
        register(DynamicObject.class, PlanChangeRecord.class, PlanChangeRecordDynamicConverter.class);
        register(DynamicObject.class, SumPlanParamConfig.class, SumPlanParamConfigDynamicConverter.class);
        register(PlanChangeRecord.class, ReportAdjustBillSaveDTO.class, BatchSavePlanChangeRecordConverter.class);
    }

    private static void register(Class<?> target, Class<?> source, Class<?> converterClass) {
        CONVERTERS.put(key(target, source), converterClass);
    }

    private static String key(Class<?> target, Class<?> source) {
        return target.getName() + "<-" + source.getName();
    }

    /**
     * Without arguments, the converter needs a public no-argument constructor.
     * SumPlanParamConfigDynamicConverter has only (DynamicObject, Boolean), so it must go through
     * convertWithArgs, for example with (row, true).
     */
    public static <T> T convert(Class<T> targetClass, Object source) {
        return convertWithArgs(targetClass, source);
    }

    /**
     * Converts the source with a converter built from the given arguments.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> T convertWithArgs(Class<T> targetClass, Object source, Object... args) {
        // The source must be non-null, since its runtime class chooses the converter.
        Object converter = newConverter(targetClass, source.getClass(), args);
        // Converter is checked first, and its source is then cast to DynamicObject.
        if (converter instanceof Converter) {
            return (T) ((Converter) converter).convert((DynamicObject) source);
        }
        return (T) ((IConverter) converter).convert(source);
    }

    /**
     * Each element is converted independently, getting its own lookup and converter and no
     * constructor arguments.
     */
    public static <T> List<T> convertList(Class<T> targetClass, Collection<?> sources) {
        List<T> result = new ArrayList<>(sources.size());
        for (Object source : sources) {
            result.add(convert(targetClass, source));
        }
        return result;
    }

    private static Object newConverter(Class<?> targetClass, Class<?> sourceClass, Object[] args) {
        Class<?> converterClass = null;
        // Only superclasses are searched, not interfaces, and the nearest hit wins. A subclass of
        // EntryReportData therefore uses EntryReportData's converter unless the subclass has its
        // own registration.
        for (Class<?> c = sourceClass; c != null && converterClass == null; c = c.getSuperclass()) {
            converterClass = CONVERTERS.get(key(targetClass, c));
        }
        if (converterClass == null) {
            throw new IllegalArgumentException("no converter from " + sourceClass.getName() + " to " + targetClass.getName());
        }
        // getConstructors lists only public constructors, in no fixed order, so when several
        // accept the arguments the one chosen is not defined.
        for (Constructor<?> constructor : converterClass.getConstructors()) {
            if (accepts(constructor.getParameterTypes(), args)) {
                try {
                    return constructor.newInstance(args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create converter " + converterClass.getName(), e);
                }
            }
        }
        throw new IllegalArgumentException("no constructor of " + converterClass.getName() + " takes " + args.length + " arguments");
    }

    private static boolean accepts(Class<?>[] parameterTypes, Object[] args) {
        // The arity must match exactly, because varargs constructors are not expanded.
        if (parameterTypes.length != args.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            // Primitive parameters are compared as their wrappers, so a Boolean argument fits a
            // boolean parameter. A null argument passes any parameter.
            Class<?> type = parameterTypes[i].isPrimitive() ? wrap(parameterTypes[i]) : parameterTypes[i];
            if (args[i] != null && !type.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> primitive) {
        // Only boolean, int and long are wrapped. Any other primitive class stays as it is, and
        // its isInstance is false for every object, so such a parameter accepts only null.
        return primitive == boolean.class ? Boolean.class : primitive == int.class ? Integer.class
                : primitive == long.class ? Long.class : primitive;
    }
}
