/*
 * Codes of the settlementtype field on bd_settlementtype: MONEY is "1" and COLLECT is "2".
 */
package kd.bos.ext.fi.botp.enums;

/**
 * Settlement type categories, the settlementtype code of a bd_settlementtype.
 */
public enum SettleMentTypeEnum {
    MONEY("1"),
    COLLECT("2");

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
