package sms.pay.core;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing SDK, which can't be had. It answers as a phone with no billing
 * service would: no operator, no device ids, and no SMS to send, so every purchase stays unpaid.
 */
public class SmsHelper {
    public SmsHelper(MIDlet midlet) {
    }

    public static int getPayMode() {
        return 0;
    }

    /**
     * Operator code and SMS address. No operator answers here: the code is empty and the address
     * is the operator's service number 0, which the host's Connector can't reach by SMS.
     */
    public static String[] getOperatorInfo(int kind) {
        return new String[] { "", "0" };
    }

    public static String getDeviceId() {
        return "";
    }

    public static String getSubscriberId() {
        return "";
    }

    public static String getNetworkCode() {
        return "";
    }

    public static String getCountryCode() {
        return "";
    }

    public static String getAppVersion() {
        return "";
    }

    /** The SMS body and address for a fee type: none, so the caller treats the purchase as failed. */
    public String[] requestSms(int smsType, int channel) {
        return null;
    }
}
