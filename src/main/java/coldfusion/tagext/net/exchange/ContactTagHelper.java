/*
 * Carries out cfexchangecontact's actions against an ExchangeConnection and converts between
 * ExchangeContact objects and the tag's struct and query forms. getContacts fetches with the tag's
 * filter, and toQuery flattens each contact into one row in CONTACT_COLUMNS order, with toStruct
 * and mailingAddressType filling the address and type cells. saveContact builds the contact
 * through toContact and address, reads any attachment files with readFile, and then creates or
 * modifies it; deleteContacts splits the uid list. Each action calls tag.closeExchangeConnection
 * in a finally block after the server call and passes any failure, with the action name, to
 * ExchangeExceptions.throwExchangeOperationException.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ContactAddress;
import coldfusion.exchange.ContactFilterInfo;
import coldfusion.exchange.ContactOtherDetails;
import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeContact;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.validation.RequiredAttributesException;
import coldfusion.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The work of cfexchangecontact's actions: get (a query of the contacts its filters match),
 * create and modify (from the contact struct), delete (the contacts of the uid list).
 */
class ContactTagHelper implements ContactConstants {

    /**
     * The constructor is private and every member is static, so the class is used only through its
     * static methods.
     */
    private ContactTagHelper() {
    }

    /** action="get": the matching contacts as a query in the variable the name attribute gives. */
    static void getContacts(ExchangeContactTag tag) {
        // Starts as null because toQuery treats a null list as zero rows.
        ArrayList contacts = null;
        try {
            ContactFilterInfo filter = tag.getFilterInfo();
            contacts = tag.getExchangeConnection().getContacts(filter);
        } catch (Throwable t) {
            ExchangeExceptions.throwExchangeOperationException(tag.getAction(), t);
        } finally {
            // Runs whether the fetch succeeded or threw, so the connection is handed back before
            // the query is built.
            tag.closeExchangeConnection();
        }
        tag.getPageContext().setAttribute(tag.getName(), toQuery(contacts));
    }

    static QueryTable toQuery(List contacts) {
        int count = contacts == null ? 0 : contacts.size();
        // The query gets a copy of the shared column array rather than the interface constant
        // itself.
        QueryTable q = new QueryTable(count, CONTACT_COLUMNS.clone());
        for (int i = 0; i < count; i++) {
            ExchangeContact ct = (ExchangeContact) contacts.get(i);
            // A contact without details gets an empty details object, so the detail cells below
            // can call its getters without a null check.
            ContactOtherDetails d = ct.getDetails() == null ? new ContactOtherDetails() : ct.getDetails();
            // The order must match CONTACT_COLUMNS entry for entry, because cell c+1 takes row[c].
            // Both hold 31 values: for example, index 7 (WebPage) takes getBusinessHomePage and
            // index 25 (SpouseName) takes getPartner. A null HasAttachment value counts as false.
            Object[] row = {ct.getId(), ct.getFirstName(), ct.getMiddleName(), ct.getLastName(), ct.getDislpayName(),
                ct.getJobTitle(), ct.getCompany(), ct.getBusinessHomePage(), ct.getEMail1(), ct.getEMail2(),
                ct.getEMail3(), ct.getHomePhone(), ct.getBusinessPhone(), ct.getOtherPhone(), ct.getMobilePhone(),
                ct.getPager(), ct.getBusinessFax(), ct.getCategories(), ct.getDescription(), d.getDepartment(),
                d.getOffice(), d.getProfession(), d.getManager(), d.getAssistant(), d.getNickname(), d.getPartner(),
                toStruct(ct.getHomeAddress()), toStruct(ct.getBusinessAddress()), toStruct(ct.getOtherAddress()),
                mailingAddressType(ct.getMailingAdressType()),
                ct.getHasAttachment() != null && ct.getHasAttachment().booleanValue() ? Boolean.TRUE : Boolean.FALSE};
            for (int c = 0; c < row.length; c++) {
                // Query rows and columns are 1-based, and any null cell is stored as an empty
                // string.
                q.setField(i + 1, c + 1, row[c] == null ? "" : row[c]);
            }
        }
        return q;
    }

    /**
     * Always puts all five keys, using empty strings when the address or one of its parts is
     * missing. A contact with no home address therefore still gets a HomeAddress struct with
     * Street, City, State, Zip and Country keys. Zip is filled from getPostalCode.
     */
    private static Struct toStruct(ContactAddress addr) {
        Struct s = new Struct();
        s.put(STREET, addr == null || addr.getStreet() == null ? "" : addr.getStreet());
        s.put(CITY, addr == null || addr.getCity() == null ? "" : addr.getCity());
        s.put(STATE, addr == null || addr.getState() == null ? "" : addr.getState());
        s.put(ZIP, addr == null || addr.getPostalCode() == null ? "" : addr.getPostalCode());
        s.put(COUNTRY, addr == null || addr.getCountry() == null ? "" : addr.getCountry());
        return s;
    }

    private static String mailingAddressType(Integer type) {
        // Only 1 to 3 index a name. Index 0 holds null, and the check below 1 skips it. For
        // example, 2 gives "Business", while null, 0 or 4 give "".
        if (type == null || type.intValue() < 1 || type.intValue() >= MAILING_ADDRESS_TYPES.length) {
            return "";
        }
        return MAILING_ADDRESS_TYPES[type.intValue()];
    }

    /**
     * action="create" or "modify". Create puts the new contact's uid in the result variable, when
     * the tag names one; modify changes the contact of the uid attribute. The Attachments key lists
     * files to attach, separated by commas.
     */
    static void saveContact(ExchangeContactTag tag, Map contact, boolean isNew) {
        ExchangeContact ct = toContact(tag, contact);
        String[] fileNames = null;
        Object[] contents = null;
        // The paths are separated by commas. Each is trimmed and resolved against the page by
        // Utils.getFileFullPath. Its last path segment becomes the attachment name, and readFile
        // reads its bytes. Names and contents are added in step, so fileNames[i] belongs with
        // contents[i]. Without attachments, both arrays stay null.
        String attachments = ExchangeTag.getStringAttribute(contact, ATTACHMENTS, false);
        if (attachments != null && attachments.trim().length() > 0) {
            List names = new ArrayList();
            List bytes = new ArrayList();
            StringTokenizer st = new StringTokenizer(attachments, ",");
            while (st.hasMoreTokens()) {
                String path = Utils.getFileFullPath(st.nextToken().trim(), tag.getPageContext());
                File f = new File(path);
                names.add(f.getName());
                bytes.add(readFile(tag, f));
            }
            fileNames = (String[]) names.toArray(new String[names.size()]);
            contents = bytes.toArray();
        }

        // toContact never sets an id, so for modify the contact is identified only by the tag's
        // uid attribute, which must be non-blank.
        if (!isNew) {
            if (tag.getUid() == null || tag.getUid().trim().length() == 0) {
                throw new RequiredAttributesException(tag.getTagPublicName(), "uid");
            }
            ct.setId(tag.getUid().trim());
        }
        try {
            ExchangeConnection con = tag.getExchangeConnection();
            if (isNew) {
                con.createContact(ct, fileNames, contents);
            } else {
                con.modifyContact(ct, fileNames, contents);
            }
        } catch (Throwable t) {
            ExchangeExceptions.throwExchangeOperationException(tag.getAction(), t);
        } finally {
            tag.closeExchangeConnection();
        }
        // The result holds the id that createContact left on the contact object. It is read only
        // after the connection has been closed.
        if (isNew && tag.getResult() != null) {
            tag.getPageContext().setAttribute(tag.getResult(), ct.getId());
        }
    }

    private static byte[] readFile(ExchangeContactTag tag, File f) {
        // A path that is not an existing regular file is reported as an invalid Attachments value
        // that names the path.
        if (!f.isFile()) {
            ExchangeExceptions.throwInvalidAttributeValueException(ATTACHMENTS + " (" + f.getPath() + ")");
        }
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            // The buffer is sized to the file's length, so the whole file is held in memory.
            byte[] data = new byte[(int) f.length()];
            int off = 0;
            int n;
            // A single read may return fewer bytes than asked for, so the loop keeps reading until
            // the buffer is full or read returns no more data.
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            return data;
        } catch (IOException e) {
            ExchangeExceptions.throwExchangeOperationException(tag.getAction(), e);
            return null;
        } finally {
            if (in != null) {
                try {
                    // A failure while closing is ignored, so the bytes already read are still
                    // returned.
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** The contact the struct describes; keys are matched without regard to case. */
    static ExchangeContact toContact(ExchangeContactTag tag, Map m) {
        ExchangeContact ct = new ExchangeContact();
        ct.setFirstName(ExchangeTag.getStringAttribute(m, FIRST_NAME, false));
        ct.setMiddleName(ExchangeTag.getStringAttribute(m, MIDDLE_NAME, false));
        ct.setLastName(ExchangeTag.getStringAttribute(m, LAST_NAME, false));
        ct.setDislpayName(ExchangeTag.getStringAttribute(m, DISPLAY_AS, false));
        ct.setJobTitle(ExchangeTag.getStringAttribute(m, JOB_TITLE, false));
        ct.setCompany(ExchangeTag.getStringAttribute(m, COMPANY, false));
        ct.setBusinessHomePage(ExchangeTag.getStringAttribute(m, WEB_PAGE, false));
        ct.setEMail1(ExchangeTag.getStringAttribute(m, EMAIL1, false));
        ct.setEMail2(ExchangeTag.getStringAttribute(m, EMAIL2, false));
        ct.setEMail3(ExchangeTag.getStringAttribute(m, EMAIL3, false));
        ct.setHomePhone(ExchangeTag.getStringAttribute(m, HOME_PHONE, false));
        ct.setBusinessPhone(ExchangeTag.getStringAttribute(m, BUSINESS_PHONE, false));
        ct.setOtherPhone(ExchangeTag.getStringAttribute(m, OTHER_PHONE, false));
        ct.setMobilePhone(ExchangeTag.getStringAttribute(m, MOBILE_PHONE, false));
        ct.setPager(ExchangeTag.getStringAttribute(m, PAGER, false));
        ct.setBusinessFax(ExchangeTag.getStringAttribute(m, BUSINESS_FAX, false));
        ct.setCategories(ExchangeTag.getStringAttribute(m, CATEGORIES, false));
        ct.setDescription(ExchangeTag.getStringAttribute(m, DESCRIPTION, false));

        // An absent or empty MailingAddressType leaves the type unset. Otherwise
        // parseMailingAddressType must return something other than -1, or an invalid-type error is
        // raised.
        String type = ExchangeTag.getStringAttribute(m, MAILING_ADDRESS_TYPE, false);
        if (type != null && type.length() > 0) {
            int t = ExchangeContactTag.parseMailingAddressType(type);
            if (t == -1) {
                ExchangeExceptions.throwInvalidMailingAddressType(MAILING_ADDRESS_TYPE);
            }
            ct.setMailingAdressType(new Integer(t));
        }

        // Each address key may be absent, which gives null, or hold a struct. address() rejects
        // any other value.
        ct.setHomeAddress(address(tag, m, HOME_ADDRESS));
        ct.setBusinessAddress(address(tag, m, BUSINESS_ADDRESS));
        ct.setOtherAddress(address(tag, m, OTHER_ADDRESS));

        ContactOtherDetails d = new ContactOtherDetails();
        d.setDepartment(ExchangeTag.getStringAttribute(m, DEPARTMENT, false));
        d.setOffice(ExchangeTag.getStringAttribute(m, OFFICE, false));
        d.setProfession(ExchangeTag.getStringAttribute(m, PROFESSION, false));
        d.setManager(ExchangeTag.getStringAttribute(m, MANAGER, false));
        d.setAssistant(ExchangeTag.getStringAttribute(m, ASSISTANT, false));
        d.setNickname(ExchangeTag.getStringAttribute(m, NICK_NAME, false));
        d.setPartner(ExchangeTag.getStringAttribute(m, SPOUSE_NAME, false));
        // Details are attached only when at least one of the seven detail keys gave a value.
        // Otherwise getDetails stays null, which toQuery replaces with an empty object.
        if (d.getDepartment() != null || d.getOffice() != null || d.getProfession() != null || d.getManager() != null
                || d.getAssistant() != null || d.getNickname() != null || d.getPartner() != null) {
            ct.setDetails(d);
        }
        return ct;
    }

    private static ContactAddress address(ExchangeContactTag tag, Map m, String key) {
        // A missing key gives null. A struct is converted by the tag's mapToContactAddress, and
        // the key is passed along with it.
        Object value = ExchangeTag.getAttribute(m, key);
        if (value == null) {
            return null;
        }
        if (!(value instanceof Map)) {
            ExchangeExceptions.throwInvalidStructValueException(key);
        }
        return tag.mapToContactAddress((Map) value, key);
    }

    /** action="delete": the contacts of the comma-separated uid attribute. */
    static void deleteContacts(ExchangeContactTag tag) {
        // Delete needs a non-blank uid attribute.
        if (tag.getUid() == null || tag.getUid().trim().length() == 0) {
            throw new RequiredAttributesException(tag.getTagPublicName(), "uid");
        }
        List ids = new ArrayList();
        // Blank entries are dropped, so " a, ,b " gives ["a", "b"]. A uid of "," passes the check
        // above but yields an empty array.
        StringTokenizer st = new StringTokenizer(tag.getUid(), ",");
        while (st.hasMoreTokens()) {
            String id = st.nextToken().trim();
            if (id.length() > 0) {
                ids.add(id);
            }
        }
        try {
            tag.getExchangeConnection().deleteContacts((String[]) ids.toArray(new String[ids.size()]));
        } catch (Throwable t) {
            ExchangeExceptions.throwExchangeOperationException(tag.getAction(), t);
        } finally {
            // Runs after a failed delete as well.
            tag.closeExchangeConnection();
        }
    }
}
