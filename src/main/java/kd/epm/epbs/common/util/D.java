/*
 * Turns a value into BigDecimal, or into Long through it; null or blank text gives zero, and other
 * non-numeric text throws NumberFormatException.
 */
package kd.epm.epbs.common.util;

import java.math.BigDecimal;

/**
 * 数值转换：Number 或其文本转为 Long / BigDecimal，null 或空白为 0。
 */
public class D {

    public static Long l(Object o) {
        // longValue drops any fraction, so 1.9 gives 1.
        return n(o).longValue();
    }

    public static BigDecimal n(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        String text = o == null ? "" : o.toString().trim();
        return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }
}
