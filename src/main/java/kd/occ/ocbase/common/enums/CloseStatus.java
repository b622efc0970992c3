/*
 * Row close status whose toString gives the stored code; NORMAL stores A, as saveOrder writes.
 */
package kd.occ.ocbase.common.enums;

/**
 * 行关闭状态，toString 为存储的编码
 */
public enum CloseStatus {
    // 正常
    NORMAL("A");

    private final String value;

    CloseStatus(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
