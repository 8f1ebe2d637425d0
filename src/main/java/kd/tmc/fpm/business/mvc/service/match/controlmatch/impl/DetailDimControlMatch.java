/*
 * Narrows a group of report rows to those whose detail-dimension values agree with the detail
 * match values of a business document, then keeps only the best-scoring rows. doMatch checks the
 * report org and detail-period data, copies the group, and hands the copy plus the match info to
 * DetailDimValueMatch, which walks the original rows. Each row value is compared through a chain
 * of field matchers (string, base data, date, amount). The chain answers true if any matcher
 * agrees and scores with the first positive score. Matched rows and their matched values are
 * written into the copy; when no row matches, a MatchException is set on the copy instead.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchValue;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.helper.StringHelper;
import kd.tmc.fpm.common.utils.NumberUtils;

/**
 * 明细分析维取数
 *
 */
public class DetailDimControlMatch extends AbstractSingleGroupControlMatch  {

    /**
     * Returns the input unchanged when there are no detail match values, the report org differs or
     * the data is not detail-period data. Otherwise it returns a copy, and every write made below
     * goes to that copy.
     */
    @Override
    protected GroupReportData doMatch(MatchInfo matchInfo, GroupReportData groupReportData) {
        List<MatchValue> detailDimMatchValues = matchInfo.getDetailDimMatchValues();
        if (EmptyUtil.isEmpty(detailDimMatchValues)){
            return groupReportData;
        }

        // 报表组织不一致则跳过
        if (!Objects.equals(matchInfo.getReportOrgId(),groupReportData.getReportOrgId())){
            return groupReportData;
        }

        // 非明细期间数据则跳过
        if(!groupReportData.isDetailPeriodData()){
            return groupReportData;
        }

        List<ReportData> reportDataList = groupReportData.getReportDataList();

        GroupReportData copy = groupReportData.copy();

        // Rows are read from the original group, while the row list, the matched values and any
        // exception are written to the copy.
        DetailDimValueMatch detailDimValueMatch = new DetailDimValueMatch(copy, matchInfo);

        detailDimValueMatch.matchDetail(reportDataList);
        return copy;
    }

    /**
     * 明细维度值匹配
     */
    static class DetailDimValueMatch{

        /**
         * The group being filled in, which is the copy created by doMatch.
         */
        private GroupReportData groupReportData;
        private List<MatchValue> matchValueList;
        private MatchInfo matchInfo;
        /**
         * Holds only dimensions whose type is a detail dimension, keyed by id; a duplicate id
         * keeps the first dimension seen. Its key set decides which row values are read for
         * comparison.
         */
        private Map<Long, Dimension> dimensionMap;
        private DetailFieldMatch detailFieldMatch;

        public DetailDimValueMatch(GroupReportData groupReportData, MatchInfo matchInfo) {
            this.groupReportData = groupReportData;
            this.matchInfo = matchInfo;
            matchValueList = matchInfo.getDetailDimMatchValues();
            dimensionMap = matchValueList.stream().map(MatchValue::getDimension)
                    .filter(dimension -> dimension.getDimType().isDetailDim()).collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));

            detailFieldMatch = getDetailFieldMatchChain();
        }

        /**
         * Checks each non-main row against every match value. A row is rejected as soon as a
         * dimension that may not be skipped fails, while failing dimensions that may be skipped
         * are ignored. Main-table rows are always kept. Passing rows are then ranked by the score
         * maps, and an error is recorded only when no non-main row passes.
         */
        public void matchDetail(List<ReportData> reportDataList){
            ReportData matchedRd = null;
            // 未匹配的维度
            Map<Long, MatchValue> notMatchedMap = new HashMap<>(16);
            List<ReportData> reportDataResult = new ArrayList<>(reportDataList.size());
            // This is also true for an empty list, so an empty group is stored as is and no
            // exception is set.
            if (reportDataList.stream().allMatch(ReportData::isMainTable)) {

                groupReportData.setReportDataList(reportDataList);

                return;
            }

            // 匹配的总维度数
            Map<Long,Integer> scoreMap = new HashMap<>(reportDataList.size());
            // Keyed by row id: dimMatchScoreMap counts matched dimensions with a positive matcher
            // score, allScoreMap sums those scores, and scoreMap counts every matched dimension.
            Map<Long,Integer> dimMatchScoreMap = new HashMap<>(reportDataList.size());
            Map<Long,Integer> allScoreMap = new HashMap<>(reportDataList.size());
            // 循环行数据，逐行匹配维度
            for (ReportData reportData : reportDataList) {
                // 主表数据不做处理，都添加到结果集中
                if (reportData.isMainTable()){
                    reportDataResult.add(reportData);
                    continue;
                }
                // Entries exist only for non-main rows and are removed once a row is rejected, so
                // after the loop the maps hold exactly the passing non-main rows.
                scoreMap.putIfAbsent(reportData.getId(),0);
                dimMatchScoreMap.putIfAbsent(reportData.getId(),0);
                allScoreMap.putIfAbsent(reportData.getId(),0);
                // 当前行被匹配的维度值信息
                Map<Long, Object> targetDetailDimValueMap = DimensionInfoHelper.getDetailDimValueMap(reportData, dimensionMap.keySet(),false);
                List<MatchValue> matchedMatchValueList = new ArrayList<>(matchValueList.size());
                boolean matched = true;
                for (MatchValue matchValue : matchValueList) {
                    Long dimensionId = matchValue.getDimension().getId();
                    Object targetVal = targetDetailDimValueMap.get(dimensionId);

                    // The row has no value for this dimension, so it neither fails nor scores
                    // here.
                    if (targetVal == null){
                        continue;
                    }
                    // 有维度未匹配，并且不允许跳过
                    if (!matchValue.isMatched() && matchValue.isNotSkipIfEmpty()){
                        // Recorded only for the error message; the row is not rejected at this
                        // point.
                        notMatchedMap.put(dimensionId, matchValue);
                        continue;
                    }

                    // 有一个维度的行数据维度值和指标的维度值不相同，则该明细行不匹配
                    if (!detailFieldMatch.isMatch(matchValue, targetVal) || EmptyUtil.isEmpty(targetVal)){
                        // An empty row value counts as a mismatch even when a matcher accepts it.
                        // Rejection breaks out of the loop for this row, so later dimensions are
                        // not scored.
                        if (matchValue.isNotSkipIfEmpty()) {
                            matched = false;
                            notMatchedMap.putIfAbsent(dimensionId, matchValue);
                            scoreMap.remove(reportData.getId());
                            dimMatchScoreMap.remove(reportData.getId());
                            allScoreMap.remove(reportData.getId());
                            break;
                        }
                    } else {
                        matchedMatchValueList.add(matchValue);
                        scoreMap.computeIfPresent(reportData.getId(), (k,v) -> v + 1);
                        // For example, a base-data hit on the original id scores 2, which raises
                        // allScoreMap by 2 but dimMatchScoreMap by only 1.
                        int matchScore = detailFieldMatch.matchScore(matchValue, targetVal);
                        if (matchScore > 0){
                            dimMatchScoreMap.computeIfPresent(reportData.getId(), (k,v) -> v + 1);
                            allScoreMap.computeIfPresent(reportData.getId(), (k, v) -> v  + matchScore);
                        }
                    }
                }
                // Matched values are recorded only for passing rows, so a rejected row leaves no
                // partial matches on the group.
                if (matched){
                    reportDataResult.add(reportData);
                    // 设置匹配的维度值
                    matchedMatchValueList.forEach(matchValue -> groupReportData.addDetailMatchValue(matchValue,reportData));
                    if (matchedRd == null){
                        matchedRd = reportData;
                    }
                }
            }
            if (matchedRd != null){
                groupReportData.setReportDataList(reportDataResult);
                // The first call keeps the rows with the most matched dimensions. The second call
                // starts again from reportDataResult and, when both of its maxima are non-zero,
                // replaces that list with its own ranking.
                setTopMatchData(reportDataResult, scoreMap);
                setTopMatchData(reportDataResult, dimMatchScoreMap, allScoreMap);
                return;
            }

            // 取一个未匹配的维度用于提示
            MatchValue matchValue = notMatchedMap.values().iterator().next();

            // The dimension named here comes from a HashMap, so when several are unmatched, which
            // one appears is not fixed.
            String errorMsg = String.format(ResManager.loadKDString("业务单据“%1$s”体系“%2$s”使用业务取数规则“%3$s”匹配不到明细维度“%4$s”。",
                    "DetailDimControlMatch_0", "tmc-fpm-business", new Object[0]), matchInfo.getBillBizInfo().getBillNo(), matchInfo.getFundPlanSystem().getName(), matchInfo.getMatchRule().getNumber(), matchValue.getDimension().getName());

            MatchException matchException = new MatchException(matchInfo, errorMsg);

            // The copy keeps the report rows it was copied with, alongside the exception.
            groupReportData.setMatchException(matchException);
        }

        /**
         * 设置匹配度得分最高
         * @param reportDataResult 匹配成功的数据
         * @param scoreMap Map<Long, Integer> <ReportData#getId, 维度得分>
         */
        private void setTopMatchData(List<ReportData> reportDataResult, Map<Long, Integer> scoreMap) {
            // Keeps main rows plus the rows whose score equals the maximum. Example: scores {A:2,
            // B:3, C:3} give a maximum of 3, so A is dropped while B and C stay. An empty map or a
            // maximum of zero leaves the list unchanged.
            Integer maxScore = scoreMap.values().stream()
                    .max(Integer::compareTo)
                    .orElse(0);
            if (NumberUtils.equalsZero(maxScore)) {
                return;
            }
            Set<Long> topMatchMapSet = new HashSet<>(scoreMap.size());
            for (Map.Entry<Long, Integer> scoreEntry : scoreMap.entrySet()) {
                Integer score = scoreEntry.getValue();
                if (NumberUtils.equals(maxScore, score)) {
                    topMatchMapSet.add(scoreEntry.getKey());
                }
            }
            if (EmptyUtil.isNoEmpty(topMatchMapSet)) {
                List<ReportData> topMatchData = reportDataResult.stream()
                        .filter(i -> i.isMainTable() || topMatchMapSet.contains(i.getId()))
                        .collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(topMatchData)) {
                    groupReportData.setReportDataList(topMatchData);
                }
            }
        }

        /**
         * 设置匹配度得分最高
         * @param reportDataResult 匹配成功的数据
         * @param dimMatchScoreMap Map<Long, Integer> <ReportData#getId, 维度总数得分>
         * @param scoreMap Map<Long, Integer> <ReportData#getId, 维度得分>
         */
        private void setTopMatchData(List<ReportData> reportDataResult, Map<Long, Integer> dimMatchScoreMap, Map<Long, Integer> scoreMap) {
            // Ranks rows by two scores: the count of positively scored dimensions, and the summed
            // score (the map passed in as scoreMap is allScoreMap from matchDetail). Rows that
            // reach both maxima win; if no row reaches both, the rows with the top count win.
            Integer dimMatchMaxScore = dimMatchScoreMap.values().stream()
                    .max(Integer::compareTo)
                    .orElse(0);
            Integer allMaxScore = scoreMap.values().stream()
                    .max(Integer::compareTo)
                    .orElse(0);
            if (dimMatchMaxScore == 0 || allMaxScore == 0) {
                return;
            }
            // <ReportData#getId, 维度总数得分>
            Set<Long> topMatchMapSet = getSameScoreDataIdSet(dimMatchScoreMap, dimMatchMaxScore);
            // <ReportData#getId, 维度得分>
            Set<Long> allMaxScoreDataIdSet = getSameScoreDataIdSet(scoreMap, allMaxScore);
            if (topMatchMapSet.isEmpty() || allMaxScoreDataIdSet.isEmpty()) {
                return;
            }
            // topMatchMapSet与allMaxScoreDataIdSet的交集
            Set<Long> sameDimMatchMaxScoreDataIdSet = topMatchMapSet.stream()
                    .filter(allMaxScoreDataIdSet::contains)
                    .collect(Collectors.toSet());

            // Example: A has count 2 and sum 3, B has count 2 and sum 2, C has count 1 and sum 4.
            // The top count gives {A, B} and the top sum gives {C}; the intersection is empty, so
            // A and B are kept. If C's sum were 2, the top sum would be {A} and only A would stay.
            List<ReportData> topMatchData = sameDimMatchMaxScoreDataIdSet.isEmpty() ?
                    reportDataResult.stream()
                            .filter(i -> i.isMainTable() || topMatchMapSet.contains(i.getId()))
                            .collect(Collectors.toList())
                    : reportDataResult.stream()
                    .filter(i -> i.isMainTable() || sameDimMatchMaxScoreDataIdSet.contains(i.getId()))
                    .collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(topMatchData)) {
                groupReportData.setReportDataList(topMatchData);
            }
        }

        /**
         * 获取同维度得分关联的数据Set
         * @param scoreMap Map<Long, Integer> <ReportData#getId, 维度得分>
         * @param score 指定的维度得分
         * @return <ReportData#getId, 维度得分>等于score的维度得分
         */
        private Set<Long> getSameScoreDataIdSet(Map<Long, Integer> scoreMap, Integer score) {
            // Collects the row ids whose score compares equal to the given score; an empty map
            // yields an empty set.
            Set<Long> topMatchMapSet = new HashSet<>(scoreMap.size());
            for (Map.Entry<Long, Integer> scoreEntry : scoreMap.entrySet()) {
                Integer currScore = scoreEntry.getValue();
                if (currScore.compareTo(score) == 0) {
                    topMatchMapSet.add(scoreEntry.getKey());
                }
            }
            return topMatchMapSet;
        }

    }

    /**
     * 数值匹配
     */
    static class AmountFieldMatch implements DetailFieldMatch{

        /**
         * Applies only to amount-type dimensions. Numbers that are equal by value match regardless
         * of scale or type, so BigDecimal 1.0 and 1.00, or Integer 5 and the string "5.00", all
         * agree.
         */
        @Override
        public boolean isMatch(MatchValue matchValue, Object targetVal) {

            if (!(matchValue.getDimension().getMemberType() == MemberType.AMOUNT)){
                return false;
            }

            Object val = matchValue.getMatchValue();
            if (Objects.isNull(val) || Objects.isNull(targetVal)){
                return false;
            }

            if (Objects.equals(val, targetVal)){
                return true;
            }

             if ((val instanceof BigDecimal) && (targetVal instanceof BigDecimal)){
                return ((BigDecimal) val).compareTo((BigDecimal) targetVal) == 0;
            }
             // 类型不一致时，将两个值都转换为统一的BigDecimal，再进行比较
             BigDecimal bigDecimalVal =  new BigDecimal(StringHelper.getStringValue(val));
             // Both sides are converted through their string form; a form that is not a valid
             // number makes the BigDecimal constructor throw NumberFormatException.
             BigDecimal bigDecimalTargetVal = new BigDecimal(StringHelper.getStringValue(targetVal));
            return bigDecimalVal.compareTo(bigDecimalTargetVal) == 0;
        }

        @Override
        public int matchScore(MatchValue matchValue, Object targetVal) {
            return isMatch(matchValue, targetVal) ? 1 : 0;
        }
    }

    /**
     * 日期匹配
     */
    static class DateFieldMatch implements DetailFieldMatch{

        /**
         * Compares at day precision: time of day is dropped before comparing, so two Dates on the
         * same day match.
         */
        private static final String format = "yyyy-MM-dd";

        @Override
        public boolean isMatch(MatchValue matchValue, Object targetVal) {

            if (!(matchValue.getDimension().getMemberType() == MemberType.DATE)){
                return false;
            }

            Object val = matchValue.getMatchValue();

            String dateStringVal = getDateStringVal(val);
            String dateStringTargetVal = getDateStringVal(targetVal);

            return Objects.equals(dateStringVal, dateStringTargetVal);
        }

        @Override
        public int matchScore(MatchValue matchValue, Object targetVal) {
            return isMatch(matchValue, targetVal) ? 1 : 0;
        }

        /**
         * Normalizes a Date or a string to yyyy-MM-dd text. An empty value, or a string that
         * parses to null, becomes an empty string.
         */
        private String getDateStringVal(Object val){

            if (EmptyUtil.isEmpty(val)){
                return "";
            }

            if (val instanceof Date){
                Date date = (Date)val;

                return DateUtils.formatString(date,format);
            }

            Date date = DateUtils.stringToDate(StringHelper.getStringValue(val), format);

            if (Objects.isNull(date)){
                return "";
            }

            return DateUtils.formatString(date, format);
        }
    }

    /**
     * 基础资料匹配 或属性列匹配
     **/
    static class BaseDataFieldMatch implements DetailFieldMatch{
        /**
         * Applies to any member type. It matches when the value equals the row value or, when the
         * match value is a List, when any element equals the row value.
         */
        @Override
        public boolean isMatch(MatchValue matchValue, Object targetVal) {
            Object val = matchValue.getMatchValue();

            if (Objects.equals(val, targetVal)){
                return true;
            }

            if (!(val instanceof List)){
                return false;
            }

            List valList = (List) val;

            for (Object pk : valList) {
                if (Objects.equals(pk, targetVal)){
                    return true;
                }
            }

            return false;
        }

        /**
         * Mirrors isMatch but ranks the hit: direct equality scores 1, and a List element scores 2
         * when it is also the original base data id, 1 otherwise. Example: a value of [10, 11]
         * with original id 10 scores 2 for row value 10 and 1 for row value 11.
         */
        @Override
        public int matchScore(MatchValue matchValue, Object targetVal) {
            Object val = matchValue.getMatchValue();
            if (Objects.equals(val, targetVal)){
                return 1;
            }

            if (!(val instanceof List)){
                return 0;
            }

            List valList = (List) val;

            for (Object pk : valList) {
                if (Objects.equals(pk, targetVal)){
                    if (Objects.nonNull(matchValue.getOriginalBaseDataId()) && Objects.equals(matchValue.getOriginalBaseDataId(),targetVal)) {
                        return 2;
                    }
                    return 1;
                }
            }
            return 0;
        }
    }

    /**
     * addFirst prepends, so the chain runs string, base data, date, then amount. matchScore
     * returns the first positive score in that order, so a later matcher's score counts only when
     * every earlier matcher scores 0.
     */
    static DetailFieldMatch getDetailFieldMatchChain(){

         return  new DetailFieldMatchChainNode(new AmountFieldMatch())
                .addFirst(new DateFieldMatch())
                .addFirst(new BaseDataFieldMatch())
                 .addFirst(new StringFieldMatch());
    }

    /**
     * 文本匹配
     */
    static class StringFieldMatch implements DetailFieldMatch{

        /**
         * Applies to any member type. A null row value always matches. Otherwise the string forms
         * are compared only when the match value is flagged as matched, and an unmatched value
         * never matches.
         */
        @Override
        public boolean isMatch(MatchValue matchValue, Object targetVal) {

            if (Objects.isNull(targetVal)){
                return true;
            }

            if (matchValue.isMatched()){

                return Objects.equals(StringHelper.getStringValue(matchValue.getMatchValue()), StringHelper.getStringValue(targetVal));
            }

            return false;
        }

        @Override
        public int matchScore(MatchValue matchValue, Object targetVal) {
            return isMatch(matchValue, targetVal) ? 1 : 0;
        }
    }

    /**
     * 匹配器链，任意其中的匹配器匹配到，则返回匹配成功
     */
    static class DetailFieldMatchChainNode implements DetailFieldMatch{

        /**
         * The matcher at this node; next is the rest of the chain and is null at the tail.
         */
        private DetailFieldMatch detailFieldMatch;

        private DetailFieldMatchChainNode next;

        public DetailFieldMatchChainNode(DetailFieldMatch detailFieldMatch) {
            this.detailFieldMatch = detailFieldMatch;
        }

        public DetailFieldMatchChainNode(DetailFieldMatch detailFieldMatch, DetailFieldMatchChainNode next) {
            this.detailFieldMatch = detailFieldMatch;
            this.next = next;
        }

        /**
         * Returns a new head and leaves this node unchanged, so only the returned node sees the
         * added matcher.
         */
        public DetailFieldMatchChainNode addFirst(DetailFieldMatch detailFieldMatch){
            return new DetailFieldMatchChainNode(detailFieldMatch, this);
        }


        /**
         * Stops at the first matcher that returns true, walking next recursively.
         */
        @Override
        public boolean isMatch(MatchValue matchValue, Object targetVal) {

            boolean match = detailFieldMatch.isMatch(matchValue, targetVal);

            if (match){
                return true;
            }

            if (Objects.nonNull(next)){
                return next.isMatch(matchValue, targetVal);
            }

            return false;
        }

        @Override
        public int matchScore(MatchValue matchValue, Object targetVal) {
            int score = detailFieldMatch.matchScore(matchValue, targetVal);

            if (score > 0) {
                return score;
            }

            if (Objects.nonNull(next)) {
                return next.matchScore(matchValue, targetVal);
            }

            return 0;
        }
    }

    /**
     * Contract shared by the matchers and the chain nodes: isMatch decides pass or fail, and
     * matchScore ranks a pass.
     */
    interface DetailFieldMatch {
        boolean isMatch(MatchValue matchValue, Object targetVal);

        /**
         * 匹配度
         * @return 匹配度，0则为匹配失败
         */
        int matchScore(MatchValue matchValue, Object targetVal);
    }


}
