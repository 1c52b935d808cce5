package coldfusion.exchange;

/**
 * A meeting as a message in the inbox carries it: the appointment fields plus the uid of the
 * meeting it belongs to (the id is the message's own).
 */
public class ExchangeMailMeeting extends ExchangeAppointment {
    private String meetingUID;

    public String getMeetingUID() {
        return meetingUID;
    }

    public void setMeetingUID(String meetingUID) {
        this.meetingUID = meetingUID;
    }
}
