/*
 * Single-constant change type whose ADDNEW takes its code from BizChangeTypeEnum.ADDNEW, so both
 * give A.
 */
package kd.occ.ocbase.common.enums.changemodel;

/**
 * 变更类型：新增行的标记，与 BizChangeTypeEnum.ADDNEW 同值
 */
public enum ChangeTypeEnum {
    // 新增
    ADDNEW(BizChangeTypeEnum.ADDNEW.getValue());

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
