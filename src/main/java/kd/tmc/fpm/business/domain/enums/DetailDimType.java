/*
 * Lists the detail dimension kinds with their lowercase number codes and an optional extension
 * value. Plain constants carry only a code. BANK_CATE, BANK_ACCOUNT and BUSINESS_PARTNER carry an
 * entity key string, and CONNTERPARTY_TYPE carries a localized JSON list of key/value options.
 * getDimsionByNumber resolves a code to a constant, and the isExtra helpers build on that lookup
 * to classify the extension slots.
 */
package kd.tmc.fpm.business.domain.enums;

import java.util.Arrays;
import java.util.List;

import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 明细维度
 *
 */
public enum DetailDimType {

	/**
	 * The bridge text is a JSON array that pairs entity keys with labels. getExtVal returns it as
	 * the loaded string, not as a parsed structure.
	 */
	CONNTERPARTY_TYPE("connterparty_type", new MultiLangEnumBridge("[{\"key\":\"bd_customer\",\"value\":\"客户\"},{\"key\":\"bd_supplier\",\"value\":\"供应商\"},{\"key\":\"bos_user\",\"value\":\"职员\"},{\"key\":\"bos_org\",\"value\":\"公司\"}]", "DetailDimType_0", "tmc-fpm-business")),
	COUNTERPARTY_NAME("counterparty_name"),

	INVEST_FIN_CATE("invest_fin_cate"),
	BANK_CATE("bank_cate", "bd_bankcgsetting"), // 业务类别（业务类别设置表）
	CONTRACT_NO("contract_no"), // 合同编号
	CONTRACT_NAME("contract_name"), // 合同名称

	PLAN_DATE("plan_date"),
	PLAN_AMOUNT("plan_amount"),

	BANK_ACCOUNT("bank_account", "bd_accountbanks"),
	BUSINESS_PARTNER("business_partner", "bd_bizpartner"),

	EXTRA_1("extra_1"),
	EXTRA_2("extra_2"),
	EXTRA_3("extra_3"),
	EXTRA_4("extra_4"),
	EXTRA_5("extra_5"),
	EXTRA_6("extra_6"),
	EXTRA_7("extra_7"),
	EXTRA_8("extra_8"),
	EXTRA_9("extra_9"),
	EXTRA_10("extra_10"),
	EXTRA_11("extra_11"),
	EXTRA_12("extra_12"),
	EXTRA_13("extra_13"),
	EXTRA_14("extra_14"),
	EXTRA_15("extra_15"),
	EXTRA_16("extra_16"),
	EXTRA_17("extra_17"),
	EXTRA_18("extra_18"),
	EXTRA_19("extra_19"),
	EXTRA_20("extra_20"),
	EXTRA_21("extra_21"),
	EXTRA_22("extra_22"),

	REMARK("remark");

	private String number;
	private Object extVal;

	DetailDimType(String number){
		this.number = number;
	}

	DetailDimType(String number, Object extVal) {
		this.number = number;
		this.extVal = extVal;
	}

	public String getNumber() {
		return number;
	}

	public Object getExtVal() {
		// Only a bridge value is localized. Entity key strings are returned unchanged, and
		// constants built with the one-argument constructor return null.
		if (extVal instanceof MultiLangEnumBridge) {
			return ((MultiLangEnumBridge) extVal).loadKDString();
		} else {
			return extVal;
		}
	}

	@SdkDeprecated
	public static DetailDimType getDimsionByNumber(String number) {
		// The comparison is called on the argument, so a null code throws NullPointerException. An
		// unmatched code returns null.
		for (DetailDimType mt : DetailDimType.values()) {
			if (number.equalsIgnoreCase(mt.getNumber())) {
				return mt;
			}
		}
		return null;
	}

	/**
	 * 是否属于扩展维度（extra_1 至 extra_20）
	 */
	public static boolean isExtraField(DetailDimType detailDimType){
		// Only EXTRA_1 to EXTRA_20 are in this list, so EXTRA_21 and EXTRA_22 return false, as
		// null does.
		List<DetailDimType> list = Arrays.asList(EXTRA_9,EXTRA_10,EXTRA_11,EXTRA_12,EXTRA_13,EXTRA_14,EXTRA_15,EXTRA_16,EXTRA_17,EXTRA_18,EXTRA_19,EXTRA_20,
				EXTRA_1,EXTRA_2,EXTRA_3,EXTRA_4,EXTRA_5,EXTRA_6,EXTRA_7,EXTRA_8);
		return list.contains(detailDimType);
	}

	/**
	 * 属于扩展维度
	 */
	public static boolean isExtraCode(String key){
		// An unknown key resolves to null and so returns false, but a null key throws from the
		// lookup.
		return DetailDimType.isExtraField(DetailDimType.getDimsionByNumber(key));
	}

	/**
	 * 是否属于扩展维度
	 */
	public boolean isExtraField(){
		return isExtraField(this);
	}
}
