/*
 * Holds the one strategic agreement state the code names; the tests store an agreement whose
 * agreementstate is this value so that it applies to a contract.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 战略协议状态（agreementstate 的取值）
 */
public enum AgreementStatusEnum {
    EFFECTING("effecting");

    private final String value;

    AgreementStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
