/*
 * Change type codes of a change bill row; editChangeBill writes B to update a row and C to cancel
 * one.
 */
package kd.occ.ocbase.common.enums.changemodel;

/**
 * 变更单分录行的变更类型
 */
public enum BizChangeTypeEnum {
    // 新增
    ADDNEW("A"),
    // 修改
    UPDATE("B"),
    // 取消
    CANCEL("C");

    private final String value;

    BizChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
