package coldfusion.tagext.net.exchange;

/**
 * The names cfexchangecontact uses for contacts: the columns of the query action="get" returns
 * and the keys of the contact struct and of its address structs.
 */
public interface ContactConstants {
    String UID = "UID";
    String FIRST_NAME = "FirstName";
    String LAST_NAME = "LastName";
    String MIDDLE_NAME = "MiddleName";
    String DISPLAY_AS = "DisplayAs";
    String JOB_TITLE = "JobTitle";
    String COMPANY = "Company";
    String WEB_PAGE = "WebPage";
    String EMAIL1 = "Email1";
    String EMAIL2 = "Email2";
    String EMAIL3 = "Email3";
    String HOME_PHONE = "HomePhoneNumber";
    String BUSINESS_PHONE = "BusinessPhoneNumber";
    String OTHER_PHONE = "OtherPhoneNumber";
    String MOBILE_PHONE = "MobilePhoneNumber";
    String PAGER = "Pager";
    String BUSINESS_FAX = "BusinessFax";
    String CATEGORIES = "Categories";
    String DESCRIPTION = "Description";
    String DEPARTMENT = "Department";
    String OFFICE = "Office";
    String PROFESSION = "Profession";
    String MANAGER = "Manager";
    String ASSISTANT = "Assistant";
    String NICK_NAME = "NickName";
    String SPOUSE_NAME = "SpouseName";
    String HOME_ADDRESS = "HomeAddress";
    String BUSINESS_ADDRESS = "BusinessAddress";
    String OTHER_ADDRESS = "OtherAddress";
    String MAILING_ADDRESS_TYPE = "MailingAddressType";
    String HAS_ATTACHMENT = "HasAttachment";
    String ATTACHMENTS = "Attachments";

    String STREET = "Street";
    String CITY = "City";
    String STATE = "State";
    String ZIP = "Zip";
    String COUNTRY = "Country";

    /** The columns of the contact query, in order. */
    String[] CONTACT_COLUMNS = {UID, FIRST_NAME, MIDDLE_NAME, LAST_NAME, DISPLAY_AS, JOB_TITLE, COMPANY,
        WEB_PAGE, EMAIL1, EMAIL2, EMAIL3, HOME_PHONE, BUSINESS_PHONE, OTHER_PHONE, MOBILE_PHONE, PAGER,
        BUSINESS_FAX, CATEGORIES, DESCRIPTION, DEPARTMENT, OFFICE, PROFESSION, MANAGER, ASSISTANT,
        NICK_NAME, SPOUSE_NAME, HOME_ADDRESS, BUSINESS_ADDRESS, OTHER_ADDRESS, MAILING_ADDRESS_TYPE,
        HAS_ATTACHMENT};

    /** Mailing address types, as the contact struct names them. */
    String[] MAILING_ADDRESS_TYPES = {null, "Home", "Business", "Other"};
}
