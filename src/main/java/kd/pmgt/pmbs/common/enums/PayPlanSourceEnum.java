/*
 * Names where a payment plan came from; the item helpers receive CONTRACT, whose value is the
 * string "contract".
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 款项计划来源
 */
public enum PayPlanSourceEnum {
    CONTRACT("contract");

    private final String value;

    PayPlanSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
