/*
 * Source bill change status codes; both validators treat B as a change in progress.
 */
package kd.occ.ocbase.common.enums.changemodel;

/**
 * 源单变更状态
 */
public enum BizChangeStatusEnum {
    // 变更中
    CHANGING("B"),
    // 已变更
    CHANGED("C");

    private final String value;

    BizChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
