package coldfusion.exchange;

/**
 * Contact search criteria: the contact fields to match (substring matches), a phone number,
 * comma-separated uids in the id, and the most rows to return (-1 for no limit).
 */
public class ContactFilterInfo extends ExchangeContact {
    private int maxRows = 100;
    private String phoneNumber;

    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
