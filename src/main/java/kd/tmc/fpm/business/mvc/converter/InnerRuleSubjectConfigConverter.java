/*
 * Converts one stored rule entry into an InnerRuleSubjectConfig domain object. convert copies the
 * plain fields directly and hands the JSON-bearing fields to two private helpers. One helper turns
 * the in and out subject JSON into ordered SubjectOrder lists. The other deserializes the optional
 * accurate-match scheme. An empty JSON field yields an empty list or a null scheme rather than an
 * error.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DiffProcessModeType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.model.sumplan.AccurateMatchScheme;
import kd.tmc.fpm.business.domain.model.sumplan.InnerRuleSubjectConfig;
import kd.tmc.fpm.business.mvc.converter.control.Converter;
import kd.tmc.fpm.common.bean.SubjectCancelConfig;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * @Description 财务内部规则-抵消科目设置实体转换
 */
public class InnerRuleSubjectConfigConverter implements Converter<InnerRuleSubjectConfig> {

    @Override
    public InnerRuleSubjectConfig convert(DynamicObject config) {
        InnerRuleSubjectConfig innerRuleSubjectConfig = new InnerRuleSubjectConfig();
        // The primary key is cast straight to Long, so a pk value of any other type throws
        // ClassCastException here.
        innerRuleSubjectConfig.setId(((Long)config.getPkValue()));
        innerRuleSubjectConfig.setSeq(config.getInt("seq"));
        innerRuleSubjectConfig.setName(config.getString("entry_rulename"));
        String inConfigJson = config.getString("entry_inconfigreal_tag");
        String outConfigJson = config.getString("entry_outconfigreal_tag");
        // 入账科目
        innerRuleSubjectConfig.setInSubjectOrderList(getSubjectOrderFromJson(inConfigJson));
        // 抵消科目
        innerRuleSubjectConfig.setOutSubjectOrderList(getSubjectOrderFromJson(outConfigJson));
        // 精确匹配模式
        innerRuleSubjectConfig.setAccurateMatchMode(config.getBoolean("entry_accurate_match_mode"));
        // 差异处理方式
        String mode = config.getString("entry_diff_process_mode");
        innerRuleSubjectConfig.setDiffProcessMode(ITypeEnum.getByNumber(mode, DiffProcessModeType.class));
        // 精确匹配方案
        String schemeJson = config.getString("entry_offset_scheme_save_tag");
        // Stays null when the saved scheme tag is empty, so callers must handle a missing scheme
        // even when accurate match mode is on.
        innerRuleSubjectConfig.setScheme(getMatchSchemeFormJson(schemeJson));
        String schemeName = config.getString("entry_offset_scheme");
        innerRuleSubjectConfig.setSchemeName(schemeName);
        return innerRuleSubjectConfig;
    }

    /**
     * Uses FpmSerializeUtil rather than SerializationUtils, which the subject lists use, so the
     * two JSON kinds go through different deserializers.
     */
    private AccurateMatchScheme getMatchSchemeFormJson(String schemeJson) {
        if (EmptyUtil.isEmpty(schemeJson)) {
            return null;
        }
        return FpmSerializeUtil.deserialize(schemeJson, AccurateMatchScheme.class);
    }

    private List<InnerRuleSubjectConfig.SubjectOrder> getSubjectOrderFromJson(String configJson) {
        if (EmptyUtil.isEmpty(configJson)) {
            // Collections.emptyList is immutable, so a caller that tries to add to the list it
            // gets for an empty config fails with UnsupportedOperationException.
            return Collections.emptyList();
        }
        SubjectCancelConfig subjectCancelConfig = SerializationUtils.fromJsonString(configJson, SubjectCancelConfig.class);
        List<SubjectCancelConfig.Subject> subjectList = subjectCancelConfig.getSubjectList();
        // 解析配置科目列表
        List<InnerRuleSubjectConfig.SubjectOrder> subjectOrderList = new ArrayList<>(subjectList.size());
        // Keeps the JSON order of subjects and copies id, seq and parentId one to one. For
        // example, three subjects in the JSON give three SubjectOrder entries in the same order.
        for(SubjectCancelConfig.Subject subject : subjectList) {
            InnerRuleSubjectConfig.SubjectOrder subjectOrder = new InnerRuleSubjectConfig.SubjectOrder();
            subjectOrder.setSubjectId(subject.getId());
            subjectOrder.setSeq(subject.getSeq());
            subjectOrderList.add(subjectOrder);
            subjectOrder.setParentId(subject.getParentId());
        }
        return subjectOrderList;
    }
}
