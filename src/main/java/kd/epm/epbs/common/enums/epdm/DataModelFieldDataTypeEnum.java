/*
 * Names four field types by code and turns raw filter text into a value of one of them; getBy
 * finds the type for a code, then parseObject parses the text for that type.
 */
package kd.epm.epbs.common.enums.epdm;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * 数据模型字段类型，code 与筛选条件的 filter_type 一致。
 */
public enum DataModelFieldDataTypeEnum {

    TEXT("text"),
    INTEGER("integer"),
    DECIMAL("decimal"),
    DATE("date");

    private final String code;

    DataModelFieldDataTypeEnum(String code) {
        this.code = code;
    }

    /** 按 code 取类型，未知时返回 null。 */
    public static DataModelFieldDataTypeEnum getBy(String code) {
        for (DataModelFieldDataTypeEnum type : values()) {
            // Equals is called on the constant's code, so a null code matches nothing and getBy
            // returns null instead of throwing.
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /** 将原始文本转为本类型的值：String、Long、BigDecimal 或 java.util.Date（yyyy-MM-dd）。 */
    public Object parseObject(String raw) throws ParseException {
        switch (this) {
            case INTEGER:
                // Blank text or a fraction such as 1.5 throws NumberFormatException, which
                // parseObject does not declare.
                return Long.valueOf(raw);
            case DECIMAL:
                return new BigDecimal(raw);
            case DATE:
                return new SimpleDateFormat("yyyy-MM-dd").parse(raw);
            default:
                return raw;
        }
    }
}
