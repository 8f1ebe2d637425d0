/*
 * Holds one fund-plan report: its header attributes, its template and period settings, and its
 * ReportData rows. It also keeps three lazily built caches: a DimensionIndexTree over the rows, a
 * QueryIndexInfo row index and a formula manager. Each cache is built on first request and reused
 * until it is cleared or rebuilt, so after rows change the matching cache must be rebuilt.
 * getFormulaManager pairs every template dimension-member combination with account settings and
 * turns them into formulas between tree nodes. periodAgg rolls detail-period rows up into
 * parent-period rows and mounts any new rows on the tree. The remaining helpers decide which
 * period members count as current, detail or roll periods.
 */
package kd.tmc.fpm.business.domain.model.report;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportPlanChangeStatus;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.formula.ReportTreeNodeFormulaManager;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperationValUp;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.utils.DimensionIndexTreeHelper;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.utils.CollectionBuildUtil;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * description: 报表对象
 */
public class Report implements ReportDataSource {

    private static final long serialVersionUID = 1L;

    /**
     * Returns the cached tree as it stands, which is null until a getIndexTree overload,
     * buildIndexTree or rebuildTree has run; this getter never builds anything.
     */
    public DimensionIndexTree getIndexTree() {
        return indexTree;
    }

    /**
     * Builds the tree without summary references. If a tree is already cached, nothing changes, so
     * this call cannot replace a tree built earlier with other options.
     */
    public void buildIndexTree(FundPlanSystem system) {
        // 只做初始化
        getIndexTree(system);
    }

    @Override
    public DimensionIndexTree getIndexTree(FundPlanSystem system) {
        // Default overload: asks for a tree without summary references.
        return getIndexTree(system, Boolean.FALSE.booleanValue());
    }

    @Override
    public DimensionIndexTree getIndexTree(FundPlanSystem system, Long summaryDimId) {
        // summaryDimId is not read. This overload always asks for summary references, which is how
        // periodAgg gets a tree with reference links when it passes the period dimension id.
        return getIndexTree(system, Boolean.TRUE.booleanValue());
    }

    /**
     * Lazy build. The flag only takes effect when no tree is cached yet; a cached tree is returned
     * as is whatever flag it was built with, so changing options needs rebuildTree or
     * clearIndexTree first.
     */
    @Override
    public DimensionIndexTree getIndexTree(FundPlanSystem system, boolean buildSummaryReference) {
        if (indexTree == null) {
            indexTree = DimensionIndexTreeHelper.buildIndexTree(this, system, buildSummaryReference);
        }
        return indexTree;
    }

    /**
     * Same lazy rule as the overload above: filterPageMember shapes the tree only on the first
     * build and is ignored once a tree is cached.
     */
    @Override
    public DimensionIndexTree getIndexTree(FundPlanSystem system, boolean buildSummaryReference, List<MemberInfo> filterPageMember) {
        if (indexTree == null) {
            indexTree = DimensionIndexTreeHelper.buildIndexTree(this, system, buildSummaryReference, filterPageMember);
        }
        return indexTree;
    }

    /**
     * Only drops the cache. The next getIndexTree call builds a fresh tree from whatever
     * reportDataList holds at that moment.
     */
    public void clearIndexTree() {
        this.indexTree = null;
    }

    public void clearTreeNodeData(ReportData reportData) {
        clearTreeNodeData(Collections.singletonList(reportData));
    }

    /**
     * Requires a built tree and fails through FpmAssertUtil otherwise. Each row is turned into its
     * dimension key through the template, and the keys go into a set, so rows that share a key
     * clear that node only once.
     */
    public void clearTreeNodeData(List<ReportData> reportDataList) {
        FpmAssertUtil.isNotNull(indexTree, "indexTree is not initialized");
        indexTree.clearTreeNodeData(reportDataList.stream().map(rd -> DimensionInfoHelper.getDimensionInfoBean(rd, getTemplate())).collect(Collectors.toSet()));
    }


    /**
     * Note the differing default: rebuildTree asks for summary references, while
     * getIndexTree(system) does not.
     */
    public DimensionIndexTree rebuildTree(FundPlanSystem system) {
        return rebuildTree(system, Boolean.TRUE.booleanValue());
    }

    /**
     * Clearing first is what forces the build; getIndexTree alone would return the old cached tree
     * unchanged.
     */
    public DimensionIndexTree rebuildTree(FundPlanSystem system, boolean buildSummaryReference) {
        clearIndexTree();
        return getIndexTree(system, buildSummaryReference);
    }

    /**
     * Attaches rows to the currently cached tree only; it does not add them to reportDataList, so
     * callers that want both must also add them to the list.
     */
    public void mountReportData(List<ReportData> mountReportDataList) {
        ReportHelper.mountReportData(indexTree, mountReportDataList);
    }

    //报表数据行
    protected List<ReportData> reportDataList = new ArrayList<>(16);
    private Long id;//报表主键
    private Long systemId;//资金计划体系id
    private String name;//报表名称
    private String number;//报表编码
    private Date startDate;//开始日期
    private Date closeDate;//截止日期
    private Long exchangeRateTableId;
    private Date exchangeRateDate;//汇率日期
    /**
     * Currency id to rate. addExchangeRate keeps the first rate stored for a currency, and
     * getExchangeRate falls back to one for a currency that is absent.
     */
    private Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(16);//汇率
    private Boolean initFlag;
    private ReportProcessStatus processStatus;//流程状态
    private ReportStatus reportStatus;//报表状态
    private Long attachId;//附件ID
    private ReportPlanType reportPlanType;//报表计划类型
    private Long sumParamConfigSnapshotId;//汇总参数配置快照id
    private Long parentTemplateId;//所属事项模板
    private List<OrgMember> companyMemberList;//组织
    /**
     * Position 0 is the current report period (see getCurrentReportPeriod); any later entries are
     * treated as roll periods by getTplDimAndValInfo and getCurrentAllPeriodMembers.
     */
    private List<PeriodMember> periodMemberList;//被选中的期间
    //模板
    protected ReportTemplate template;
    //报表期间类型
    protected ReportPeriodType reportPeriodType;
    protected ReportPeriodType referencePeriodType;
    /**
     * Not part of periodMemberList; it is added to the period id set only when
     * getAllPeriodMemberIds is called with needReference set.
     */
    private PeriodMember referencePeriodMember;
    //报表变更状态
    private ReportPlanChangeStatus changeStatus;
    private Long auditErId;//所属审核专员ID
    private Long informantErId;//所属告知专员ID
    private String informanStr;//所属部门告知专员字符串形式
    /**
     * Transient, so it is null after deserialization and is rebuilt lazily by the getIndexTree
     * overloads.
     */
    protected transient DimensionIndexTree indexTree;//索引树
    private boolean zeroReport;
    /**
     * Transient row index built by getQueryIndexInfo; it does not follow later changes to
     * reportDataList unless it is rebuilt.
     */
    protected transient QueryIndexInfo<Object, ReportData> queryIndexInfo;//数据行索引
    /**
     * Formula cache filled by getFormulaManager(system, rebuild); it is not cleared together with
     * the index tree.
     */
    private ReportTreeNodeFormulaManager reportTreeNodeFormulaManager;


    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }




    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    @Override
    public ReportTemplate getTemplate() {
        return template;
    }

    public void setTemplate(ReportTemplate template) {
        this.template = template;
    }


    public Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }


    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    public Map<Object, BigDecimal> getExchangeRateMap() {
        return exchangeRateMap;
    }

    public void setExchangeRateMap(Map<Object, BigDecimal> exchangeRateMap) {
        this.exchangeRateMap = exchangeRateMap;
    }

    /**
     * Returns the live list, not a copy. periodAgg adds rows to and removes rows from this same
     * list.
     */
    @Override
    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    /**
     * Replaces the list reference only; the cached index tree and query index still describe the
     * old rows until they are rebuilt.
     */
    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }


    @Override
    public ReportPeriodType getReportPeriodType() {
        return reportPeriodType;
    }

    public void setReportPeriodType(ReportPeriodType reportPeriodType) {
        this.reportPeriodType = reportPeriodType;
    }

    public List<OrgMember> getCompanyMemberList() {
        return companyMemberList;
    }

    public void setCompanyMemberList(List<OrgMember> companyMemberList) {
        this.companyMemberList = companyMemberList;
    }

    @Override
    public List<PeriodMember> getPeriodMemberList() {
        return periodMemberList;
    }

    public void setPeriodMemberList(List<PeriodMember> periodMemberList) {
        this.periodMemberList = periodMemberList;
    }

    public Boolean getInitFlag() {
        return initFlag;
    }

    public void setInitFlag(Boolean initFlag) {
        this.initFlag = initFlag;
    }

    public Long getParentTemplateId() {
        return parentTemplateId;
    }

    public void setParentTemplateId(Long parentTemplateId) {
        this.parentTemplateId = parentTemplateId;
    }

    public ReportProcessStatus getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(ReportProcessStatus processStatus) {
        this.processStatus = processStatus;
    }

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    public Long getAttachId() {
        return attachId;
    }

    public void setAttachId(Long attachId) {
        this.attachId = attachId;
    }

    public Long getAuditErId() {
        return auditErId;
    }

    public void setAuditErId(Long auditErId) {
        this.auditErId = auditErId;
    }

    public Long getInformantErId() {
        return informantErId;
    }

    public void setInformantErId(Long informantErId) {
        this.informantErId = informantErId;
    }

    public ReportPlanChangeStatus getChangeStatus() {
        return changeStatus;
    }

    public void setChangeStatus(ReportPlanChangeStatus changeStatus) {
        this.changeStatus = changeStatus;
    }

    public String getInformanStr() {
        return informanStr;
    }

    public void setInformanStr(String informanStr) {
        this.informanStr = informanStr;
    }

    public ReportPeriodType getReferencePeriodType() {
        return referencePeriodType;
    }

    public void setReferencePeriodType(ReportPeriodType referencePeriodType) {
        this.referencePeriodType = referencePeriodType;
    }

    public PeriodMember getReferencePeriodMember() {
        return referencePeriodMember;
    }

    public void setReferencePeriodMember(PeriodMember referencePeriodMember) {
        this.referencePeriodMember = referencePeriodMember;
    }

    public ReportPlanType getReportPlanType() {
        return reportPlanType;
    }

    public void setReportPlanType(ReportPlanType reportPlanType) {
        this.reportPlanType = reportPlanType;
    }

    public Long getSumParamConfigSnapshotId() {
        return sumParamConfigSnapshotId;
    }

    public void setSumParamConfigSnapshotId(Long sumParamConfigSnapshotId) {
        this.sumParamConfigSnapshotId = sumParamConfigSnapshotId;
    }

    /**
     * 拷贝单据数据，到一个全新的内存对象中，避免对其他方法处理的数据产生变更和调用冲突
     *
     * @return Report 拷贝版本的对象（指向新内存地址的状态值相同的数据）
     */
    public Report copyReport() {
        // Shallow copy. The instanceof check keeps a SumPlanReport a SumPlanReport, and every
        // setter stores the same reference, so template, member lists, exchange-rate map and sum
        // records stay shared with this report. The copy starts with its own empty row list and no
        // caches. auditErId, changeStatus and parentTemplateId are not carried over.
        boolean isSumPlanReport = this instanceof SumPlanReport;
        Report report = isSumPlanReport ? new SumPlanReport() : new Report();
        //simple properties
        report.setId(this.id);
        report.setName(this.name);
        report.setNumber(this.number);
        report.setSystemId(this.systemId);
        report.setTemplate(this.template);
        report.setExchangeRateTableId(this.exchangeRateTableId);
        report.setExchangeRateDate(this.exchangeRateDate);
        report.setAttachId(this.attachId);
        report.setInformantErId(this.informantErId);
        report.setInformanStr(this.informanStr);
        report.setReportPlanType(this.reportPlanType);
        report.setZeroReport(this.zeroReport);
        // Only SumPlanReport has the sum-record list, so it is copied only when the runtime type
        // matches.
        if (isSumPlanReport) {
            ((SumPlanReport) report).setSunReportSumRecordList(((SumPlanReport) this).getSunReportSumRecordList());
        }
        //more properties
        report.setReportPeriodType(this.reportPeriodType);
        report.setStartDate(this.startDate);
        report.setCloseDate(this.closeDate);
        report.setInitFlag(this.initFlag);
        report.setReportStatus(this.reportStatus);
        report.setProcessStatus(this.processStatus);
        report.setSumParamConfigSnapshotId(this.sumParamConfigSnapshotId);
        //big properties
        report.setCompanyMemberList(this.companyMemberList);
        // These member lists and the rate map are passed by reference: a change made through
        // either report is seen by both.
        report.setPeriodMemberList(this.periodMemberList);
        report.setReferencePeriodMember(this.referencePeriodMember);
        report.setReferencePeriodType(this.referencePeriodType);
        report.setExchangeRateMap(this.exchangeRateMap);
        return report;
    }

    /**
     * 拷贝单据数据的具体值数据，对其他方法的修改不受影响，避免对其他方法处理的数据产生变更和调用冲突
     * @return Report
     */
    public Report copyReportData() {
        // Same header copy as copyReport, plus a new row list, so adding or removing rows in the
        // copy leaves this report's list untouched.
        boolean isSumPlanReport = this instanceof SumPlanReport;
        Report report = isSumPlanReport ? new SumPlanReport() : new Report();
        //simple properties
        report.setId(this.id);
        report.setName(this.name);
        report.setNumber(this.number);
        report.setSystemId(this.systemId);
        report.setTemplate(this.template);
        report.setExchangeRateTableId(this.exchangeRateTableId);
        report.setExchangeRateDate(this.exchangeRateDate);
        report.setAttachId(this.attachId);
        report.setInformantErId(this.informantErId);
        report.setInformanStr(this.informanStr);
        report.setReportPlanType(this.reportPlanType);
        report.setZeroReport(this.zeroReport);
        if (isSumPlanReport) {
            ((SumPlanReport) report).setSunReportSumRecordList(((SumPlanReport) this).getSunReportSumRecordList());
        }
        //more properties
        report.setReportPeriodType(this.reportPeriodType);
        report.setStartDate(this.startDate);
        report.setCloseDate(this.closeDate);
        report.setInitFlag(this.initFlag);
        report.setReportStatus(this.reportStatus);
        report.setProcessStatus(this.processStatus);
        report.setSumParamConfigSnapshotId(this.sumParamConfigSnapshotId);
        //big properties
        report.setCompanyMemberList(this.companyMemberList);
        report.setPeriodMemberList(this.periodMemberList);
        report.setReferencePeriodMember(this.referencePeriodMember);
        report.setReferencePeriodType(this.referencePeriodType);
        report.setExchangeRateMap(this.exchangeRateMap);
        //big properties data
        if(EmptyUtil.isNoEmpty(this.reportDataList)){
            // Each row goes through the ReportData copy constructor, and its id is set explicitly
            // afterwards so the copy keeps pointing at the same stored row. An empty or null
            // source list leaves the copy with its own empty list.
            List<ReportData> reportDataCopyList = new ArrayList<>(this.reportDataList.size());
            this.reportDataList.forEach(item->{
                ReportData copy = new ReportData(item);
                copy.setId(item.getId());
                reportDataCopyList.add(copy);
            });
            report.setReportDataList(reportDataCopyList);
        }
        return report;
    }

    public ReportTreeNodeFormulaManager getFormulaManager(FundPlanSystem system) {
        return getFormulaManager(system, false);
    }

    /**
     * Passing rebuild=true recomputes the formulas against the tree as it is now; the tree itself
     * is not rebuilt here.
     */
    public ReportTreeNodeFormulaManager getFormulaManager(FundPlanSystem system, boolean rebuild) {
        // 已经计算过且不需要重新计算, 直接返回
        if (!rebuild && Objects.nonNull(reportTreeNodeFormulaManager)) {
            return reportTreeNodeFormulaManager;
        }
        // Builds the tree without summary references if none is cached yet; a tree already cached
        // is reused.
        DimensionIndexTree indexTree = getIndexTree(system);
        this.reportTreeNodeFormulaManager = getFormulaManager(system, indexTree);
        return this.reportTreeNodeFormulaManager;
    }

    /**
     * Returns null when there is nothing to compute: detail templates and templates without a
     * subject dimension. In every other case the formula list is built from the cartesian product
     * of the template's non-subject member scopes, with the subject account always appended as the
     * last key position.
     */
    public ReportTreeNodeFormulaManager getFormulaManager(FundPlanSystem system, DimensionIndexTree indexTree) {
        // 表样明细表不处理公式
        if (template.getTemplateType() == TemplateType.DETAIL) {
            return null;
        }
        // 找出体系内的周期维度 (按主维度)
        system.getMainDimensionByDimType(DimensionType.PERIOD);
        // 过滤掉科目
        List<TemplateDim> allTemplateDimOutSubject = template.getAllTemplateDim().stream().filter(item -> item.getDimType() != DimensionType.SUBJECTS).collect(Collectors.toList());
        // The subject dimension is kept apart so the account member can be put in the last key
        // position and later swapped for each operand account.
        Optional<TemplateDim> subjectOptional = template.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst();
        if (!subjectOptional.isPresent()) {
            return null;
        }
        TemplateDim subjectTplDim = subjectOptional.get();
        // One scope list per non-subject dimension, in template order. The period scope is
        // replaced by the detail periods plus the report periods themselves, so formulas are
        // produced for both detail and parent cells.
        List<List<Long>> tplDimScopeListS = allTemplateDimOutSubject.stream().map(item -> {
            if (item.getDimType() == DimensionType.PERIOD) {
                // 取明细月
                return getDetailPeriodMemberScope();
            }
            return item.getMemberScope();
        }).collect(Collectors.toList());
        // Guava's cartesianProduct gives one list per combination, in dimension order. For
        // example, an org scope [o1,o2] and a period scope [p1,p2] give [o1,p1], [o1,p2], [o2,p1]
        // and [o2,p2], each a key prefix missing only the account.
        List<List<Long>> descartes = Lists.cartesianProduct(tplDimScopeListS);
        List<Long> dimIdList = allTemplateDimOutSubject.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
        // dimIdList now lines up with prefix plus account: the non-subject dimension ids in order,
        // then the subject dimension id last.
        dimIdList.add(subjectTplDim.getDimensionId());
        List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
        // Only summary and formula accounts get computed formulas here; manual-input accounts are
        // handled by findBeginOfTermFormula.
        List<TemplateAccountSetting> targetAcctSettings = accountSettings.stream().filter(Objects::nonNull).
                filter(item -> ReportInputType.SUMMARY == item.getInputType() || ReportInputType.FORMULA == item.getInputType())
                .collect(Collectors.toList());
        List<Formula> formulaList = new ArrayList<>(16);
        for (TemplateAccountSetting targetAcctSetting : targetAcctSettings) {
            // A setting that yields no formula info is skipped entirely.
            Formula formulaInfo = targetAcctSetting.buildFormulaInfo();
            // 汇总类型, 类型为空且无默认公式(常用公式)
            if (formulaInfo == null) {
                continue;
            }
            Deque<IFormulaOperator> operator = formulaInfo.getOperator();
            // For each combination, the node of the setting's own account is the left side.
            // Combinations with no node on the tree produce no formula.
            for (List<Long> dimMemberS : descartes) {
                List<Object> targetMemberS = new ArrayList<>(dimMemberS);
                targetMemberS.add(targetAcctSetting.getAccountMemId());

                // A fresh operator deque per combination, because each formula refers to the tree
                // nodes of its own combination.
                Deque<IFormulaOperator> finalOperator = new LinkedList<>();
                TreeNode leftTreeNode = indexTree.find(new DimensionInfoBean(dimIdList, targetMemberS));
                if (Objects.isNull(leftTreeNode)) {
                    continue;
                }
                Formula finalFormula = new Formula();
                // The formula is added to the list before its operators are filled; it is the same
                // object that gets filled below.
                formulaList.add(finalFormula);
                FormulaOperationValUp<TreeNode> leftVal = new FormulaOperationValUp<>();
                leftVal.setName(leftTreeNode);
                finalFormula.setLeftValUp(leftVal);
                for (IFormulaOperator currOperator : operator) {
                    // Operand names hold account member ids and are parsed with Long.valueOf. The
                    // last key position, the account, is replaced with the operand account so the
                    // same combination is looked up for the child account.
                    if (currOperator instanceof FormulaOperationVal) {
                        FormulaOperationVal operationVal = (FormulaOperationVal) currOperator;
                        Long childAcctMemId = Long.valueOf(operationVal.getName());
                        // 移除本级科目,塞入子科目, 然后在查找对应的节点
                        targetMemberS.remove(targetMemberS.size() - 1);
                        targetMemberS.add(childAcctMemId);
                        // An operand whose node is absent on the tree adds no entry to the deque;
                        // operators such as plus or minus are copied as they are.
                        TreeNode childrenTreeNode = indexTree.find(new DimensionInfoBean(dimIdList, targetMemberS));
                        if (Objects.isNull(childrenTreeNode)) {
                            continue;
                        }
                        FormulaOperationValUp<TreeNode> val = new FormulaOperationValUp<>();
                        val.setName(childrenTreeNode);
                        finalOperator.add(val);
                    } else {
                        finalOperator.add(currOperator);
                    }
                    // The same deque object is set on every pass, so after the loop the formula
                    // holds every operand and operator collected.
                    finalFormula.setOperator(finalOperator);
                }
            }
        }
        // 期初引用
        allTemplateDimOutSubject.add(subjectTplDim);
        // Before this call the subject dimension is appended to the non-subject list, so the
        // dimension list matches prefix-plus-account keys. Beginning-of-term formulas are then
        // added to the same formula list.
        findBeginOfTermFormula(allTemplateDimOutSubject, formulaList, descartes, accountSettings, system, indexTree);
        return new ReportTreeNodeFormulaManager(formulaList);
    }


    /**
     * Builds formulas that take a manual-input account's value in a period from the linked
     * account's value in the period before. For example, with periods Jan, Feb and Mar and account
     * X linked to Y, it adds X@Feb = Y@Jan and X@Mar = Y@Feb, and nothing for Jan.
     */
    private void findBeginOfTermFormula(List<TemplateDim> dimList
            , List<Formula> formulaList
            , List<List<Long>> descartes
            , List<TemplateAccountSetting> accountSettings
            , FundPlanSystem system
            , DimensionIndexTree indexTree) {
        // Every subject member is cast to AccountMember, so the subject dimension may hold only
        // account members.
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<DimMember> memberList = subjectDim.getAllDimMemberList();
        // Keys are the associated account ids and values are the ids of the accounts that have a
        // period direction. When two accounts point at the same associate, the merge function
        // keeps the first.
        Map<Long, Long> beginEndPeriodMap = memberList.stream().map(AccountMember.class::cast)
                .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()) && Objects.nonNull(accountMember.getAssociateAccount()))
                .collect(Collectors.toMap(accountMember -> accountMember.getAssociateAccount().getId(), DimMember::getId, (k1, k2) -> k1));
        // No linked accounts means no beginning-of-term formulas.
        if (beginEndPeriodMap.isEmpty()) {
            return;
        }
        // Sorted by start date, so a list neighbour is the calendar predecessor.
        List<PeriodMember> sortedPeriodList = getCurrentAllPeriodMembers().stream().sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
        // Maps each period id to the id of the period before it; the earliest period maps to 0.
        // Period ids must be distinct, since Collectors.toMap rejects duplicate keys.
        Map<Long, Long> previousPeriodMap = IntStream.range(0, sortedPeriodList.size()).boxed().collect(Collectors.toMap(i -> sortedPeriodList.get(i).getId(),
                i -> i > 0 ? sortedPeriodList.get(i - 1).getId() : 0));
        // Keeps only the settings whose account is the associate of some directed account.
        List<TemplateAccountSetting> beginTermSettings = accountSettings.stream().filter(Objects::nonNull)
                .filter(item -> beginEndPeriodMap.containsKey(item.getAccountMemId())).collect(Collectors.toList());
        List<Long> dimIdList = dimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
        for (TemplateAccountSetting accountSetting : beginTermSettings) {
            // Only manual-input settings get this formula; summary and formula accounts already
            // got theirs in getFormulaManager.
            if (accountSetting.getInputType() != ReportInputType.MANUAL_INPUT) {
                continue;
            }
            for (List<Long> dimMemberS : descartes) {
                List<Object> beginMemberIds = new ArrayList<>(dimMemberS);
                beginMemberIds.add(accountSetting.getAccountMemId());
                // Left side: this setting's own account in the combination's period. A combination
                // absent from the tree is skipped.
                TreeNode leftTreeNode = indexTree.find(new DimensionInfoBean(dimIdList, beginMemberIds));
                if (Objects.isNull(leftTreeNode)) {
                    continue;
                }
                List<Object> endMemberIds = new ArrayList<>(dimMemberS);
                // Right side starts from the same prefix with the linked account id in the account
                // position.
                endMemberIds.add(beginEndPeriodMap.get(accountSetting.getAccountMemId()));
                // 取到这个维度为期间维度的下标
                int periodIndex = dimList.indexOf(dimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get());
                // The period dimension's position in dimList is found first, then the period id at
                // that position is taken out so it can be replaced by the previous period.
                Long removePeriodId = (Long) endMemberIds.remove(periodIndex);
                // The earliest period maps to 0 rather than to a real period id, and this check is
                // what excludes it from getting a formula.
                if (previousPeriodMap.containsKey(removePeriodId) && EmptyUtil.isNoEmpty(previousPeriodMap.get(removePeriodId))) {
                    endMemberIds.add(periodIndex, previousPeriodMap.get(removePeriodId));
                    // The previous-period node must exist; otherwise this combination gets no
                    // formula.
                    TreeNode rightTreeNode = indexTree.find(new DimensionInfoBean(dimIdList, endMemberIds));
                    if (Objects.isNull(rightTreeNode)) {
                        continue;
                    }
                    Formula finalFormula = new Formula();
                    formulaList.add(finalFormula);
                    FormulaOperationValUp<TreeNode> leftVal = new FormulaOperationValUp<>();
                    leftVal.setName(leftTreeNode);
                    finalFormula.setLeftValUp(leftVal);
                    Deque<IFormulaOperator> finalOperator = new LinkedList<>();
                    FormulaOperationValUp<TreeNode> rightVal = new FormulaOperationValUp<>();
                    rightVal.setName(rightTreeNode);
                    finalOperator.add(rightVal);
                    finalFormula.setOperator(finalOperator);
                }
            }
        }
    }

    /**
     * Includes the report periods themselves along with their detail periods.
     */
    public List<Long> getDetailPeriodMemberScope() {
        return getDetailPeriodMemberScope(true);
    }

    /**
     * 获取所有明细期间的id，直接挂在父期间下面的报表
     *
     * @param needCurrentReportPeriod 是否需要汇总期间
     * @return
     */
    private List<Long> getDetailPeriodMemberScope(boolean needCurrentReportPeriod) {
        // Example: for periods [Q1,Q2], where Q1 has children Jan, Feb and Mar and
        // roll-contains-detail is false, only Q1 is expanded, and the result with the flag set is
        // [Jan,Feb,Mar,Q1,Q2].
        List<PeriodMember> periodMemberList = getPeriodMemberList();
        // When roll periods carry detail, every report period is expanded; otherwise only position
        // 0. An empty periodMemberList fails on get(0) in the second case.
        List<PeriodMember> needAllChildPeriod = isRollContainsDetail() ? periodMemberList
                : Collections.singletonList(periodMemberList.get(0));
        // Null child lists and null children are skipped, so a period without children adds no
        // ids.
        List<Long> allChildMemberIds = needAllChildPeriod.stream()
                .map(DimMember::getAllChildMember)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(DimMember::getId)
                .collect(Collectors.toList());

        // Appends every report period id after the detail ids, not only the current one.
        if (needCurrentReportPeriod) {
            allChildMemberIds.addAll(periodMemberList.stream()
                    .map(DimMember::getId)
                    .collect(Collectors.toList()));
        }

        return allChildMemberIds;
    }

    /**
     * 执行期间的聚合操作
     *
     * @param system     fpm的基础体系信息
     * @param finalState 最终状态？
     */
    public void sumToParentPeriod(FundPlanSystem system, boolean finalState) {
        // Aggregates over the report's own period list.
        periodAgg(periodMemberList, system, finalState);
    }

    /**
     * 刷新期限至一定范围
     *
     * @param periodMemberList 期间范围
     * @param system           fpm的基础体系信息
     * @param finalState       最终状态？
     */
    public void sumToParentPeriodByScope(List<PeriodMember> periodMemberList, FundPlanSystem system, boolean finalState) {
        // Same aggregation but over a caller-given period list. The fixed-template branch still
        // takes its parent-period scope from that argument, while tree lookups use this report's
        // rows.
        periodAgg(periodMemberList, system, finalState);
    }


    /**
     * Fills parent-period rows from detail-period rows. Fixed templates read the tree's summary
     * references; other templates scan every row and add it into the row for its parent period.
     * Newly created rows go to the tree at the end. finalState decides whether existing parent
     * rows are removed or zeroed in the scan branch.
     */
    private void periodAgg(List<PeriodMember> periodMemberList, FundPlanSystem system, boolean finalState) {
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // Period id to member across the whole period dimension; ids must be distinct for toMap to
        // succeed.
        Map<Long, DimMember> periodMemberMap = periodDim.getAllDimMemberList()
                .stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));

        //构建虚拟期间维度节点的树结构
        DimensionIndexTree indexTree = getIndexTree(system, periodDim.getId());

        //快速判定报表是否存在的索引
        BitMap<Long, Long> subReportIndex = new BitMap<>();
        //汇总只会在明细月填数据
        PeriodType detailPeriodType = getReportPeriodType().getDetailPeriodType();
        // Without a detail period type the whole aggregation is skipped and no rows are mounted.
        // Before this, getIndexTree(system, periodDim.getId()) returns the cached tree, or builds
        // one with summary references if none is cached.
        boolean hasDetailPeriod = detailPeriodType != null;
        //取余额的科目的date
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<DimMember> memberList = subjectDim.getAllDimMemberList();
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        // The first metric member of plan-amount type. In the fixed-template branch it is the only
        // metric value used in lookup keys.
        MetricMember metricMember = metricDim.getAllDimMemberList().stream()
                .map(item -> {
                    return (MetricMember) item;
                }).filter(item -> TemplateMetricType.PLANAMT == item.getTemplateMetricType())
                .findFirst()
                .get();
        // Accounts whose direction is BEGINNING: a parent period takes the earliest detail value,
        // not the sum.
        Set<Long> periodBeginningSet = memberList.stream().map(AccountMember.class::cast)
                .filter(accountMember ->
                        Objects.nonNull(accountMember.getPeriodDirection()) && accountMember.getPeriodDirection() == PeriodDirection.BEGINNING
                ).map(DimMember::getId).collect(Collectors.toSet());

        // Accounts whose direction is ENDING: a parent period takes the latest detail value.
        Set<Long> periodEndingSet = memberList.stream().map(AccountMember.class::cast)
                .filter(accountMember ->
                        Objects.nonNull(accountMember.getPeriodDirection()) && accountMember.getPeriodDirection() == PeriodDirection.ENDING
                ).map(DimMember::getId).collect(Collectors.toSet());

        //有明细期间的才会汇总
        if (hasDetailPeriod) {
            // Collects rows created in either branch so they can be mounted on the tree once,
            // after the branch finishes.
            List<ReportData> newRDList = new ArrayList<>();
            // Same expansion rule as getDetailPeriodMemberScope: every report period if roll
            // periods carry detail, otherwise only the current one.
            List<PeriodMember> detailPeriodMemberScope = isRollContainsDetail() ? periodMemberList
                    : Collections.singletonList(periodMemberList.get(0));
            // Fixed templates look up parent cells directly by key; all other template types build
            // their parent cells from the rows.
            if (template.getTemplateType() == TemplateType.FIXED) {
                // Detail dimensions are excluded, so keys cover only main template dimensions.
                List<TemplateDim> templateDimLst = getTemplate().getAllTemplateDim().stream().filter(o -> !o.isDetailDim()).collect(Collectors.toList());
                List<Long> dimIds = new ArrayList<>(templateDimLst.size());
                List<List<Long>> dimMemberIds = new ArrayList<>(templateDimLst.size());
                // Builds parallel lists: the dimension ids, and each dimension's candidate
                // members. The period slot lists parent periods, the metric slot lists only plan
                // amount, and all other slots use the template scope, so every key addresses a
                // parent-period cell.
                fillIntoDimensionId(metricMember, detailPeriodMemberScope, templateDimLst, dimIds, dimMemberIds);
                //遍历的集合
                List<List<Long>> descartesMemberIdGroups = CollectionBuildUtil.descartes(dimMemberIds);
                // Every combination of those member ids becomes one lookup key.
                List<DimensionInfoBean> dimensionInfoBeans = new ArrayList<>(descartesMemberIdGroups.size());
                //将遍历的值转换为bean，方便树查找
                for (List<Long> descartesMemberIdGroup : descartesMemberIdGroups) {
                    // Each key gets its own copy of the member list, so later changes to one key
                    // do not touch another.
                    dimensionInfoBeans.add(new DimensionInfoBean(dimIds, new ArrayList<>(descartesMemberIdGroup)));
                }

                //遍历所有节点（树的末端）准备取出reportData
                Map<DimensionInfoBean, TreeNode> treeNodeMap = indexTree.find(dimensionInfoBeans);
                //重构虚拟节点，防止数据遗漏
                Set<TreeNode> topVirtualNodes = treeNodeMap.values().stream().map(TreeNode::getTopVNode).filter(Objects::nonNull).collect(Collectors.toSet());
                // Summary references are rebuilt starting from the top virtual nodes of all found
                // nodes, so every detail node refers to its parent-period node before summing.
                indexTree.doBuildSumReference(topVirtualNodes);
                //清除树根的虚拟节点索引，避免影响后续聚合时，树的聚合触发(父期间的数据不应该被汇总的)
                indexTree.setTopVirtualNodes(null);

                // Each found parent-period node is filled from the nodes that refer to it.
                for (Map.Entry<DimensionInfoBean, TreeNode> entry : treeNodeMap.entrySet()) {
                    DimensionInfoBean findBean = entry.getKey();
                    TreeNode treeNode = entry.getValue();
                    //维值
                    List<Object> members = findBean.getMemberIdList();
                    List<Object> dataList = treeNode.getDataList();
                    // More than one row on the node is the m:n case: each row must be matched with
                    // its own rows in the detail nodes.
                    if (isMoreThanOne(dataList)) {
                        //m:n
                        //找到所有完整的数据
                        List<ReportData> reportDataList = treeNode.getDataList().stream().filter(Objects::nonNull).filter(o -> o instanceof ReportData)
                                .map(o -> {
                                    ReportData o1 = (ReportData) o;
                                    // Member ids of the row without its period: the same set that
                                    // a detail row of another period under this parent carries.
                                    Set<Long> memberIdSet = o1.getDimValList().stream()
                                            .filter(Objects::nonNull).filter(i -> i instanceof Long)
                                            .map(i -> (Long) i).collect(Collectors.toSet());
                                    Object periodMemberId = o1.getDimValByDimType(DimensionType.PERIOD);
                                    memberIdSet.remove((Long) periodMemberId);
                                    // Records member set to row id, so getReportDataByBitMap can
                                    // tell which summary row a detail row belongs to.
                                    subReportIndex.addValue(memberIdSet, o1.getId());
                                    return o1;
                                }).collect(Collectors.toList());
                        //更新指向当前节点数据的节点
                        for (ReportData reportData : reportDataList) {
                            // Each summary row is summed only from detail rows whose member set
                            // points back to its id.
                            listRefNodeAndSum(subReportIndex, periodMemberMap, periodBeginningSet, periodEndingSet, treeNode, reportData);
                        }
                        // Cleared per node so entries from this node cannot match rows at the next
                        // one; in the 1:n path the index is therefore always empty.
                        subReportIndex.clear();
                    } else {
                        ReportData summaryReportData;
                        //单组明细，1:n
                        if (!EmptyUtil.isEmpty(dataList)) {
                            // 1:n case: the node's single row is the summary target.
                            Optional<ReportData> summaryOp = treeNode.getDataList().stream().filter(Objects::nonNull).filter(o -> o instanceof ReportData)
                                    .map(o -> (ReportData) o).findFirst();
                            summaryReportData = summaryOp.get();
                        } else {
                            //0
                            summaryReportData = buildSumPeriodRD(templateDimLst, members);
                            // No row yet, so a new summary row is built from the key members,
                            // whose order follows templateDimLst. Its amounts start at zero, and
                            // it is added to the node, to this report's list and to newRDList.
                            initReportDataAmt(summaryReportData);
                            treeNode.addData(summaryReportData);
                            this.reportDataList.add(summaryReportData);
                            newRDList.add(summaryReportData);
                        }
                        // With an empty index, each referencing node contributes its first row.
                        listRefNodeAndSum(subReportIndex, periodMemberMap, periodBeginningSet, periodEndingSet, treeNode, summaryReportData);
                    }
                }
            } else {
                // Targets already zero-initialized in this run; a target reached from many detail
                // rows is initialized only once.
                Set<ReportData> handledRDSet = new HashSet<>();
                // Parent periods handled by the scan: every report period if roll periods carry
                // detail, else only the current one.
                List<Long> parentPeriodIdList = isRollContainsDetail() ? periodMemberList.stream().map(DimMember::getId).collect(Collectors.toList())
                        : Collections.singletonList(periodMemberList.get(0).getId());
                // Parent period id to its direct children, sorted by start date: the first child
                // supplies beginning balances and the last supplies ending balances. Duplicate
                // period ids keep the first mapping.
                Map<Long, List<PeriodMember>> beginToEndPeriodMap = periodMemberList.stream().
                        collect(Collectors.toMap(
                                DimMember::getId,
                                obj -> obj.getChildren().stream()
                                        .map(PeriodMember.class::cast)
                                        .sorted(Comparator.comparing(PeriodMember::getStartDate))
                                        .collect(Collectors.toList()),
                                (k1, k2) -> k1));

                // This is the live list, so removals change the report. Rows created in the loop
                // go to newRDList and are appended to this list only after the loop, because
                // adding during the for-each would throw ConcurrentModificationException.
                List<ReportData> reportDataList = getReportDataList();
                // Not final: parent-period rows are removed and rebuilt from scratch. Final: they
                // are kept, so ids and attributes survive, but their amounts are set to zero so
                // that summing does not count old totals twice.
                if (!finalState) {
                    //去除父期间的所有数据
                    reportDataList.removeIf(rd -> parentPeriodIdList.contains(rd.getDimValByDimType(DimensionType.PERIOD, null)));
                } else {
                    //这一层做一下清零，避免重复汇聚
                    reportDataList.stream().filter(rd -> parentPeriodIdList.contains(rd.getDimValByDimType(DimensionType.PERIOD, null)))
                            .forEach(rd -> {
                                rd.setPlanAmt(BigDecimal.ZERO);
                                rd.setReportPlanAmt(BigDecimal.ZERO);
                                rd.setOriginalPlanAmt(BigDecimal.ZERO);
                                rd.setPlanReferenceAmt(BigDecimal.ZERO);
                                rd.setActAmt(BigDecimal.ZERO);
                                rd.setLockAmt(BigDecimal.ZERO);
                                rd.setValue(BigDecimal.ZERO);
                                rd.setOffsetAmt(BigDecimal.ZERO);
                                rd.setPreCalcActAmt(BigDecimal.ZERO);
                            });
                }

                // Every report period id is treated as a parent: rows already at such a period are
                // summary targets, never sources.
                Set<Long> parentPeriodIdSet = periodMemberList.stream().map(DimMember::getId).collect(Collectors.toSet());

                //取到原始的，未加入父期间报表的索引信息
                clearIndexTree();
                // The tree is rebuilt without summary references from the list as trimmed above;
                // getIndexTree stores it in the field, and the local reference is pointed at the
                // same tree.
                indexTree = getIndexTree(system);

                //循环明细数据完成汇总
                loop:
                for (ReportData reportData : reportDataList) {
                    // Each detail row gets a key over its main dimensions, excluding detail and
                    // metric dimensions, with its period replaced by the parent period. This key
                    // locates the parent cell.
                    DimensionInfoBean infoBean = new DimensionInfoBean();
                    List<Long> mainDimIdList = new ArrayList<>(6);
                    List<Object> mainDimMemberIdList = new ArrayList<>(6);
                    infoBean.setDimensionIdList(mainDimIdList);
                    infoBean.setMemberIdList(mainDimMemberIdList);
                    List<TemplateDim> dimList = reportData.getDimList();
                    // Dimension id to template dimension, used to rebuild a dimension list in key
                    // order when a new target row is made.
                    Map<Long, TemplateDim> tplDimMap = dimList.stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
                    List<Object> dimValList = reportData.getDimValList();

                    // Dimensions and values of a row are index-aligned, so position i of dimList
                    // describes dimValList.get(i).
                    for (int i = 0; i < dimList.size(); i++) {
                        TemplateDim templateDim = dimList.get(i);
                        if (templateDim.getDimType() != DimensionType.DETAILDIM && templateDim.getDimType() != DimensionType.METRIC) {
                            mainDimIdList.add(templateDim.getDimensionId());
                            if (templateDim.getDimType() == DimensionType.PERIOD) {
                                Object periodMemId = dimValList.get(i);
                                //不存在期间的跳过
                                if (EmptyUtil.isEmpty(periodMemId)) {
                                    // Rows are skipped when they have no period, already sit in a
                                    // parent period, have a period missing from the dimension, or
                                    // have a period with no parent.
                                    continue loop;
                                }
                                //已被聚合，不再聚合
                                Long periodMemIdLong = (Long) periodMemId;
                                if (parentPeriodIdSet.contains(periodMemIdLong)) {
                                    continue loop;
                                }

                                //找父期间
                                DimMember dimMember = periodMemberMap.get(periodMemIdLong);
                                if (Objects.isNull(dimMember)) {
                                    continue loop;
                                }

                                DimMember parent = dimMember.getParent();
                                if (Objects.isNull(parent)) {
                                    continue loop;
                                }
                                // The parent period id takes the period's place in the key. For
                                // example, a Feb row of org o1 is keyed as (o1, Q1, account).
                                mainDimMemberIdList.add(parent.getId());
                            } else {
                                mainDimMemberIdList.add(dimValList.get(i));
                            }
                        }
                    }
                    // A parent cell absent from the tree means the row contributes nothing.
                    TreeNode treeNode = indexTree.find(infoBean);
                    if (treeNode == null) {
                        continue;
                    }
                    List<ReportData> dataList = EmptyUtil.isEmpty(treeNode.getDataList()) ? Collections.emptyList()
                            : treeNode.getDataList().stream().map(o -> (ReportData) o).collect(Collectors.toList());

                    // Rows on the node that match this key's dimension ids and members; at most
                    // the first match is used.
                    List<ReportData> targetRDList = getReportDataByDimInfo(mainDimIdList, mainDimMemberIdList, dataList);

                    ReportData targetRD = null;
                    if (EmptyUtil.isEmpty(targetRDList)) {
                        // No target row yet: one is built with dimensions in the same order as the
                        // key members, added to the node and queued in newRDList.
                        List<TemplateDim> currDimList = new ArrayList<>(dimList.size());
                        for (Long mainDimId : mainDimIdList) {
                            currDimList.add(tplDimMap.get(mainDimId));
                        }
                        //构造并推出
                        targetRD = buildSumPeriodRD(currDimList, mainDimMemberIdList);
                        newRDList.add(targetRD);
                        treeNode.addData(targetRD);
                    } else {
                        //单组数据
                        targetRD = targetRDList.get(0);
                        // An existing target is flagged dirty, since its amounts are about to be
                        // recomputed.
                        targetRD.setDirty(Boolean.TRUE);
                    }


                    //只初始化一次
                    if (handledRDSet.add(targetRD)) {
                        // Set.add returns true only on first insertion, so null amounts of a
                        // target become zero once and are not reset by later detail rows.
                        initReportDataAmt(targetRD);
                    }

                    // The account decides the rule. Example with Q1 having children Jan, Feb and
                    // Mar: a beginning account takes only Jan's amounts, an ending account takes
                    // only Mar's, and any other account gets Jan+Feb+Mar.
                    Long dimVal = (Long) targetRD.getDimValByDimType(DimensionType.SUBJECTS, null);
                    Long parentPeriod = (Long) targetRD.getDimValByDimType(DimensionType.PERIOD, null);
                    Long detailPeriod = (Long) reportData.getDimValByDimType(DimensionType.PERIOD, null);
                    // Looked up with the target's period, which is the parent, and compared
                    // against the source row's detail period.
                    List<PeriodMember> periodMembers = beginToEndPeriodMap.get(parentPeriod);
                    if (periodBeginningSet.contains(dimVal)) {
                        if (!EmptyUtil.isEmpty(periodMembers) && Objects.equals(periodMembers.get(0).getId(), detailPeriod)) {
                            calcAmt(targetRD, reportData);
                        }
                    } else if (periodEndingSet.contains(dimVal)) {
                        if (!EmptyUtil.isEmpty(periodMembers) && Objects.equals(periodMembers.get(periodMembers.size() - 1).getId(), detailPeriod)) {
                            calcAmt(targetRD, reportData);
                        }
                    } else {
                        calcAmt(targetRD, reportData);
                    }
                }

                //mount
                reportDataList.addAll(newRDList);
            }
            //mount
            mountReportData(newRDList);
        }

    }

    /**
     * 更新指向当前节点数据的节点
     * 余额  期初下一个覆盖  期末大期间下一个生效，若本期间存在，则校正
     * 非业务 按科目汇总
     *
     * @param subReportIndex     dim信息 -> reportId 索引
     * @param periodMemberMap    期间id->dimMember Map
     * @param periodBeginningSet 期初科目ID
     * @param periodEndingSet    期末科目ID
     * @param treeNode           目标节点
     * @param summaryReportData  目标报表数据
     */
    private void listRefNodeAndSum(BitMap<Long, Long> subReportIndex, Map<Long, DimMember> periodMemberMap, Set<Long> periodBeginningSet, Set<Long> periodEndingSet, TreeNode treeNode, ReportData summaryReportData) {
        // Balance accounts copy a single detail row, chosen by date; all other accounts replace
        // the summary with the sum of the matching detail rows.
        Long dimVal = (Long) summaryReportData.getDimValByDimType(DimensionType.SUBJECTS, null);
        if (periodBeginningSet.contains(dimVal)) {
            //期初
            balanceSubjectHandle(subReportIndex, treeNode, summaryReportData, periodMemberMap, PeriodDirection.BEGINNING);
        } else if (periodEndingSet.contains(dimVal)) {
            //期末
            balanceSubjectHandle(subReportIndex, treeNode, summaryReportData, periodMemberMap, PeriodDirection.ENDING);
        } else {
            //非余额
            detailAggregation(subReportIndex, treeNode, summaryReportData);
        }
    }

    /**
     * True only for a non-empty list with at least two entries.
     */
    private boolean isMoreThanOne(List<Object> dataList) {
        return !EmptyUtil.isEmpty(dataList) && dataList.size() > 1;
    }

    /**
     * Fills dimIds and dimMemberIds in the same order, so index i of one describes index i of the
     * other; null template dimensions are skipped in both.
     */
    private void fillIntoDimensionId(MetricMember metricMember, List<PeriodMember> periodMemberList, List<TemplateDim> templateDimLst, List<Long> dimIds, List<List<Long>> dimMemberIds) {
        templateDimLst.stream().filter(Objects::nonNull).forEach(o -> {
            dimIds.add(o.getDimensionId());
            // The period slot takes the given period ids as they are, without expanding them to
            // children.
            if (o.getDimType() == DimensionType.PERIOD) {
                List<Long> periodMemberIds = periodMemberList.stream()
                        .filter(Objects::nonNull)
                        .map(DimMember::getId)
                        .collect(Collectors.toList());
                dimMemberIds.add(periodMemberIds);
            } else if (o.getDimType() == DimensionType.METRIC) {
                //提参数metric id
                dimMemberIds.add(Lists.newArrayList(metricMember.getId()));
            } else {
                dimMemberIds.add(o.getMemberScope());
            }
        });
    }

    /**
     * Replaces only null amounts with zero and leaves set values alone. calcAmt needs this on its
     * target, because it calls add on the target's fields.
     */
    private void initReportDataAmt(ReportData reportData) {
        if (reportData.getPlanAmt() == null) {
            reportData.setPlanAmt(BigDecimal.ZERO);
        }
        if (reportData.getReportPlanAmt() == null) {
            reportData.setReportPlanAmt(BigDecimal.ZERO);
        }
        if (reportData.getOriginalPlanAmt() == null) {
            reportData.setOriginalPlanAmt(BigDecimal.ZERO);
        }
        if (reportData.getPlanReferenceAmt() == null) {
            reportData.setPlanReferenceAmt(BigDecimal.ZERO);
        }
        if (reportData.getActAmt() == null) {
            reportData.setActAmt(BigDecimal.ZERO);
        }
        if (reportData.getLockAmt() == null) {
            reportData.setLockAmt(BigDecimal.ZERO);
        }
        if (reportData.getValue() == null) {
            reportData.setValue(BigDecimal.ZERO);
        }
        if (reportData.getOffsetAmt() == null) {
            reportData.setOffsetAmt(BigDecimal.ZERO);
        }
        if (reportData.getPreCalcActAmt() == null) {
            reportData.setPreCalcActAmt(BigDecimal.ZERO);
        }
    }

    /**
     * Adds each amount of reportData onto targetRD. Source amounts that are null count as zero
     * through dealAmtData, while target amounts must already be non-null. For example, target plan
     * 100 plus source plan null gives 100.
     */
    private void calcAmt(ReportData targetRD, ReportData reportData) {
        targetRD.setPlanAmt(targetRD.getPlanAmt().add(dealAmtData(reportData.getPlanAmt())));
        targetRD.setReportPlanAmt(targetRD.getReportPlanAmt().add(dealAmtData(reportData.getReportPlanAmt())));
        targetRD.setOriginalPlanAmt(targetRD.getOriginalPlanAmt().add(dealAmtData(reportData.getOriginalPlanAmt())));
        targetRD.setPlanReferenceAmt(targetRD.getPlanReferenceAmt().add(dealAmtData(reportData.getPlanReferenceAmt())));
        targetRD.setActAmt(targetRD.getActAmt().add(dealAmtData(reportData.getActAmt())));
        targetRD.setLockAmt(targetRD.getLockAmt().add(dealAmtData(reportData.getLockAmt())));
        targetRD.setPreCalcActAmt(targetRD.getPreCalcActAmt().add(dealAmtData(reportData.getPreCalcActAmt())));
        // Value is added from getBigDecimalValue on both rows and written back through
        // setBigDecimalValueOrDefault.
        targetRD.setBigDecimalValueOrDefault(targetRD.getBigDecimalValue().add(reportData.getBigDecimalValue()));
    }

    /**
     * Picks one detail row per balance account: the earliest period for BEGINNING, the latest for
     * ENDING. For example, referencing nodes visited Feb, Jan, Mar with BEGINNING copy Feb, then
     * Jan, which is earlier, then skip Mar, ending at Jan whatever the set order.
     */
    private void balanceSubjectHandle(BitMap<Long, Long> subReportIndex, TreeNode treeNode, ReportData summaryReportData, Map<Long, DimMember> periodMemberMap, PeriodDirection periodDirection) {
        Set<TreeNode> refNodes = treeNode.getRefNodes();
        if (EmptyUtil.isEmpty(refNodes)) {
            return;
        }
        // Period of the row copied so far; null until the first match, so the first match is
        // always taken.
        PeriodMember currPeriodMember = null;
        for (TreeNode node : refNodes) {
            //忽略虚拟节点
            if (node.isVirtual()) continue;
            //节点无数据时跳过
            Optional<List<Object>> dataList = Optional.ofNullable(node.getDataList());
            // Nodes that are virtual or have no data list are ignored.
            if (!dataList.isPresent()) {
                continue;
            }
            // A node with no row belonging to this summary row is ignored.
            ReportData refNodeReportData = getReportDataByBitMap(summaryReportData, subReportIndex, dataList.get());
            if (Objects.isNull(refNodeReportData)) {
                continue;
            }
            Long dimVal = (Long) refNodeReportData.getDimValByDimType(DimensionType.PERIOD, null);
            PeriodMember dimMember = (PeriodMember) periodMemberMap.get(dimVal);
            // Strict comparison: a row from a period with the same start date as the current pick
            // does not replace it.
            if (currPeriodMember != null && !balanceDateCompare(dimMember, currPeriodMember, periodDirection)) {
                continue;
            }
            // Lock amount is passed as null, so a balance summary keeps its own lock amount.
            updateAmt(summaryReportData, refNodeReportData, null);
            currPeriodMember = dimMember;
        }
    }

    /**
     * With an empty index (the 1:n path), the first row of the node is taken. Otherwise a row
     * matches when its member set without the period maps in the index to the summary row's id. A
     * summary row with a null id therefore never matches.
     */
    private ReportData getReportDataByBitMap(ReportData summaryReportData, BitMap<Long, Long> subReportIndex, List<Object> dataList) {
        ReportData refNodeReportData = null;
        List<ReportData> refList = dataList.stream().filter(Objects::nonNull).filter(o -> o instanceof ReportData)
                .map(o -> (ReportData) o).collect(Collectors.toList());
        for (ReportData reportData : refList) {
            if (subReportIndex.isEmpty()) {
                refNodeReportData = reportData;
                break;
            }
            DimensionInfoBean mainDimensionInfoBean = DimensionInfoHelper.getMainDimensionInfoBean(reportData);
            List<Object> memberIdList = mainDimensionInfoBean.getMemberIdList();
            Object periodMemberId = reportData.getDimValByDimType(DimensionType.PERIOD);
            // List.remove(Object) removes the first element equal to the period id, leaving the
            // other members.
            memberIdList.remove(periodMemberId);
            // Members are converted through toString to Long so they compare with the Long keys
            // stored in the index.
            Set<Long> memberSets = memberIdList.stream().map(i -> Long.parseLong(i.toString())).collect(Collectors.toSet());
            Long reportDataId = subReportIndex.findOne(memberSets);
            if (Objects.nonNull(reportDataId) && Objects.equals(summaryReportData.getId(), reportDataId)) {
                refNodeReportData = reportData;
                break;
            }
        }
        return refNodeReportData;
    }

    private boolean balanceDateCompare(PeriodMember dimMember, PeriodMember currPeriodMember, PeriodDirection periodDirection) {
        //小于
        if (periodDirection == PeriodDirection.BEGINNING) {
            // BEGINNING accepts only a strictly earlier start date; otherwise only a strictly
            // later one.
            return dimMember.getStartDate().compareTo(currPeriodMember.getStartDate()) < 0;
        }
        //大于
        return dimMember.getStartDate().compareTo(currPeriodMember.getStartDate()) > 0;
    }

    /**
     * Sums every matching detail row into a new zeroed holder, then writes the totals onto the
     * summary once. The summary ends as the total, not as old value plus total, and stays
     * unchanged when nothing matched.
     */
    private void detailAggregation(BitMap<Long, Long> subReportIndex, TreeNode treeNode, ReportData summaryReportData) {
        Set<TreeNode> refNodes = treeNode.getRefNodes();
        if (EmptyUtil.isEmpty(refNodes)) {
            return;
        }
        ReportData calcData = null;
        for (TreeNode node : refNodes) {
            if (node.isVirtual()) continue;
            //节点无数据时跳过
            Optional<List<Object>> dataList = Optional.ofNullable(node.getDataList());
            if (!dataList.isPresent()) {
                continue;
            }
            ReportData refData = getReportDataByBitMap(summaryReportData, subReportIndex, dataList.get());
            if (Objects.nonNull(refData)) {
                // The holder is created only on the first match, which is what tells updateAmt
                // whether there is anything to write.
                if (Objects.isNull(calcData)) {
                    calcData = new ReportData();
                    initReportDataAmt(calcData);
                }
                calcAmt(calcData, refData);
            }
        }
        if (calcData != null) {
            // The summed lock amount is passed, so flow accounts also overwrite the summary's lock
            // amount.
            updateAmt(summaryReportData, calcData, calcData.getLockAmt());
        }
    }


    /**
     * Overwrites the summary's amounts with calcData's values and marks it dirty if it was already
     * dirty or any compared amount changed.
     */
    private void updateAmt(ReportData summaryReportData, ReportData calcData, BigDecimal lockAmt) {
        // A null dirty flag counts as not dirty.
        boolean isDirty = summaryReportData.isDirty() != null ? summaryReportData.isDirty().booleanValue() : false;
        BigDecimal planAmt = calcData.getPlanAmt();
        // Once dirty, the flag stays true; the setters below still run either way.
        isDirty = isDirty || isDifferent(summaryReportData.getPlanAmt(), planAmt);
        summaryReportData.setPlanAmt(planAmt);

        BigDecimal reportPlanAmt = calcData.getReportPlanAmt();
        isDirty = isDirty || isDifferent(summaryReportData.getReportPlanAmt(), reportPlanAmt);
        summaryReportData.setReportPlanAmt(reportPlanAmt);

        BigDecimal originalPlanAmt = calcData.getOriginalPlanAmt();
        isDirty = isDirty || isDifferent(summaryReportData.getOriginalPlanAmt(), originalPlanAmt);
        summaryReportData.setOriginalPlanAmt(originalPlanAmt);

        BigDecimal actAmt = calcData.getActAmt();
        isDirty = isDirty || isDifferent(summaryReportData.getActAmt(), actAmt);
        summaryReportData.setActAmt(actAmt);

        BigDecimal planReferenceAmt = calcData.getPlanReferenceAmt();
        isDirty = isDirty || isDifferent(summaryReportData.getPlanReferenceAmt(),planReferenceAmt);
        summaryReportData.setPlanReferenceAmt(planReferenceAmt);

        BigDecimal bigDecimalValue = calcData.getBigDecimalValue();
        isDirty = isDirty || isDifferent(summaryReportData.getBigDecimalValue(), bigDecimalValue);
        summaryReportData.setBigDecimalValueOrDefault(bigDecimalValue);

        BigDecimal preCalcActAmt = calcData.getPreCalcActAmt();
        isDirty = isDirty || isDifferent(summaryReportData.getPreCalcActAmt(), preCalcActAmt);
        summaryReportData.setPreCalcActAmt(preCalcActAmt);

        //余额不参与父期间锁定额的计算
        if (lockAmt != null) {
            isDirty = isDirty || isDifferent(summaryReportData.getLockAmt(), lockAmt);
            summaryReportData.setLockAmt(lockAmt);
        }

        summaryReportData.setDirty(isDirty);
    }

    private boolean isDifferent(BigDecimal amt1, BigDecimal amt2) {
        // Either side null counts as a change. compareTo ignores scale, so 1.0 and 1.00 are
        // treated as equal.
        return amt1 == null || amt2 == null || amt1.compareTo(amt2) != 0;
    }

    /**
     * Builds an unsaved summary row: null id, not yet effective, neither editable nor auxiliary,
     * at row 0 column 0, with unit and main-table flag from the template. Its dimensions and
     * values are the given lists, which must have the same order and length.
     */
    private ReportData buildSumPeriodRD(List<TemplateDim> templateDimLst, List<Object> members) {
        ReportData summaryReportData = new ReportData();
        summaryReportData.setId(null);
        summaryReportData.setReportId(this.getId());
        summaryReportData.setDimList(templateDimLst);
        summaryReportData.setDimValList(members);
        //标记未生效
        summaryReportData.setEffectFlag(false);
        summaryReportData.setSystemId(this.getSystemId());

        summaryReportData.setMainTable(this.getTemplate().isMainTable());

        summaryReportData.setAmountUnit(this.getTemplate().getAmountUnit());

        summaryReportData.setRow(0);
        summaryReportData.setCol(0);
        summaryReportData.setAuxiliaryInfo(false);
        summaryReportData.setEditable(false);
        //复制一个表头的期间来用
        summaryReportData.setReportPeriodId(this.getPeriodMemberList().get(0).getId());
        // Before returning, the report period id is set to the first period in the list, whatever
        // parent period the row is for.
        return summaryReportData;
    }

    /**
     * 金额为空时按零处理
     *
     * @param amt 金额
     * @return java.math.BigDecimal
     */
    public BigDecimal dealAmtData(BigDecimal amt) {
        return Optional.ofNullable(amt).orElse(BigDecimal.ZERO);
    }

    /**
     * Example: one period with a non-roll type gives false straight away. A roll type with a
     * detail type and a template without report types gives true. Otherwise the answer is the flag
     * of the template report type whose id equals the period type's id, or false when none
     * matches.
     */
    public boolean isRollContainsDetail() {
        if (periodMemberList.size() <= 1 && !reportPeriodType.isRoll()) {
            return false;
        }
        if (EmptyUtil.isEmpty(reportPeriodType.getDetailPeriodType())) {
            return false;
        }
        if (Objects.isNull(template)) {
            return false;
        }
        List<TemplateReportType> reportTypeList = template.getReportTypeList();
        // A template without report type entries is treated as containing detail.
        if (EmptyUtil.isEmpty(reportTypeList)) {
            return true;
        }
        Optional<TemplateReportType> first = reportTypeList.stream().filter(rt -> Objects.equals(reportPeriodType.getReportPeriodId(), rt.getReportTypeId()))
                .findFirst();
        if (!first.isPresent()) {
            return false;
        }
        TemplateReportType templateReportType = first.get();
        return templateReportType.isRollContainsDetail();
    }

    /**
     * Only a multi-period report with a detail period type whose roll periods carry no detail
     * departs from the default. For [Q1,Q2,Q3], where Q1 has children Jan, Feb and Mar, the period
     * scope becomes [Jan,Feb,Mar,Q2,Q3]; every other case returns the interface default.
     */
    @Override
    public Pair<List<Long>, List<List<Long>>> getTplDimAndValInfo(FundPlanSystem system) {
        if (isRollContainsDetail()) {
            return ReportDataSource.super.getTplDimAndValInfo(system);
        }
        PeriodType detailPeriodType = getReportPeriodType().getDetailPeriodType();
        if (Objects.isNull(detailPeriodType)) {
            return ReportDataSource.super.getTplDimAndValInfo(system);
        }

        if (getPeriodMemberList().size() == 1) {
            return ReportDataSource.super.getTplDimAndValInfo(system);
        }
        ReportTemplate template = getTemplate();
        // Detail dimensions are left out of both returned lists.
        List<TemplateDim> templateDimList = template.getAllTemplateDim().stream().filter(item -> item.getDimType() != DimensionType.DETAILDIM).collect(Collectors.toList());
        List<Long> subDimIdList = new ArrayList<>(template.getAllTemplateDim().size());
        List<List<Long>> subDimValList = new ArrayList<>(template.getAllTemplateDim().size());
        List<PeriodMember> currentPeriodMemberList = Collections.singletonList(periodMemberList.get(0));
        List<Long> rollPeriodIdList = periodMemberList.subList(1, periodMemberList.size()).stream().map(DimMember::getId).collect(Collectors.toList());
        for (TemplateDim templateDim : templateDimList) {
            subDimIdList.add(templateDim.getDimensionId());
            if (templateDim.getDimType() != DimensionType.PERIOD) {
                // A new list per dimension, so the returned values do not share the template's
                // scope list.
                subDimValList.add(new ArrayList<>(templateDim.getMemberScope()));
            } else {
                // The current period is expanded to its direct children only if the template's
                // period scope contains it; otherwise only the roll period ids remain.
                List<Long> detailPeriodMembers = currentPeriodMemberList.stream().filter(Objects::nonNull)
                        .filter(b -> templateDim.getMemberScope().contains(b.getId()))
                        .map(DimMember::getChildren).flatMap(Collection::stream).map(DimMember::getId)
                        .collect(Collectors.toList());
                // Roll periods are kept as whole periods, not expanded into detail.
                detailPeriodMembers.addAll(rollPeriodIdList);
                subDimValList.add(detailPeriodMembers);
            }
        }
        return Pair.of(subDimIdList, subDimValList);
    }

    /**
     * True only for fixed templates; false when no template is set.
     */
    public boolean needSplit() {
        if (Objects.isNull(template)) {
            return false;
        }
        return this.template.getTemplateType() == TemplateType.FIXED;
    }

    /**
     * Position 0 of the period list; the list must not be empty.
     */
    public PeriodMember getCurrentReportPeriod() {
        return getPeriodMemberList().get(0);
    }

    public List<PeriodMember> getCurrentReportPeriodDetail() {
        ReportPeriodType periodType = getReportPeriodType();
        // Without a detail period type there is nothing below the current period, and a new empty
        // list is returned.
        if (periodType != null && periodType.getDetailPeriodType() != null) {
            return getPeriodMemberList().get(0).getAllChildMember().stream().map(item -> {
                return (PeriodMember) item;
            }).collect(Collectors.toList());
        }
        return Lists.newArrayListWithCapacity(0);
    }

    /**
     * Falls back to a one-element list holding the current period, so callers always get at least
     * one period.
     */
    public List<PeriodMember> getCurrentReportPeriodDetailIfHasDetail() {
        List<PeriodMember> currentReportPeriodDetail = getCurrentReportPeriodDetail();
        return EmptyUtil.isEmpty(currentReportPeriodDetail)
                ? Collections.singletonList(getCurrentReportPeriod())
                : currentReportPeriodDetail;
    }

    /**
     * Example for [Q1,Q2]: no detail type gives [Q1,Q2]; detail without roll detail gives Q1's
     * children followed by Q2; roll detail gives the children of Q1 and Q2, without Q1 and Q2
     * themselves.
     */
    @Override
    public List<PeriodMember> getCurrentAllPeriodMembers() {
        if (Objects.isNull(reportPeriodType.getDetailPeriodType())) {
            return periodMemberList;
        }
        if (!isRollContainsDetail()) {
            PeriodMember currPeriodMember = periodMemberList.get(0);
            List<PeriodMember> result = currPeriodMember.getAllChildMember().stream().map(PeriodMember.class::cast).collect(Collectors.toList());
            result.addAll(periodMemberList.subList(1, periodMemberList.size()));
            return result;
        }
        return periodMemberList.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).map(PeriodMember.class::cast).collect(Collectors.toList());
    }

    /**
     * 获取所有明细期间以及当前父级期间
     *
     * @return java.util.Set<java.lang.Long>
     */
    public Set<Long> getAllPeriodMemberIds() {
        return getAllPeriodMemberIds(false);
    }

    /**
     * Always holds the report period ids. Detail ids are added by case: a single period adds its
     * own detail, which is empty without a detail type; several periods without a detail type add
     * nothing; roll detail adds the children of every period; otherwise only the current period's
     * children.
     */
    public Set<Long> getAllPeriodMemberIds(boolean needReference) {
        Set<Long> periodMemberIds = periodMemberList.stream().map(DimMember::getId).collect(Collectors.toSet());
        // The reference period is added only when asked for and set.
        if (needReference && Objects.nonNull(referencePeriodMember)) {
            periodMemberIds.add(referencePeriodMember.getId());
        }
        if (periodMemberList.size() == 1) {
            periodMemberIds.addAll(getCurrentReportPeriodDetail().stream().map(DimMember::getId).collect(Collectors.toSet()));
            return periodMemberIds;
        }
        if (Objects.isNull(reportPeriodType.getDetailPeriodType())) {
            return periodMemberIds;
        }
        if (isRollContainsDetail()) {
            periodMemberIds.addAll(periodMemberList.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).map(DimMember::getId).collect(Collectors.toSet()));
            return periodMemberIds;
        }
        periodMemberIds.addAll(getCurrentReportPeriodDetail().stream().map(DimMember::getId).collect(Collectors.toSet()));
        return periodMemberIds;
    }


    /**
     * Uses the cached tree and so requires it to be built already.
     */
    public List<TreeNode> getTreeNodeList() {
        return getTreeNodeList(reportDataList);
    }

    /**
     * 通过某些reportData，找出树上对应的treeNode
     *
     * @param reportDataList
     * @return
     */
    public List<TreeNode> getTreeNodeList(List<ReportData> reportDataList) {
        FpmAssertUtil.isNotNull(indexTree, "indexTree is not initialized");
        // Rows sharing a key collapse to one lookup through distinct, and keys without a node are
        // dropped, so the result may be shorter than the input.
        return reportDataList.stream().map(rd -> DimensionInfoHelper.getDimensionInfoBean(rd, template))
                .distinct()
                .map(indexTree::find)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Builds the tree on demand. Unlike the overload above, keys without a node stay in the result
     * as null entries.
     */
    public List<TreeNode> getTreeNodeList(FundPlanSystem system, List<ReportData> reportDataList) {
        if (Objects.isNull(this.indexTree)) {
            this.getIndexTree(system);
        }
        return reportDataList.stream().map(rd -> DimensionInfoHelper.getDimensionInfoBean(rd, template))
                .distinct()
                .map(this.indexTree::find)
                .collect(Collectors.toList());
    }

    public List<TreeNode> getTreeNodeListByDimensionBeanList(FundPlanSystem system, Collection<DimensionInfoBean> dimensionInfoBeans) {
        if (Objects.isNull(this.indexTree)) {
            this.getIndexTree(system);
        }
        // Builds the tree on demand, removes duplicate beans and drops keys without a node.
        return dimensionInfoBeans.stream().distinct().map(this.indexTree::find).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Returns every row on the matching nodes, which can include rows that were not passed in but
     * share a node with one that was.
     */
    public List<ReportData> getTreeNodeDataList(List<ReportData> newReportDataList) {
        List<TreeNode> treeNodeList = getTreeNodeList(newReportDataList);
        return treeNodeList.stream()
                .map(TreeNode::getDataList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(ReportData.class::cast)
                .collect(Collectors.toList());
    }

    /**
     * Keeps the first rate per currency: adding 7.1 and then 7.2 for the same currency leaves 7.1.
     * A null rate is stored as one, and a null map is recreated first.
     */
    public void addExchangeRate(Object currencyId, BigDecimal rate) {
        if (Objects.isNull(exchangeRateMap)) {
            exchangeRateMap = new HashMap<>(16);
        }
        if (Objects.isNull(rate)) {
            rate = BigDecimal.ONE;
        }
        exchangeRateMap.putIfAbsent(currencyId, rate);
    }


    /**
     * Unknown currency, or no map at all, gives a rate of one.
     */
    public BigDecimal getExchangeRate(Object currencyId) {
        if (Objects.isNull(exchangeRateMap)) {
            return BigDecimal.ONE;
        }
        return exchangeRateMap.getOrDefault(currencyId, BigDecimal.ONE);
    }

    public QueryIndexInfo<Object, ReportData> getQueryIndexInfo(FundPlanSystem system) {
        return getQueryIndexInfo(system, false);
    }

    /**
     * Cached after the first build. rebuild=true drops the cache so rows added or changed since
     * are indexed; auxiliary-info rows are never indexed.
     */
    public QueryIndexInfo<Object, ReportData> getQueryIndexInfo(FundPlanSystem system, boolean rebuild) {
        if (rebuild) {
            this.queryIndexInfo = null;
        }
        if (this.queryIndexInfo != null) {
            return this.queryIndexInfo;
        }
        this.queryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(getReportDataList(), system, rd -> !rd.isAuxiliaryInfo());
        return this.queryIndexInfo;
    }

    public void setQueryIndexInfo(QueryIndexInfo<Object, ReportData> queryIndexInfo) {
        this.queryIndexInfo = queryIndexInfo;
    }

    /**
     * Plain flag; copyReport and copyReportData carry it to the copy.
     */
    public boolean isZeroReport() {
        return zeroReport;
    }

    public void setZeroReport(boolean zeroReport) {
        this.zeroReport = zeroReport;
    }
}
