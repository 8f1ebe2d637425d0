/*
 * Bundles the inputs for mapping a document onto dimension members: the bill match rule, the
 * bill's business info, the fund plan system, an untyped business object and an optional callback.
 * It can be filled through the constructor, through setters or through the nested builder, which
 * collects the same five values and passes them to the constructor. T is the type of the second
 * argument the callback receives alongside a Dimension. Nothing here invokes the callback.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.util.function.BiConsumer;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

/**
 * 维度成员匹配入参
 */
public class DimensionMemberMappingParam<T> {

    /**
     * 单据匹配规则
     */
    private BillMatchRule billMatchRule;

    /**
     * 单据业务参数信息
     */
    private BillBizInfo billBizInfo;

    /**
     * 资金表式体系
     */
    private FundPlanSystem fundPlanSystem;

    /**
     * 业务参数
     */
    private Object businessDTO;

    /**
     * 额外的回调方法
     */
    private BiConsumer<Dimension, T> callBack;

    public DimensionMemberMappingParam() {
    }

    /**
     * The argument order differs from the field order, since the callback comes before
     * businessDTO.
     */
    public DimensionMemberMappingParam(BillMatchRule billMatchRule, BillBizInfo billBizInfo, FundPlanSystem fundPlanSystem, BiConsumer<Dimension, T> callBack, Object businessDTO) {
        this.billMatchRule = billMatchRule;
        this.billBizInfo = billBizInfo;
        this.fundPlanSystem = fundPlanSystem;
        this.callBack = callBack;
        this.businessDTO = businessDTO;
    }

    public BillMatchRule getBillMatchRule() {
        return billMatchRule;
    }

    public void setBillMatchRule(BillMatchRule billMatchRule) {
        this.billMatchRule = billMatchRule;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
        this.fundPlanSystem = fundPlanSystem;
    }

    public BiConsumer<Dimension, T> getCallBack() {
        return callBack;
    }

    public void setCallBack(BiConsumer<Dimension, T> callBack) {
        this.callBack = callBack;
    }

    /**
     * Typed as Object, so callers must cast it back to whatever type they stored.
     */
    public Object getBusinessDTO() {
        return businessDTO;
    }

    public void setBusinessDTO(Object businessDTO) {
        this.businessDTO = businessDTO;
    }

    /**
     * Static generic factory; where the type cannot be inferred, supply it explicitly, as in
     * DimensionMemberMappingParam.<Foo>builder().
     */
    public static <U> DimensionMemberMappingParamBuilder<U> builder() {
        return new DimensionMemberMappingParamBuilder<>();
    }

    /**
     * Unset values stay null and build performs no checks; one builder can be built several times,
     * and every result shares the same references.
     */
    public static class DimensionMemberMappingParamBuilder<U> {

        private BillMatchRule billMatchRule;
        private BillBizInfo billBizInfo;
        private FundPlanSystem fundPlanSystem;
        private BiConsumer<Dimension, U> callBack;
        /**
         * 业务参数
         */
        private Object businessDTO;

        public DimensionMemberMappingParamBuilder() {
        }

        public DimensionMemberMappingParamBuilder<U> billMatchRule(BillMatchRule billMatchRule) {
            this.billMatchRule = billMatchRule;
            return this;
        }

        public DimensionMemberMappingParamBuilder<U> billBizInfo(BillBizInfo billBizInfo) {
            this.billBizInfo = billBizInfo;
            return this;
        }

        public DimensionMemberMappingParamBuilder<U> fundPlanSystem(FundPlanSystem fundPlanSystem) {
            this.fundPlanSystem = fundPlanSystem;
            return this;
        }

        /**
         * The callback's second argument type U becomes the T of the built param.
         */
        public DimensionMemberMappingParamBuilder<U> callBack(BiConsumer<Dimension, U> callBack) {
            this.callBack = callBack;
            return this;
        }

        public DimensionMemberMappingParamBuilder<U> businessDTO(Object businessDTO) {
            this.businessDTO = businessDTO;
            return this;
        }

        /**
         * Passes callBack before businessDTO to match the constructor's parameter order.
         */
        public DimensionMemberMappingParam<U> build() {
            return new DimensionMemberMappingParam<>(billMatchRule, billBizInfo, fundPlanSystem, callBack, businessDTO);
        }
    }
}
