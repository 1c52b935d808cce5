/*
 * Lets a nested filter tag pass one named filter to the enclosing Exchange tag. setParent walks up
 * the parent chain to the nearest tag whose class is ExchangeTag or a subclass and keeps it as an
 * ExchangeFilterable. doStartTag then packs the non-null value, from and to into a map and passes
 * it, with the name, to that tag's addFilter. Class objects used for the lookup and for the error
 * message are loaded once and cached in static fields.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.tagext.ChildTag;
import coldfusion.tagext.ParentTagNotFoundException;

import java.util.HashMap;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

public class ExchangeFilterTag extends ChildTag
{
  public String name = null;
  public Object value = null;
  public String from = null, to = null;

  /**
   * Set by setParent; doStartTag calls addFilter on it, so it must be set before the tag starts.
   */
  ExchangeFilterable exchangeTag = null;

  protected void setAncestor(Tag ancestor)
  {
    this.exchangeTag = ((ExchangeFilterable)ancestor);
  }

  public void setParent(Tag parent)
  {
    Class ancestorClass = exchangeTagClass == null ? (exchangeTagClass = loadClass("coldfusion.tagext.net.exchange.ExchangeTag")) : exchangeTagClass;

    while ((parent != null) && (!ancestorClass.isAssignableFrom(parent.getClass())))
    {
      parent = parent.getParent();
    }

    if (parent != null)
    {
      setAncestor(parent);
      return;
    }

    // Builds the list of acceptable parent tag names, joined with " OR ", for the error raised
    // when no ExchangeTag ancestor exists.
    String ancestors = tagNameFromClass(calendarTagClass == null ? (calendarTagClass = loadClass("coldfusion.tagext.net.exchange.ExchangeCalendarTag")) : calendarTagClass) + " OR " + tagNameFromClass(taskTagClass == null ? (taskTagClass = loadClass("coldfusion.tagext.net.exchange.ExchangeTaskTag")) : taskTagClass) + " OR " + tagNameFromClass(mailTagClass == null ? (mailTagClass = loadClass("coldfusion.tagext.net.exchange.ExchangeMailTag")) : mailTagClass) + " OR " + tagNameFromClass(contactTagClass == null ? (contactTagClass = loadClass("coldfusion.tagext.net.exchange.ExchangeContactTag")) : contactTagClass);

    throw new ParentTagNotFoundException(ancestors, tagNameFromClass());
  }

  public String getFrom()
  {
    return this.from;
  }

  public String getName()
  {
    return this.name;
  }

  public String getTo()
  {
    return this.to;
  }

  public Object getValue()
  {
    return this.value;
  }

  public void setFrom(String from)
  {
    this.from = from;
  }

  public void setName(String name)
  {
    // Null, empty and blank names such as " " all go to the invalid-value path.
    if ((name == null) || (name.trim().length() == 0)) {
      ExchangeExceptions.throwInvalidAttributeValueException("name");
    }
    this.name = name;
  }

  public void setTo(String to)
  {
    this.to = to;
  }

  public void setValue(Object value)
  {
    this.value = value;
  }

  public ExchangeFilterTag()
  {
    super(exchangeTagClass == null ? (exchangeTagClass = loadClass("coldfusion.tagext.net.exchange.ExchangeTag")) : exchangeTagClass);
  }

  public int doStartTag() throws JspException
  {
    HashMap map = new HashMap();
    // Only attributes that were given enter the map, so a missing key means the attribute was
    // absent.
    if (this.value != null)
    {
      map.put("value", this.value);
    }
    if (this.from != null)
    {
      map.put("from", this.from);
    }
    if (this.to != null)
    {
      map.put("to", this.to);
    }

    this.exchangeTag.addFilter(this.name, map);

    // Filter tags carry no body; all work happens in the addFilter call.
    return Tag.SKIP_BODY;
  }

  public void release()
  {
    super.release();
    this.from = null;
    this.name = null;
    this.to = null;
    this.value = null;
  }

  /**
   * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError, so the lazy
   * caching expressions can call this without a try block.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Lazily filled class caches; each stays null until its first use.
   */
  static Class exchangeTagClass = null;
  static Class calendarTagClass = null;
  static Class taskTagClass = null;
  static Class mailTagClass = null;
  static Class contactTagClass = null;
}
