package smsnet;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

/**
 * A text message of the stand-in SMS network (see SmsNetwork): the address it goes to, or, once
 * arrived, the address it came from; its text; the time it was sent, for one that arrived.
 */
final class SmsMessage implements TextMessage {

    private String address;
    private String text;
    private final Date timestamp;

    SmsMessage(String address, String text, Date timestamp) {
        this.address = address;
        this.text = text;
        this.timestamp = timestamp;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getPayloadText() {
        return text;
    }

    public void setPayloadText(String text) {
        this.text = text;
    }
}
