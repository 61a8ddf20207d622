/*
 * Payment channel codes the converter writes into a payment bill's paymentchannel field.
 */
package kd.bos.ext.fi.botp.enums;

/**
 * Payment channels: counter, online bank, bank-enterprise link.
 */
public enum PaymentChannelEnum {
    COUNTER("counter"),
    ONLINEBANK("onlinebank"),
    BEI("bei");

    private final String value;

    PaymentChannelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
