/*
 * The value of a source bill field named by its tag ("field" or "entry.field"), read from the
 * plain source row; a referenced base data gives its id.
 */
package kd.tmc.fpm.business.service.ie.gather.service.parse.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.service.ie.gather.helper.MetadateDealHelper;
import kd.tmc.fpm.business.service.ie.gather.service.parse.ICondiExpressParse;

/**
 * 源单字段取值
 */
public class SourceBillExpressParseServiceImpl implements ICondiExpressParse<String> {

    @Override
    public Object parse(DynamicObject bill, String express) {
        if (express == null) {
            return null;
        }
        Object value = bill.get(MetadateDealHelper.plainName(express));
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
