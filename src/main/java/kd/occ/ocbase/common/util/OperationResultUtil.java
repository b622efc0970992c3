/*
 * Joins the messages of all error infos in an operation result with semicolons, giving empty text
 * when there are none.
 */
package kd.occ.ocbase.common.util;

import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * 操作结果工具
 */
public class OperationResultUtil {
    /**
     * 操作结果中的校验错误信息，以分号连接
     */
    public static String getValidateErrorMessage(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining(";"));
    }
}
