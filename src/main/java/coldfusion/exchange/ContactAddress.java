/*
 * Plain holder for the five parts of one contact address. It has a merge so that a partial update
 * changes only the parts a caller supplied.
 */
package coldfusion.exchange;

/**
 * A postal address of a contact (business, home or other). Unset parts are null.
 */
public class ContactAddress {
    private String street;
    private String city;
    private String state;
    private String postalCode;
    private String country;

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /** Copies the parts other has set. */
    public void setNonNullValues(ContactAddress other) {
        // A null source leaves this address unchanged. Otherwise a part is copied only when
        // other's part is non-null, so merging never clears a part. For example, other with only
        // city "Paris" changes the city and keeps the street, state, postal code and country. An
        // empty string is not null, so it does overwrite.
        if (other == null) return;
        if (other.street != null) street = other.street;
        if (other.city != null) city = other.city;
        if (other.state != null) state = other.state;
        if (other.postalCode != null) postalCode = other.postalCode;
        if (other.country != null) country = other.country;
    }
}
