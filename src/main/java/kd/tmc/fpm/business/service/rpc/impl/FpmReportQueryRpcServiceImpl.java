/*
 * Answers two remote queries against a fund plan system that the dimension repository loads. The
 * first query resolves caller ids to dimension members: currency and organization by source id,
 * subjects by member id, and periods by report type and business date. It then passes the matching
 * dimensions and values to the report data query service and maps each returned row to a DTO that
 * carries the period's start and end dates. The second query finds the enabled period of a report
 * type that contains a business date and returns its start and end dates. Neither method keeps
 * state between calls.
 */
package kd.tmc.fpm.business.service.rpc.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.model.fpm.PeriodQueryDTO;
import kd.tmc.fbp.common.model.fpm.PeriodQueryResultDTO;
import kd.tmc.fbp.common.model.fpm.ReportQueryParamDTO;
import kd.tmc.fbp.common.model.fpm.ReportQueryResultDTO;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.service.rpc.IFpmReportQueryRpcService;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * 报表数据及期间查询服务实现
 */
public class FpmReportQueryRpcServiceImpl implements IFpmReportQueryRpcService {

    private static final Log LOGGER = LogFactory.getLog(FpmReportQueryRpcServiceImpl.class);

    /**
     * Each instance builds its own query service and repository. Both methods read the whole
     * system tree through dimensionRepository, and only the report data query uses
     * reportDataQueryService.
     */
    private ReportDataQueryService reportDataQueryService = new ReportDataQueryService();
    private IDimensionRepository dimensionRepository = new DimensionRepository();

    /**
     * 根据条件查询报表数据
     */
    @Override
    public List<ReportQueryResultDTO> queryReportDataByParam(ReportQueryParamDTO queryParamDTO) {
        FpmAssertUtil.isNotNull(queryParamDTO, "param is null");
        FpmAssertUtil.isNotNull(queryParamDTO.getSystemId(), "system id is null");
        FpmAssertUtil.isNotNull(queryParamDTO.getOrgId(), "org id is null");
        FpmAssertUtil.isNotNull(queryParamDTO.getCurrencyId(), "currency id is null");
        FpmAssertUtil.isNotNull(queryParamDTO.getReportTypeId(), "report type id id is null");

        // These are parallel lists: the values at index i of dimMemberIds belong to the dimension
        // at index i of dimensions. Both are filled in the fixed order period, organization,
        // currency, subject, so the capacity of 6 is never reached.
        List<Dimension> dimensions = new ArrayList<>(6);
        List<List<Object>> dimMemberIds = new ArrayList<>(6);
        //预算体系
        FundPlanSystem system = dimensionRepository.loadSystem(queryParamDTO.getSystemId());
        // Every failed lookup from here on returns an empty list instead of throwing, so the log
        // line is the only record of which step found nothing.
        if (EmptyUtil.isEmpty(system)) {
            LOGGER.info("FpmReportQueryRpcService.queryReportDataByParam system empty");
            return new ArrayList<>(0);
        }
        // 获取维度
        Map<Long, Dimension> dimensionMap = system.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));
        // 所有维度成员
        List<DimMember> allMemberList = system.getDimList().stream().map(Dimension::getAllDimMemberList).
                flatMap(Collection::stream).collect(Collectors.toList());
        //币种
        Long currencyId = queryParamDTO.getCurrencyId();
        // The source id is matched against the members of every dimension, not only a currency
        // dimension. The first hit in dimension order wins.
        DimMember currencyMember = allMemberList.stream().filter(i -> Objects.equals(i.getSourceId(), currencyId)).findFirst().orElse(null);
        if (Objects.isNull(currencyMember)) {
            LOGGER.info("FpmReportQueryRpcService.queryReportDataByParam currency member empty");
            return new ArrayList<>(0);
        }
        //业务单元
        Long orgId = queryParamDTO.getOrgId();
        // The organization is matched the same way as the currency: by source id across all
        // dimensions, taking the first hit.
        DimMember orgMember = allMemberList.stream().filter(i -> Objects.equals(i.getSourceId(), orgId)).findFirst().orElse(null);
        if (Objects.isNull(orgMember)) {
            LOGGER.info("FpmReportQueryRpcService.queryReportDataByParam org member empty");
            return new ArrayList<>(0);
        }

        //收集预算科目
        List<Long> subjectMemberId = queryParamDTO.getSubjectMemberId();
        // Subjects are matched by member id, unlike currency and organization. A null or empty
        // subject list gives an empty set, so nothing matches and the method returns an empty list
        // just below.
        Set<Long> subjectIdSet = CollectionUtils.isEmpty(subjectMemberId) ? new HashSet<>(1) : new HashSet<>(subjectMemberId);
        List<DimMember> subjectMember = allMemberList.stream().filter(i -> subjectIdSet.contains(i.getId())).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(subjectMember)) {
            LOGGER.info("FpmReportQueryRpcService.queryReportDataByParam subject member empty");
            return new ArrayList<>(0);
        }

        //收集期间
        Long reportTypeId = queryParamDTO.getReportTypeId();
        // Only PeriodMember instances whose period type id equals the report type id are kept.
        List<PeriodMember> periodMemberList = allMemberList.stream()
                .filter(i -> i instanceof PeriodMember)
                .map(PeriodMember.class::cast)
                .filter(i -> Objects.equals(i.getPeriodTypeId(), reportTypeId))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(periodMemberList)) {
            LOGGER.info("FpmReportQueryRpcService.queryReportDataByParam 当前编报类型下不存在期间，reportTypeId:{}", reportTypeId);
            return new ArrayList<>(0);
        }

        //根据业务日期过滤期间
        Date bizDate = queryParamDTO.getBizDate();
        // Both ends are inclusive. A period from the 1st to the 31st matches a business date on
        // the 1st, the 15th or the 31st. Disabled periods are dropped.
        List<PeriodMember> periodRange = periodMemberList
                .stream()
                .filter(o -> o.getStartDate().compareTo(bizDate) <= 0
                        && o.getEndDate().compareTo(bizDate) >= 0
                        && o.isEnable())
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(periodRange)) {
            LOGGER.info("FpmReportQueryRpcService.queryReportDataByParam 当前业务日期下未匹配到期间，bizDate:{}", bizDate);
            return new ArrayList<>(0);
        }

        //构建维度及维度值
        //期间
        dimensions.add(dimensionMap.get(periodRange.get(0).getDimensionId()));
        List<Long> periodIds = periodRange.stream().map(DimMember::getId).collect(Collectors.toList());
        // The raw ArrayList copy lets the List<Long> be stored in the List<List<Object>> value
        // list.
        dimMemberIds.add(new ArrayList(periodIds));
        //业务单元
        dimensions.add(dimensionMap.get(orgMember.getDimensionId()));
        List<Object> orgIds = new ArrayList<>();
        orgIds.add(orgMember.getId());
        dimMemberIds.add(orgIds);
        //币种
        dimensions.add(dimensionMap.get(currencyMember.getDimensionId()));
        List<Object> currencyIds = new ArrayList<>();
        currencyIds.add(currencyMember.getId());
        dimMemberIds.add(currencyIds);
        //预算科目
        dimensions.add(dimensionMap.get(subjectMember.get(0).getDimensionId()));
        List<Long> subjectIds = subjectMember.stream().map(DimMember::getId).collect(Collectors.toList());
        dimMemberIds.add(new ArrayList(subjectIds));

        // periodDimId is used to locate each result row's period value. periodRangeMap then turns
        // that value back into a member for its dates, keeping the first member on duplicate ids.
        Long periodDimId = periodRange.get(0).getDimensionId();
        Map<Long, PeriodMember> periodRangeMap = periodRange.stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));

        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setDimIdList(dimensions);
        queryObject.setDimValList(dimMemberIds);
        queryObject.setMainTable(true);
        queryObject.setEffectFlag(true);
        queryObject.setNeedDimIfValueIsNotEmpty(true);
        // The period ids already in the period dimension's value list are also passed here as the
        // report period ids.
        queryObject.setReportPeriodIds(periodIds);

        List<ReportDataQueryResult> reportDataQueryResults = reportDataQueryService.queryReportData(queryObject);
        // A null or empty result from the query service yields an empty list.
        if (CollectionUtils.isEmpty(reportDataQueryResults)) {
            return new ArrayList<>(0);
        }
        List<ReportQueryResultDTO> result = new ArrayList<>(reportDataQueryResults.size());
        for (ReportDataQueryResult queryResult : reportDataQueryResults) {
            ReportQueryResultDTO queryResultDTO = new ReportQueryResultDTO();
            queryResultDTO.setId(queryResult.getId());
            queryResultDTO.setReportId(queryResult.getReportId());
            queryResultDTO.setDimIdList(queryResult.getDimIdList());
            queryResultDTO.setDimValList(queryResult.getDimValList());

            //设置期间
            int periodDimIndex = queryResult.getDimIdList().indexOf(periodDimId);
            if (periodDimIndex < 0) {
                continue;
            }
            Object periodId = queryResult.getDimValList().get(periodDimIndex);
            if (!EmptyUtil.isEmpty(periodId)) {
                // The cast expects the period value to be a Long. A period id that is missing from
                // the matched range leaves both dates unset on the DTO.
                PeriodMember periodMember = periodRangeMap.get((Long) periodId);
                if (!EmptyUtil.isEmpty(periodMember)) {
                    queryResultDTO.setPeriodStartDate(periodMember.getStartDate());
                    queryResultDTO.setPeriodEndDate(periodMember.getEndDate());
                }
            }
            //具体字段
            queryResultDTO.setPlanAmt(queryResult.getPlanAmt());
            queryResultDTO.setActAmt(queryResult.getActAmt());
            queryResultDTO.setLockAmt(queryResult.getLockAmt());
            //金额单位
            String amountUnit = queryResult.getAmountUnit() != null ? queryResult.getAmountUnit().getNumber() : "";
            queryResultDTO.setAmountUnit(amountUnit);

            result.add(queryResultDTO);
        }
        return result;
    }

    /**
     * 根据业务日期查询所在期间的起止日期
     */
    @Override
    public PeriodQueryResultDTO queryPeriodInfoByParam(PeriodQueryDTO queryDTO) {
        // Unlike the report query, this method asserts that the business date is present as well.
        FpmAssertUtil.isNotNull(queryDTO, "param is null");
        FpmAssertUtil.isNotNull(queryDTO.getSystemId(), "system id is null");
        FpmAssertUtil.isNotNull(queryDTO.getReportTypeId(), "report type id is null");
        FpmAssertUtil.isNotNull(queryDTO.getBizDate(), "bizdate is null");
        // On every early return this DTO goes back with no dates set, so a caller sees "no period
        // found" as unset start and end dates.
        PeriodQueryResultDTO resultDTO = new PeriodQueryResultDTO();
        //预算体系
        FundPlanSystem system = dimensionRepository.loadSystem(queryDTO.getSystemId());
        if (EmptyUtil.isEmpty(system)) {
            LOGGER.info("FpmReportQueryRpcService.queryPeriodInfoByParam system empty");
            return resultDTO;
        }
        Long reportTypeId = queryDTO.getReportTypeId();
        // A disabled system is treated the same as a missing one.
        if (!system.isEnable()) {
            LOGGER.info("FpmReportQueryRpcService.queryPeriodInfoByParam 当前体系已被禁用，systemId:{}", queryDTO.getSystemId());
            return resultDTO;
        }
        //根据编报类型id获取期间类型
        ReportPeriodType periodType = system.getPeriodTypeByPeriodTypeId(reportTypeId);
        if (EmptyUtil.isEmpty(periodType)) {
            LOGGER.info("FpmReportQueryRpcService.queryPeriodInfoByParam 当前体系下编报类型为空，systemId:{} ， reportTypeId：{}", queryDTO.getSystemId(), reportTypeId);
            return resultDTO;
        }
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // These are the members of the system's main period dimension, and each one is searched
        // for matching children.
        List<PeriodMember> periodMemberList = periodDim.getMemberList(PeriodMember.class);
        if (EmptyUtil.isEmpty(periodMemberList)) {
            LOGGER.info("FpmReportQueryRpcService.queryPeriodInfoByParam 当前体系期间成员为空，systemId:{}", queryDTO.getSystemId());
            return resultDTO;
        }
        List<PeriodMember> reportPeriodMemList = new ArrayList<>();
        // Children are gathered from every period member, with no de-duplication, so the same
        // child can appear more than once.
        for (PeriodMember periodMember : periodMemberList) {
            reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType.getPeriodType(), reportTypeId));
            // 月周类型同时收集年周期间
            if (PeriodType.MONTH_WEEK == periodType.getPeriodType()) {
                reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, reportTypeId));
            }
        }
        if (EmptyUtil.isEmpty(reportPeriodMemList)) {
            LOGGER.info("FpmReportQueryRpcService.queryPeriodInfoByParam 当前编报类型下不存在期间，systemId:{}，reportTypeId:{}", queryDTO.getSystemId(), reportTypeId);
            return resultDTO;
        }

        //根据业务日期过滤期间
        Date bizDate = queryDTO.getBizDate();
        // Members without a start date are skipped before any comparison. The date range is
        // inclusive on both ends, and disabled members are excluded.
        List<PeriodMember> periodRange = reportPeriodMemList
                .stream()
                .filter(o -> EmptyUtil.isNoEmpty(o.getStartDate())
                        && o.getStartDate().compareTo(bizDate) <= 0
                        && o.getEndDate().compareTo(bizDate) >= 0
                        && o.isEnable())
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(periodRange)) {
            LOGGER.info("FpmReportQueryRpcService.queryPeriodInfoByParam 当前业务日期下未匹配到期间，bizDate:{}， systemId{}", bizDate, queryDTO.getSystemId());
            return resultDTO;
        }
        // When several periods contain the date, the first one in collection order is returned.
        // For a month-week type, a member's month-week child comes before its year-week child
        // covering the same day.
        PeriodMember periodMember = periodRange.get(0);
        resultDTO.setStartDate(periodMember.getStartDate());
        resultDTO.setEndDate(periodMember.getEndDate());
        return resultDTO;
    }

}
