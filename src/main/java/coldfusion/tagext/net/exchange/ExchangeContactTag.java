/*
 * Implements a contact tag for Exchange. It checks its attributes and nested filters against fixed
 * name sets, then runs one contact action when the tag ends. Nested filter tags call addFilter
 * once per filter, and each call validates the filter name and its "value" entry before copying it
 * into the shared ContactFilterInfo, building address and extra-detail objects when needed.
 * doStartTag requires a contact struct for create and modify, and doEndTag hands the action to
 * ContactTagHelper or to the inherited attachment methods. release then clears the contact and
 * replaces the filter, so each later use starts from an empty filter.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ContactAddress;
import coldfusion.exchange.ContactFilterInfo;
import coldfusion.exchange.ContactOtherDetails;
import coldfusion.runtime.Struct;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class ExchangeContactTag extends ExchangeTag implements ExchangeFilterable, ContactConstants
{
  /**
   * Upper-cased names allowed as filter keys; each key maps to itself, so the map works as a
   * lookup set.
   */
  private static HashMap validFilterAttributes;
  /**
   * Allowed keys of the contact struct given to setContact; unlike the filter set, it accepts
   * attachments and lacks MaxRows, value and uid.
   */
  private static HashMap validContactAttributes;
  /**
   * Allowed keys inside a HomeAddress, BusinessAddress or OtherAddress struct, checked in
   * mapToContactAddress.
   */
  private static HashMap validAddressAttributes;

  /**
   * Filled by addFilter while nested filter tags run and exposed through getFilterInfo; replaced
   * with a fresh instance in release.
   */
  private ContactFilterInfo filterInfo = new ContactFilterInfo();

  /**
   * Contact struct for create and modify; stays null until setContact accepts one.
   */
  private Map contact = null;

  /**
   * Fills the three name sets once, when the class loads. Every entry is upper-cased, so
   * "businessFax" is stored as "BUSINESSFAX" both as key and as value, and a direct HashMap lookup
   * matches only upper-cased names.
   */
  static
  {
    validFilterAttributes = new HashMap();
    validContactAttributes = new HashMap();
    validAddressAttributes = new HashMap();

    validContactAttributes.put("FirstName".toUpperCase(), "FirstName".toUpperCase());
    validContactAttributes.put("LastName".toUpperCase(), "LastName".toUpperCase());
    validContactAttributes.put("MiddleName".toUpperCase(), "MiddleName".toUpperCase());
    validContactAttributes.put("DisplayAs".toUpperCase(), "DisplayAs".toUpperCase());
    validContactAttributes.put("JobTitle".toUpperCase(), "JobTitle".toUpperCase());
    validContactAttributes.put("Company".toUpperCase(), "Company".toUpperCase());
    validContactAttributes.put("WebPage".toUpperCase(), "WebPage".toUpperCase());
    validContactAttributes.put("Email1".toUpperCase(), "Email1".toUpperCase());
    validContactAttributes.put("Email2".toUpperCase(), "Email2".toUpperCase());
    validContactAttributes.put("Email3".toUpperCase(), "Email3".toUpperCase());
    validContactAttributes.put("HomePhoneNumber".toUpperCase(), "HomePhoneNumber".toUpperCase());
    validContactAttributes.put("BusinessPhoneNumber".toUpperCase(), "BusinessPhoneNumber".toUpperCase());
    validContactAttributes.put("OtherPhoneNumber".toUpperCase(), "OtherPhoneNumber".toUpperCase());
    validContactAttributes.put("MobilePhoneNumber".toUpperCase(), "MobilePhoneNumber".toUpperCase());
    validContactAttributes.put("Pager".toUpperCase(), "Pager".toUpperCase());
    validContactAttributes.put("Categories".toUpperCase(), "Categories".toUpperCase());
    validContactAttributes.put("Description".toUpperCase(), "Description".toUpperCase());
    validContactAttributes.put("Department".toUpperCase(), "Department".toUpperCase());
    validContactAttributes.put("Office".toUpperCase(), "Office".toUpperCase());
    validContactAttributes.put("Profession".toUpperCase(), "Profession".toUpperCase());
    validContactAttributes.put("Manager".toUpperCase(), "Manager".toUpperCase());
    validContactAttributes.put("Assistant".toUpperCase(), "Assistant".toUpperCase());
    validContactAttributes.put("NickName".toUpperCase(), "NickName".toUpperCase());
    validContactAttributes.put("SpouseName".toUpperCase(), "SpouseName".toUpperCase());
    validContactAttributes.put("HomeAddress".toUpperCase(), "HomeAddress".toUpperCase());
    validContactAttributes.put("BusinessAddress".toUpperCase(), "BusinessAddress".toUpperCase());
    validContactAttributes.put("OtherAddress".toUpperCase(), "OtherAddress".toUpperCase());
    validContactAttributes.put("HasAttachment".toUpperCase(), "HasAttachment".toUpperCase());
    validContactAttributes.put("businessFax".toUpperCase(), "businessFax".toUpperCase());
    validContactAttributes.put("attachments".toUpperCase(), "attachments".toUpperCase());
    validContactAttributes.put("mailingAddressType".toUpperCase(), "mailingAddressType".toUpperCase());

    validFilterAttributes.put("FirstName".toUpperCase(), "FirstName".toUpperCase());
    validFilterAttributes.put("LastName".toUpperCase(), "LastName".toUpperCase());
    validFilterAttributes.put("MiddleName".toUpperCase(), "MiddleName".toUpperCase());
    validFilterAttributes.put("DisplayAs".toUpperCase(), "DisplayAs".toUpperCase());
    validFilterAttributes.put("JobTitle".toUpperCase(), "JobTitle".toUpperCase());
    validFilterAttributes.put("Company".toUpperCase(), "Company".toUpperCase());
    validFilterAttributes.put("WebPage".toUpperCase(), "WebPage".toUpperCase());
    validFilterAttributes.put("Email1".toUpperCase(), "Email1".toUpperCase());
    validFilterAttributes.put("Email2".toUpperCase(), "Email2".toUpperCase());
    validFilterAttributes.put("Email3".toUpperCase(), "Email3".toUpperCase());
    validFilterAttributes.put("HomePhoneNumber".toUpperCase(), "HomePhoneNumber".toUpperCase());
    validFilterAttributes.put("BusinessPhoneNumber".toUpperCase(), "BusinessPhoneNumber".toUpperCase());
    validFilterAttributes.put("OtherPhoneNumber".toUpperCase(), "OtherPhoneNumber".toUpperCase());
    validFilterAttributes.put("MobilePhoneNumber".toUpperCase(), "MobilePhoneNumber".toUpperCase());
    validFilterAttributes.put("Pager".toUpperCase(), "Pager".toUpperCase());
    validFilterAttributes.put("Categories".toUpperCase(), "Categories".toUpperCase());
    validFilterAttributes.put("Description".toUpperCase(), "Description".toUpperCase());
    validFilterAttributes.put("Department".toUpperCase(), "Department".toUpperCase());
    validFilterAttributes.put("Office".toUpperCase(), "Office".toUpperCase());
    validFilterAttributes.put("Profession".toUpperCase(), "Profession".toUpperCase());
    validFilterAttributes.put("Manager".toUpperCase(), "Manager".toUpperCase());
    validFilterAttributes.put("Assistant".toUpperCase(), "Assistant".toUpperCase());
    validFilterAttributes.put("NickName".toUpperCase(), "NickName".toUpperCase());
    validFilterAttributes.put("SpouseName".toUpperCase(), "SpouseName".toUpperCase());
    validFilterAttributes.put("HomeAddress".toUpperCase(), "HomeAddress".toUpperCase());
    validFilterAttributes.put("BusinessAddress".toUpperCase(), "BusinessAddress".toUpperCase());
    validFilterAttributes.put("OtherAddress".toUpperCase(), "OtherAddress".toUpperCase());
    validFilterAttributes.put("HasAttachment".toUpperCase(), "HasAttachment".toUpperCase());
    validFilterAttributes.put("businessFax".toUpperCase(), "businessFax".toUpperCase());
    validFilterAttributes.put("MaxRows".toUpperCase(), "MaxRows".toUpperCase());
    validFilterAttributes.put("value".toUpperCase(), "value".toUpperCase());
    validFilterAttributes.put("mailingAddressType".toUpperCase(), "mailingAddressType".toUpperCase());
    validFilterAttributes.put("uid".toUpperCase(), "uid".toUpperCase());

    validAddressAttributes.put("City".toUpperCase(), "City".toUpperCase());
    validAddressAttributes.put("Country".toUpperCase(), "Country".toUpperCase());
    validAddressAttributes.put("Zip".toUpperCase(), "Zip".toUpperCase());
    validAddressAttributes.put("State".toUpperCase(), "State".toUpperCase());
    validAddressAttributes.put("Street".toUpperCase(), "Street".toUpperCase());
  }

  /**
   * Validates one filter named attribName, whose setting arrives under the "value" key of values,
   * and records it on filterInfo. The name must pass isValidAttributeKey against
   * validFilterAttributes; otherwise the invalid-key path at the end is taken. Each branch calls a
   * setter, so repeating a filter name overwrites the earlier setting.
   */
  public void addFilter(String attribName, HashMap values)
  {
    if (isValidAttributeKey(attribName, validFilterAttributes))
    {
      // Only the "value" entry is read here; the "from" and "to" entries a filter tag can also
      // supply play no part for contacts.
      Object value = values.get("value");
      // Null and zero-length values are rejected for every filter name. A whitespace-only string
      // such as " " has length 1 and passes this test.
      if ((value == null) || (value.toString().length() == 0))
      {
        ExchangeExceptions.throwEmptyAttributeValueException(attribName);
      }

      // Most branches demand a plain String; only the three address branches expect a Struct
      // instead.
      boolean isStringValue = value instanceof String;
      if (attribName.equalsIgnoreCase("MaxRows"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }

        // The value is text at this point, converted by castInt; for example "25" sets 25 rows,
        // while "0" or "-3" reach the non-positive path.
        int maxRows = ExchangeTag.castInt(value, "MaxRows");
        if (maxRows <= 0)
        {
          ExchangeExceptions.throwNonPositiveValueException(attribName);
        }
        this.filterInfo.setMaxRows(maxRows);
      }
      else if (attribName.equalsIgnoreCase("FirstName"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }
        this.filterInfo.setFirstName(value.toString());
      }
      else if (attribName.equalsIgnoreCase("LastName"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }
        this.filterInfo.setLastName(value.toString());
      }
      else if (attribName.equalsIgnoreCase("MiddleName"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }
        this.filterInfo.setMiddleName(value.toString());
      }
      else if (attribName.equalsIgnoreCase("DisplayAs"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }
        this.filterInfo.setDislpayName(value.toString());
      }
      else if (attribName.equalsIgnoreCase("JobTitle"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }
        this.filterInfo.setJobTitle(value.toString());
      }
      else if (attribName.equalsIgnoreCase("Company"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }
        this.filterInfo.setCompany(value.toString());
      }
      else if (attribName.equalsIgnoreCase("WebPage"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }
        // The WebPage filter is stored as the business home page.
        this.filterInfo.setBusinessHomePage(value.toString());
      }
      else if (attribName.equalsIgnoreCase("Email1"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }
        this.filterInfo.setEMail1(value.toString());
      }
      else if (attribName.equalsIgnoreCase("Email2"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }
        this.filterInfo.setEMail2(value.toString());
      }
      else if (attribName.equalsIgnoreCase("Email3"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }
        this.filterInfo.setEMail3(value.toString());
      }
      else if (attribName.equalsIgnoreCase("HomePhoneNumber"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }
        this.filterInfo.setHomePhone(value.toString());
      }
      else if (attribName.equalsIgnoreCase("BusinessPhoneNumber"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }
        this.filterInfo.setBusinessPhone(value.toString());
      }
      else if (attribName.equalsIgnoreCase("OtherPhoneNumber"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }
        this.filterInfo.setOtherPhone(value.toString());
      }
      else if (attribName.equalsIgnoreCase("MobilePhoneNumber"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }
        this.filterInfo.setMobilePhone(value.toString());
      }
      else if (attribName.equalsIgnoreCase("Pager"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }
        this.filterInfo.setPager(value.toString());
      }
      else if (attribName.equalsIgnoreCase("Categories"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }
        this.filterInfo.setCategories(value.toString());
      }
      else if (attribName.equalsIgnoreCase("businessFax"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }
        this.filterInfo.setBusinessFax(value.toString());
      }
      else if (attribName.equalsIgnoreCase("mailingAddressType"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }

        int type = -1;
        // Converts the text through parseMailingAddressType; for example "Business" gives 2, and
        // any word other than home, business or other gives -1, which is rejected.
        if ((type = parseMailingAddressType(value.toString())) == -1)
        {
          ExchangeExceptions.throwInvalidMailingAddressType("mailingAddressType");
        }

        this.filterInfo.setMailingAdressType(type);
      }
      else if (attribName.equalsIgnoreCase("Office"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }

        // Office, Profession, Manager, Assistant, NickName and SpouseName share one
        // ContactOtherDetails, created by whichever of them comes first. Several of these filters
        // therefore accumulate in the same object instead of replacing one another.
        if (this.filterInfo.getDetails() == null)
        {
          this.filterInfo.setDetails(new ContactOtherDetails());
        }

        this.filterInfo.getDetails().setOffice(value.toString());
      }
      else if (attribName.equalsIgnoreCase("Profession"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }

        if (this.filterInfo.getDetails() == null)
        {
          this.filterInfo.setDetails(new ContactOtherDetails());
        }

        this.filterInfo.getDetails().setProfession(value.toString());
      }
      else if (attribName.equalsIgnoreCase("Manager"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }

        if (this.filterInfo.getDetails() == null)
        {
          this.filterInfo.setDetails(new ContactOtherDetails());
        }

        this.filterInfo.getDetails().setManager(value.toString());
      }
      else if (attribName.equalsIgnoreCase("Assistant"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }

        if (this.filterInfo.getDetails() == null)
        {
          this.filterInfo.setDetails(new ContactOtherDetails());
        }

        this.filterInfo.getDetails().setAssistant(value.toString());
      }
      else if (attribName.equalsIgnoreCase("NickName"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }

        if (this.filterInfo.getDetails() == null)
        {
          this.filterInfo.setDetails(new ContactOtherDetails());
        }

        this.filterInfo.getDetails().setNickname(value.toString());
      }
      else if (attribName.equalsIgnoreCase("SpouseName"))
      {
        if (!isStringValue)
        {
          ExchangeExceptions.throwInvalidStringValueException(attribName);
        }

        if (this.filterInfo.getDetails() == null)
        {
          this.filterInfo.setDetails(new ContactOtherDetails());
        }

        // The SpouseName filter is stored as the partner field of the details.
        this.filterInfo.getDetails().setPartner(value.toString());
      }
      else
      {
        if (attribName.equalsIgnoreCase("HomeAddress"))
        {
          // Address filters take a Struct rather than a string; its keys are checked and copied by
          // mapToContactAddress.
          if (!(value instanceof Struct))
          {
            ExchangeExceptions.throwInvalidStructValueException("HomeAddress");
          }
          this.filterInfo.setHomeAddress(mapToContactAddress((Struct)value, "HomeAddress"));
        }
        else if (attribName.equalsIgnoreCase("BusinessAddress"))
        {
          if (!(value instanceof Struct))
          {
            ExchangeExceptions.throwInvalidStructValueException("BusinessAddress");
          }
          this.filterInfo.setBusinessAddress(mapToContactAddress((Struct)value, "BusinessAddress"));
        }
        else if (attribName.equalsIgnoreCase("OtherAddress"))
        {
          if (!(value instanceof Struct))
          {
            ExchangeExceptions.throwInvalidStructValueException("OtherAddress");
          }
          this.filterInfo.setOtherAddress(mapToContactAddress((Struct)value, "OtherAddress"));
        }
        else
        {
          if (attribName.equalsIgnoreCase("uid"))
          {
            if (!isStringValue)
            {
              ExchangeExceptions.throwInvalidStringValueException(attribName);
            }

            // Stricter than the first empty check, because trimming also rejects whitespace-only
            // ids such as "  ", which have length 2 and passed earlier.
            if ((value == null) || (value.toString().trim().length() == 0))
            {
              ExchangeExceptions.throwInvalidAttributeValueException("uid");
            }
            this.filterInfo.setId(value.toString());
          }
        }
      }
    }
    else
    {
      // Reached for any name outside validFilterAttributes; the error names cfexchangecontact as
      // the tag.
      ExchangeExceptions.throwInvalidFilterAttributeKeyException(attribName, "cfexchangecontact");
    }
  }

  /**
   * Turns a mailing address word, compared without regard to case, into 1 for home, 2 for
   * business, 3 for other and -1 for anything else. A null argument throws NullPointerException,
   * though addFilter always passes a toString() result.
   */
  public static int parseMailingAddressType(String type)
  {
    if (type.equalsIgnoreCase("home")) {
      return 1;
    }
    if (type.equalsIgnoreCase("business")) {
      return 2;
    }
    if (type.equalsIgnoreCase("other")) {
      return 3;
    }

    return -1;
  }

  /**
   * Builds a ContactAddress from an address struct. A null or empty map goes to the invalid-struct
   * path, and validateStruct checks the keys against City, Country, Zip, State and Street. Each of
   * those five keys is then read with getStringAttribute, and Zip fills the postal code.
   */
  ContactAddress mapToContactAddress(Map addressMap, String attribName)
  {
    if (addressMap == null || addressMap.size() == 0) {
      ExchangeExceptions.throwInvalidStructValueException(attribName);
    }
    validateStruct(addressMap, validAddressAttributes, "cfexchangecontact", attribName);
    ContactAddress addr = new ContactAddress();
    addr.setCity(getStringAttribute(addressMap, "City", false));
    addr.setCountry(getStringAttribute(addressMap, "Country", false));
    addr.setPostalCode(getStringAttribute(addressMap, "Zip", false));
    addr.setState(getStringAttribute(addressMap, "State", false));
    addr.setStreet(getStringAttribute(addressMap, "Street", false));
    return addr;
  }

  /**
   * Gives code in this package access to the inherited page context.
   */
  PageContext getPageContext()
  {
    return this.pageContext;
  }

  public Map getContact()
  {
    return this.contact;
  }

  public ContactFilterInfo getFilterInfo()
  {
    return this.filterInfo;
  }

  /**
   * The struct's keys are checked against validContactAttributes before the struct is stored, so
   * an unknown key is caught when the attribute is set rather than when the action runs.
   */
  public void setContact(Map contact)
  {
    validateStruct(contact, validContactAttributes, "cfexchangecontact", "contact");
    this.contact = contact;
  }

  public void setFilterInfo(ContactFilterInfo filterInfo)
  {
    this.filterInfo = filterInfo;
  }

  /**
   * Runs the parent start logic and onTagStart first, then requires the contact attribute when the
   * action is create or modify; action names are compared without regard to case.
   */
  public int doStartTag() throws JspException
  {
    super.doStartTag();
    onTagStart();

    if ((this.action.equalsIgnoreCase("create")) || (this.action.equalsIgnoreCase("modify")))
    {
      if (getContact() == null)
      {
        throw new RequiredAttributesException(getTagPublicName(), "contact");
      }

    }

    return EVAL_PAGE;
  }

  /**
   * After the parent end logic, runs the single action whose name matches, ignoring case. Get also
   * needs the name attribute. Create and modify differ only in the boolean passed to saveContact
   * (true for create). An action matching none of the six names runs nothing here.
   */
  public int doEndTag() throws JspException
  {
    super.doEndTag();
    if (this.action.equalsIgnoreCase("get"))
    {
      if (getName() == null)
      {
        throw new RequiredAttributesException(getTagPublicName(), "name");
      }
      ContactTagHelper.getContacts(this);
    }
    else if (this.action.equalsIgnoreCase("create"))
    {
      ContactTagHelper.saveContact(this, getContact(), true);
    }
    else if (this.action.equalsIgnoreCase("modify"))
    {
      ContactTagHelper.saveContact(this, getContact(), false);
    }
    else if (this.action.equalsIgnoreCase("delete"))
    {
      ContactTagHelper.deleteContacts(this);
    }
    else if (this.action.equalsIgnoreCase("getAttachments"))
    {
      getAttachments(CONTACT);
    }
    else if (this.action.equalsIgnoreCase("deleteAttachments"))
    {
      deleteAttachments(CONTACT);
    }

    // release runs before onTagEnd, so the contact and filter are already cleared by the time
    // onTagEnd is called.
    release();

    onTagEnd();

    return EVAL_PAGE;
  }

  /**
   * Clears per-use state after the parent's release. filterInfo gets a fresh object rather than
   * null because addFilter and getFilterInfo use it without a null check.
   */
  public void release()
  {
    super.release();

    this.contact = null;
    this.filterInfo = new ContactFilterInfo();
  }
}
