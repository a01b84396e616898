/*
 * Five business object types, each paired with the code text that getValue returns; this enum
 * defines no lookup from a code back to its constant.
 */
package kd.epm.epdm.business.di.enums;

/**
 * 采集任务业务对象类型，value 与 epdm_etl_task.bizobject 一致。
 */
public enum BizObjectEnum {

    GENERAL_VOUCHER("gl_voucher"),
    SUBJECT_BALANCE("gl_balance"),
    CASH_FLOW("gl_cashflow"),
    GENERAL_AGING("gl_aging"),
    FA_ASSET_VALUE_CHANGE("fa_valuechange");

    private final String value;

    BizObjectEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
