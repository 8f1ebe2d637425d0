/*
 * Hands out the implementation of each service interface the code asks for. Each implementation is
 * named here by class name and created on first use; the same instance is then handed to every caller.
 */
package kd.tmc.fpm.business.servicefactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Two static maps back the factory. IMPL_NAMES is filled once by the static block during class
 * initialisation, before any call can read it. INSTANCES grows lazily. Every read and write
 * happens inside the synchronized getBizService, which keeps these plain HashMaps consistent
 * across threads.
 */
public class FpmServiceFactory {

    /**
     * Keys are interface names in the form Class.getName() returns; values are the implementation
     * class names that Class.forName loads.
     */
    private static final Map<String, String> IMPL_NAMES = new HashMap<>();

    /**
     * Cached per interface Class, so each entry in IMPL_NAMES yields at most one instance for the
     * life of the class loader.
     */
    private static final Map<Class<?>, Object> INSTANCES = new HashMap<>();

    static {
        // Every key and value below lives under this common package prefix.
        String b = "kd.tmc.fpm.business.";
        IMPL_NAMES.put(b + "mvc.repository.IReportRepository", b + "mvc.repository.impl.ReportRepository");
        IMPL_NAMES.put(b + "mvc.repository.IDimensionRepository", b + "mvc.repository.impl.DimensionRepository");
        IMPL_NAMES.put(b + "mvc.repository.ISumPlanRepository", b + "mvc.repository.impl.SumPlanRepository");
        IMPL_NAMES.put(b + "mvc.repository.ITemplateRepository", b + "mvc.repository.impl.TemplateRepository");
        IMPL_NAMES.put(b + "mvc.repository.IControlRepository", b + "mvc.repository.impl.ControlRepository");
        IMPL_NAMES.put(b + "mvc.repository.IControlRequestUpdateInfoRepository", b + "mvc.repository.impl.ControlRequestUpdateInfoRepository");
        IMPL_NAMES.put(b + "mvc.repository.IInoutCollectRepository", b + "mvc.repository.impl.InoutCollectRepository");
        IMPL_NAMES.put(b + "service.dimension.ICustomDimSeqService", b + "service.dimension.impl.CustomDimSeqServiceImpl");
        IMPL_NAMES.put(b + "service.sumreport.service.ISummaryConfigService", b + "service.sumreport.service.impl.SummaryConfigServiceImpl");
        IMPL_NAMES.put(b + "dataproc.query.IReportDataQueryService", b + "dataproc.query.ReportDataQueryService");
        IMPL_NAMES.put(b + "dataproc.query.IMatchRuleBizBillQueryService", b + "dataproc.query.MatchRuleBizBillQueryService");
        IMPL_NAMES.put(b + "dataproc.save.IDataSaveService", b + "dataproc.save.impl.DataSaveServiceImpl");
        IMPL_NAMES.put(b + "dataproc.save.ISyncShrekReportDataService", b + "dataproc.save.impl.SyncShrekReportDataSaveServiceImpl");
        IMPL_NAMES.put(b + "dataproc.save.IReportDataSaveService", b + "dataproc.save.ReportDataSaveService");
        IMPL_NAMES.put(b + "dataproc.save.IInOutCollectSaveService", b + "dataproc.save.impl.InOutCollectSaveServiceImpl");
        IMPL_NAMES.put(b + "domain.service.IReportService", b + "domain.service.impl.ReportService");
        IMPL_NAMES.put(b + "domain.service.ISumPlanService", b + "domain.service.impl.SumPlanService");
        IMPL_NAMES.put(b + "mvc.service.IReportBizService", b + "mvc.service.impl.ReportBizService");
        IMPL_NAMES.put(b + "mvc.service.IReportDataBizService", b + "mvc.service.impl.ReportDataBizServiceImpl");
        IMPL_NAMES.put(b + "mvc.service.SumPlanDataService", b + "mvc.service.impl.SumPlanDataServiceImpl");
        IMPL_NAMES.put(b + "mvc.service.IExecuteTimeService", b + "mvc.service.impl.ExecuteTimeServiceImpl");
    }

    /**
     * Returns the shared implementation of the given interface, or null when the code has none
     * (IDimensionCombinationQueryService).
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T> T getBizService(Class<T> serviceClass) {
        // The lookup goes by name, so an interface that is missing from IMPL_NAMES returns null
        // here and never reaches the reflection step.
        String implName = IMPL_NAMES.get(serviceClass.getName());
        if (implName == null) {
            return null;
        }
        // A failed create throws before the put. The interface stays uncached, and the next call
        // tries to build it again.
        Object service = INSTANCES.get(serviceClass);
        if (service == null) {
            service = create(implName);
            INSTANCES.put(serviceClass, service);
        }
        // The cast is unchecked. If the named class did not implement T, the ClassCastException
        // would surface at the caller's assignment, not here.
        return (T) service;
    }

    /**
     * The implementation needs a no-argument constructor that is accessible from here.
     */
    private static Object create(String implName) {
        try {
            return Class.forName(implName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Every reflective failure is rethrown unchecked with the class name; for example, a
            // missing class arrives as the cause ClassNotFoundException.
            throw new IllegalStateException("cannot create service " + implName, e);
        }
    }
}
