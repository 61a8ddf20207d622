/*
 * Counterparty types whose values are the entity numbers stored in payee and counterparty type
 * fields.
 */
package kd.bos.ext.fi.botp.enums;

/**
 * Counterparty types; the value is the entity number of the counterparty.
 */
public enum AsstActTypeEnum {
    SUPPLIER("bd_supplier"),
    CUSTOMER("bd_customer");

    private final String value;

    AsstActTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
