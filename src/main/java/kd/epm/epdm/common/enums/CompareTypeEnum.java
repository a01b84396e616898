/*
 * Turns a compare code into one of thirteen compare types by matching it against the lower-case
 * name of each constant.
 */
package kd.epm.epdm.common.enums;

/**
 * 筛选条件比较方式，编码为常量名的小写形式（eq、not_in ...）。
 */
public enum CompareTypeEnum {

    EQ, NEQ, GT, GTE, LE, LTE, IN, NOT_IN, CONTAINS, STARTS_WITH, ENDS_WITH, IS_NULL, IS_NOT_NULL;

    /**
     * 按编码取比较方式：null 返回 null，未知编码抛出 IllegalArgumentException。
     */
    public static CompareTypeEnum get(String code) {
        if (code == null) {
            return null;
        }
        for (CompareTypeEnum type : values()) {
            // The match is exact, so EQ in capitals or eq with spaces around it finds nothing and
            // ends in the exception below.
            if (type.name().toLowerCase().equals(code)) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown compare type: " + code);
    }
}
