/*
 * Defines how a gather service maps one source bill to target bills of type T, and resolves the
 * value of a mapped target field. gather has no working default, so each implementation supplies
 * its own. getValue picks one of three ways by the mapping's value type: return a constant, read a
 * source field, or evaluate a formula.
 */
package kd.tmc.fpm.business.service.ie.gather.service.gather;

import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.CRCondition;
import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.service.ie.gather.model.FieldMapRelation;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.business.service.ie.gather.service.parse.ICondiExpressParse;
import kd.tmc.fpm.business.service.ie.gather.service.parse.impl.FormulaExpressParseServiceImpl;
import kd.tmc.fpm.business.service.ie.gather.service.parse.impl.SourceBillExpressParseServiceImpl;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * <h1>采集服务接口</h1>
 */
public interface IGatherService<T> {

    /**
     * 根据规则映射采集数据到目标单据
     *
     * <p>
     *     返回Tuple<T,T>, item1 返回修改数据，item2返回新增数据
     * </p>
     * @param scheme    采集方案
     * @param sourcebill    来源单
     */
    default Tuple<T,T> gather(IntelligentGatherScheme scheme, DynamicObject sourcebill) throws Exception {
        // The default returns no tuple at all, not an empty one, so a caller that reads item1 or
        // item2 needs an implementation that overrides this method.
        return null;
    }

    /**
     * 根据映射关系获取字段取值
     * @param mappingRelation 映射关系
     * @param sourceBill 单据数据
     * @param fldProperties 字段属性
     * @return 字段取值
     * @throws Exception 取值解析异常
     */
    default Object getValue(FieldMapRelation mappingRelation, DynamicObject sourceBill, Map<String, DynamicProperty> fldProperties) throws Exception {
        GetValueTypeEnum valueType = mappingRelation.getGetValueType();
        Object value = null;
        String express = mappingRelation.getGetValExpress();
        // A constant is the expression string itself, returned without any type conversion.
        if (GetValueTypeEnum.CONSTANT == valueType){
            value = express;
        }else if(GetValueTypeEnum.SOURCE_FIELD == valueType){
            // For a source field, the field tag replaces the value expression, so the expression
            // is not used in this case.
            express = mappingRelation.getSourceFieldTag();
            ICondiExpressParse<String> parse = new SourceBillExpressParseServiceImpl();
            value = parse.parse(sourceBill, express);
        }else if(GetValueTypeEnum.CALC_FORMULA == valueType){
            ICondiExpressParse<CRCondition> parse = new FormulaExpressParseServiceImpl(fldProperties);
            // For a formula, the expression holds a serialized CRCondition, which is rebuilt and
            // then evaluated against the source bill using the field properties.
            CRCondition condition = FpmSerializeUtil.deserialize(express, CRCondition.class);
            value = parse.parse(sourceBill, condition);
        }else{
            // Any other value type, including a null one, fails here with a message naming the
            // target field, so a mapping with no value type stops the whole gather of that source
            // bill.
            String tipMsg = ResManager.loadKDString("当前智能采集方案的“%1$s”目标单字段没有对应的取值类型，请检查智能采集方案配置。",
                    "IGatherService_0", "tmc-fpm-business", new Object[0]);
            throw new KDBizException(String.format(tipMsg, mappingRelation.getTargetFieldName()));
        }
        return value;
    }
}
