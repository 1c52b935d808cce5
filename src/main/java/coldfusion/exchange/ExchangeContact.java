/*
 * Holds one contact's data for the connection's contact operations. Every accessor stores or
 * returns the value exactly as given, with no checks, defaults or conversions, so any field that
 * was never set is null.
 */
package coldfusion.exchange;

/**
 * A contact: names, company, e-mail addresses, phone numbers, the business, home and other
 * addresses and further details. The mailing address type is 1 (home), 2 (business) or 3 (other).
 */
public class ExchangeContact extends ExchangeAbstractObject {
    private String firstName;
    private String middleName;
    private String lastName;
    /**
     * Kept apart from the first, middle and last names; nothing in this class builds it from them,
     * so it stays null unless set.
     */
    private String dislpayName;
    private String personalTitle;
    private String jobTitle;
    private String company;
    private String businessHomePage;
    /**
     * Three independent e-mail slots; this class treats none of them as primary and does not check
     * their format.
     */
    private String eMail1;
    private String eMail2;
    private String eMail3;
    /**
     * Phone, pager and fax numbers are free text, stored without any format check.
     */
    private String homePhone;
    private String businessPhone;
    private String mobilePhone;
    private String otherPhone;
    private String pager;
    private String businessFax;
    /**
     * An Integer rather than an int, so null can stand for a type never given. The class checks
     * neither that a value is 1, 2 or 3 nor that the matching address field is filled.
     */
    private Integer mailingAdressType;
    /**
     * Each address is held by reference, so setting the same ContactAddress object in two slots
     * makes those slots share it.
     */
    private ContactAddress businessAddress;
    private ContactAddress homeAddress;
    private ContactAddress otherAddress;
    /**
     * The remaining details live in their own object rather than in fields here; like the
     * addresses, it is null until set.
     */
    private ContactOtherDetails details;
    private String description;
    private String location;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDislpayName() {
        return dislpayName;
    }

    public void setDislpayName(String dislpayName) {
        this.dislpayName = dislpayName;
    }

    public String getPersonalTitle() {
        return personalTitle;
    }

    public void setPersonalTitle(String personalTitle) {
        this.personalTitle = personalTitle;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getBusinessHomePage() {
        return businessHomePage;
    }

    public void setBusinessHomePage(String businessHomePage) {
        this.businessHomePage = businessHomePage;
    }

    public String getEMail1() {
        return eMail1;
    }

    public void setEMail1(String eMail1) {
        this.eMail1 = eMail1;
    }

    public String getEMail2() {
        return eMail2;
    }

    public void setEMail2(String eMail2) {
        this.eMail2 = eMail2;
    }

    public String getEMail3() {
        return eMail3;
    }

    public void setEMail3(String eMail3) {
        this.eMail3 = eMail3;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public String getBusinessPhone() {
        return businessPhone;
    }

    public void setBusinessPhone(String businessPhone) {
        this.businessPhone = businessPhone;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getOtherPhone() {
        return otherPhone;
    }

    public void setOtherPhone(String otherPhone) {
        this.otherPhone = otherPhone;
    }

    public String getPager() {
        return pager;
    }

    public void setPager(String pager) {
        this.pager = pager;
    }

    public String getBusinessFax() {
        return businessFax;
    }

    public void setBusinessFax(String businessFax) {
        this.businessFax = businessFax;
    }

    public Integer getMailingAdressType() {
        return mailingAdressType;
    }

    /**
     * Any Integer is kept as it is; for example, 5 is stored and returned unchanged.
     */
    public void setMailingAdressType(Integer mailingAdressType) {
        this.mailingAdressType = mailingAdressType;
    }

    public ContactAddress getBusinessAddress() {
        return businessAddress;
    }

    public void setBusinessAddress(ContactAddress businessAddress) {
        this.businessAddress = businessAddress;
    }

    public ContactAddress getHomeAddress() {
        return homeAddress;
    }

    public void setHomeAddress(ContactAddress homeAddress) {
        this.homeAddress = homeAddress;
    }

    public ContactAddress getOtherAddress() {
        return otherAddress;
    }

    public void setOtherAddress(ContactAddress otherAddress) {
        this.otherAddress = otherAddress;
    }

    public ContactOtherDetails getDetails() {
        return details;
    }

    public void setDetails(ContactOtherDetails details) {
        this.details = details;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

}
