/*
 * Emptiness test, change comparison and message building. isNull decides what counts as empty for
 * text, arrays, collections and maps, and isRealChanged builds on it so that two empty values
 * count as unchanged. getErrDetail joins an operation's message with all its error messages.
 */
package kd.occ.ocbase.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 通用工具
 */
public class CommonUtils {
    /**
     * 为空：null、空白文本、空数组、空集合或空映射
     */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // Trimmed, so blank text such as "  " counts as empty, like "".
            return obj.toString().trim().isEmpty();
        }
        if (obj.getClass().isArray()) {
            // Array.getLength works for primitive arrays as well as object arrays.
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        // Any other object, such as a number, is never empty.
        return obj instanceof Map && ((Map<?, ?>) obj).isEmpty();
    }

    /**
     * 新旧值是否真正不同：null 与 "" 视为相同，数值按大小比较，数据对象按主键比较
     */
    public static boolean isRealChanged(Object oldValue, Object newValue) {
        if (isNull(oldValue) || isNull(newValue)) {
            // One side empty: changed only if the other is not, so null against "" is false and
            // null against "x" is true.
            return isNull(oldValue) != isNull(newValue);
        }
        if (oldValue instanceof Number && newValue instanceof Number) {
            // Compared through their text as BigDecimal, so 8 and 8.00, or an Integer 2 and a Long
            // 2, count as unchanged.
            return new BigDecimal(oldValue.toString()).compareTo(new BigDecimal(newValue.toString())) != 0;
        }
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            // Data objects are compared by key only, so two loaded copies of the same row count as
            // unchanged.
            return !Objects.equals(((DynamicObject) oldValue).getPkValue(), ((DynamicObject) newValue).getPkValue());
        }
        return !oldValue.equals(newValue);
    }

    /**
     * 操作结果的提示信息及错误信息
     */
    public static String getErrDetail(OperationResult result) {
        // The trailing space separates the message from the error text that follows; an empty
        // message adds nothing.
        String message = isNull(result.getMessage()) ? "" : result.getMessage() + " ";
        return message + OperationResultUtil.getValidateErrorMessage(result);
    }
}
