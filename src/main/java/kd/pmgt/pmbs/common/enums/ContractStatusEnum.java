/*
 * Gives the numbers of the preset contract status records, 01 draft through 04 running; the code
 * loads a status record by matching its number to one of these values.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 合同状态：暂存、待审批、已审批、执行中，取值为 pmct_contractstatus 的编码
 */
public enum ContractStatusEnum {
    INDRAFT("01"),
    INAUDIT("02"),
    APPROVED("03"),
    RUNNING("04");

    private final String value;

    ContractStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
