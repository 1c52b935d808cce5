/*
 * Carries one mail message's fields as plain values that its accessors store and return unchanged.
 */
package coldfusion.exchange;

import java.util.Date;

/**
 * A mail message. The message type is 0 (other), 1 (mail), 2 (any meeting message), 3 (meeting
 * request), 4 (meeting response) or 5 (meeting cancellation); importance is Low, Normal or High.
 */
public class ExchangeMessage extends ExchangeAbstractObject {
    private String fromId;
    private String toId;
    /**
     * cc and bcc are single strings, like the sender and recipient; this class does not split or
     * parse them.
     */
    private String cc;
    private String bcc;
    private String folder;
    private String importance;
    private String sensitivity;
    /**
     * A Boolean, so null, meaning never set, stays distinct from false.
     */
    private Boolean read;
    /**
     * Starts at -1, outside the 0 to 5 codes, so an unset type can be told apart from 0 (other).
     * The setter accepts any int.
     */
    private int messageType = -1;
    private String meetingResponseType;
    private String meetingUID;
    private Date timeSent;

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getBcc() {
        return bcc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getImportance() {
        return importance;
    }

    public void setImportance(String importance) {
        this.importance = importance;
    }

    public String getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(String sensitivity) {
        this.sensitivity = sensitivity;
    }

    /**
     * Returns a Boolean despite the is-prefix. Unboxing the result into a boolean throws a
     * NullPointerException when read was never set.
     */
    public Boolean isRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getMeetingResponseType() {
        return meetingResponseType;
    }

    public void setMeetingResponseType(String meetingResponseType) {
        this.meetingResponseType = meetingResponseType;
    }

    public String getMeetingUID() {
        return meetingUID;
    }

    public void setMeetingUID(String meetingUID) {
        this.meetingUID = meetingUID;
    }

    public Date getTimeSent() {
        return timeSent;
    }

    public void setTimeSent(Date timeSent) {
        this.timeSent = timeSent;
    }
}
