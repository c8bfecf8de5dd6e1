/*
 * Gives the billstatus letters; the runner writes B on submit, C on audit, and A on unaudit and
 * unsubmit.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 单据状态：暂存、已提交、已审核（billstatus 的取值）
 */
public enum StatusEnum {
    TEMPSAVE("A"),
    UNCHECKED("B"),
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
