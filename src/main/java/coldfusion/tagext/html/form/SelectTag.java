/*
 * Renders a select form control for an enclosing form tag, either as HTML markup or as option data
 * for the form's other formats. The setters store uppercased column names, lowercased selected
 * values and the query found by name. doStartTag validates how query, bind, value, display and
 * group are combined and registers a SelectTagData with the form parent. For HTML it writes the
 * opening tag, any query options placed above the body, and script for required, tooltip and bind.
 * doAfterBody then copies the body for HTML or parses its option tags into maps, and doEndTag
 * closes the tag or merges query and body options for the form before clearing per-use fields.
 */
package coldfusion.tagext.html.form;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.InvalidTagAttributeException;
import coldfusion.tagext.html.ajax.BindProcessor;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.html.ajax.TooltipTag;
import coldfusion.tagext.validation.IllegalAttributeValueException;
import coldfusion.tagext.validation.IllegalQueryColumnException;
import coldfusion.tagext.validation.IllegalSwitchValueException;
import coldfusion.util.RuntimeWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTag;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

public class SelectTag extends FormChildTag
  implements BodyTag
{
  /**
   * Lowercased values that mark options as selected, filled by setSelected, by preserved FORM data
   * and by body options carrying "selected"; comparisons lowercase the candidate value, so
   * matching ignores case.
   */
  protected List selected = new Array(1);

  protected boolean multiple = false;
  protected String display;
  protected String value;
  protected String group;
  protected String queryName;
  protected String tooltip;
  protected String sourcefortooltip;
  protected QueryTable query;
  /**
   * Whether query options go before ("ABOVE") or after ("BELOW") the body options;
   * setQueryPosition only accepts entries of queryPositionValues.
   */
  protected String queryPosition = "ABOVE";

  /**
   * Option maps parsed from the body in non-HTML formats, each with label, data, icon and selected
   * keys, merged with query rows in getMergedOptions.
   */
  protected Array htmlOptions = new Array(1);
  private SelectTagData tagData;
  /**
   * Indexes appended by getSelectedIndexes; emptied only in doEndTag.
   */
  private Array selectedItems = new Array(1);
  private static final String AJAX_INIT_SELECT = "ColdFusion.Ajax.initSelect(";
  /**
   * Compiled once in the static block with READ_ONLY_MASK so the static instances can be shared by
   * every tag instance.
   */
  static Pattern optionPattern = null;
  static Pattern valuePattern = null;
  static Pattern iconPattern = null;

  public static ArrayList queryPositionValues = null;

  public SelectTag()
  {
    // FormTag is the ancestor class this child looks for as its form parent.
    super(FormTag.class);

    setType("SELECT");
  }

  public void setName(String s)
  {
    // The trimmed name is used as the select's name, as its default id and as the key looked up in
    // the FORM scope.
    super.setName(s.trim());
  }

  public void setLabel(String s)
  {
    super.setLabel(s);
  }

  public void setRequired(boolean required)
  {
    super.setRequired(required);
  }

  public void setTooltip(String tooltip) {
    this.tooltip = tooltip;
  }

  public void setSourcefortooltip(String tooltipsource) {
    this.sourcefortooltip = tooltipsource;
  }

  public void setMessage(String s)
  {
    super.setMessage(s);
  }

  public void setOnerror(String s)
  {
    super.setOnError(s);
  }

  public void setOnvalidate(String s)
  {
    super.setOnValidate(s);
  }

  public void setBind(String s)
  {
    super.setBind(s);
  }

  public void setOnBindError(String onBindError)
  {
    super.setOnBindError(onBindError);
  }

  public void setBindOnLoad(boolean bindOnLoad)
  {
    super.setBindOnLoad(bindOnLoad);
  }

  public void setBindAttribute(String bindAttribute)
  {
    super.setBindAttribute(bindAttribute);
  }

  public void setMultiple(boolean multiple)
  {
    this.multiple = multiple;
  }

  public void setQuery(String s)
  {
    // The query must already be reachable as a page attribute under this name; a missing name or a
    // non-QueryTable value raises InvalidTagAttributeException.
    Object q = this.pageContext.findAttribute(s);

    if ((q instanceof QueryTable)) {
      this.queryName = s;
      this.query = ((QueryTable)q);
    } else {
      throw new InvalidTagAttributeException("CFSelect", "Query", s);
    }
  }

  public void setDisplay(String s)
  {
    // When only one of display and value is given, the other defaults to the same column, so
    // display="name" alone sets both to "NAME".
    this.display = s.toUpperCase().trim();

    if (this.value == null)
      this.value = this.display;
  }

  public void setValue(String s)
  {
    this.value = s.toUpperCase().trim();

    if (this.display == null)
      this.display = this.value;
  }

  public void setGroup(String s)
  {
    this.group = s.trim().toUpperCase();
  }

  /**
   * Replaces any earlier selection rather than adding to it: each list item is lowercased, so
   * "A,b" gives ["a","b"].
   */
  public void setSelected(String s)
  {
    List list = CFPage.ListToArray(s);
    this.selected = new Array(1);
    for (int i = 0; i < list.size(); i++) {
      String val = list.get(i).toString().toLowerCase();
      this.selected.add(val);
    }
  }

  public void setQueryPosition(String s)
  {
    // The value is trimmed and uppercased before the check, so "below " is accepted and stored as
    // "BELOW".
    if (queryPositionValues.indexOf(s.trim().toUpperCase()) == -1) {
      throw new IllegalSwitchValueException("CFSelect", "QueryPosition", s, queryPositionValues);
    }

    this.queryPosition = s.trim().toUpperCase();
  }

  public void setPassthrough(String s)
  {
    super.setPassthrough(s);
  }

  /**
   * Walks every query row from the first, writing one option per row with the value and display
   * cells HTML-escaped and null cells written as empty strings. With group set, an optgroup opens
   * whenever the group cell differs from the previous one, closing the open one first; rows with a
   * null group cell stay in the current group. Group cells A, A, B give two optgroups holding two
   * rows and one row.
   */
  private void outputOptions(StringBuffer buff)
  {
    if (this.query != null) {
      String currentGroupValue = null;
      this.query.beforeFirst();
      while (this.query.next()) {
        if ((this.group != null) && 
          (this.query.getObject(this.group) != null) && 
          (!this.query.getObject(this.group).toString().equals(currentGroupValue)))
        {
          if (currentGroupValue != null) {
            buff.append("</optgroup>\n");
          }

          currentGroupValue = this.query.getObject(this.group).toString();
          buff.append("<optgroup label=\"").append(encodeHtml(currentGroupValue)).append("\">\n");
        }

        String thisValue = this.query.getObject(this.value) == null ? "" : this.query.getObject(this.value).toString();

        String thisDisplay = this.query.getObject(this.display) == null ? "" : this.query.getObject(this.display).toString();

        // selected holds lowercase strings, so lowercasing the cell makes "Red" match a selected
        // "red".
        if ((this.selected != null) && (this.selected.indexOf(thisValue.toLowerCase()) != -1))
          buff.append("    <option value=\"").append(encodeHtml(thisValue)).append("\" selected=\"selected\">").append(encodeHtml(thisDisplay)).append("</option>\n");
        else {
          buff.append("    <option value=\"").append(encodeHtml(thisValue)).append("\">").append(encodeHtml(thisDisplay)).append("</option>\n");
        }
      }

      // Closes the last optgroup, which no later group change would close.
      if (currentGroupValue != null)
        buff.append("</optgroup>\n");
    }
  }

  /**
   * Escapes the characters that could close an attribute value or open markup. For example, a<"b"
   * becomes a&lt;&quot;b&quot;. Callers pass "" instead of null.
   */
  private static String encodeHtml(String s)
  {
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '&': sb.append("&amp;"); break;
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '"': sb.append("&quot;"); break;
      case '\'': sb.append("&#39;"); break;
      default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Builds the option list for non-HTML formats: one map per query row with data, label, a null
   * icon and selected set to "true" or "false", or null when selected is null, followed by the
   * body options.
   */
  Vector getMergedOptions()
  {
    Vector options = new Vector();

    HashMap lastGroup = null;
    if (this.query != null) {
      this.query.beforeFirst();
      while (this.query.next()) {
        HashMap row = new HashMap();
        String queryValue = null;

        row.put("data", this.query.getObject(this.value) == null ? "" : this.query.getObject(this.value).toString());

        row.put("label", this.query.getObject(this.display) == null ? "" : this.query.getObject(this.display).toString());

        row.put("icon", null);

        if (this.selected == null)
        {
          row.put("selected", null);
        }
        else {
          queryValue = this.query.getObject(this.value) == null ? "" : this.query.getObject(this.value).toString().toLowerCase();

          row.put("selected", this.selected.indexOf(queryValue) != -1 ? "true" : "false");
        }

        // For formats other than flash, consecutive rows whose group labels match ignoring case
        // share one group map whose data is a Vector of row maps. A label that recurs after a
        // different one starts a new entry, so groups X, X, Y, X yield three entries.
        if ((this.group != null) && (!this._parentFormTag.format.equalsIgnoreCase("flash")))
        {
          String thisgroup = this.query.getObject(this.group) == null ? "" : this.query.getObject(this.group).toString();

          // consecutive rows with the same group label share one group entry
          if ((lastGroup == null) || (!lastGroup.get("label").toString().equalsIgnoreCase(thisgroup))) {
            HashMap st = new HashMap();
            st.put("label", thisgroup);
            st.put("data", new Vector());
            lastGroup = st;
            ((Vector)lastGroup.get("data")).add(row);
            options.add(lastGroup);
            continue;
          }
          ((Vector)lastGroup.get("data")).add(row);
        }
        else
        {
          options.add(row);
        }
      }
    }

    if (this.htmlOptions != null)
    {
      // With ABOVE the body options are appended after the query rows; otherwise they are inserted
      // at indexes 0, 1, 2 in turn, which puts them before the rows while keeping their own order.
      if (this.queryPosition.equalsIgnoreCase("ABOVE")) {
        options.addAll(this.htmlOptions);
      }
      else
        for (int i = 0; i < this.htmlOptions.size(); i++) {
          options.add(i, this.htmlOptions.get(i));
        }
    }
    return options;
  }

  /**
   * Records the index of every top-level entry whose selected value reads "true" ignoring case.
   * Group maps have no selected key, so String.valueOf gives "null" and they never match. Results
   * accumulate in selectedItems across calls until doEndTag resets it.
   */
  private Array getSelectedIndexes(Vector options)
  {
    for (int i = 0; i < options.size(); i++) {
      if (String.valueOf(((HashMap)options.get(i)).get("selected")).equalsIgnoreCase("true")) {
        this.selectedItems.add(new Integer(i));
      }
    }
    return this.selectedItems;
  }

  public int doStartTag()
    throws JspException
  {
    // All checks run before any output: bind with query is rejected, value, display or group need
    // query or bind, and a query needs value or display.
    if ((this.bind != null) && (this.query != null)) {
      throw new BindAndQueryDisallowedException(this);
    }

    if ((this.bind == null) && (this.query == null) && ((this.display != null) || (this.value != null) || (this.group != null)))
    {
      throw new IllegalAttributeValueException("CFSELECT", "query", "The 'Query' or 'Bind' attribute must be defined if the 'Value', 'Display', or 'Group' attributes are defined.");
    }

    if ((this.bind == null) && (this.query != null) && (this.display == null) && (this.value == null))
    {
      throw new IllegalAttributeValueException("CFSELECT", "query", "If the 'Query' attribute is defined the 'Value' or 'Display' attribute must also be defined.");
    }

    if (this.query != null) {
      // findColumn returning 0 is taken to mean the named column is absent from the query.
      if ((this.display != null) && (this.query.findColumn(this.display) == 0)) {
        throw new IllegalQueryColumnException(this.queryName, "CFSelect", "Display");
      }
      if ((this.group != null) && (this.query.findColumn(this.group) == 0)) {
        throw new IllegalQueryColumnException(this.queryName, "CFSelect", "Group");
      }
      if ((this.value != null) && (this.query.findColumn(this.value) == 0)) {
        throw new IllegalQueryColumnException(this.queryName, "CFSelect", "Value");
      }
    }

    // When the form preserves data, a submitted FORM field with this tag's name replaces the
    // selected list, overriding the selected attribute.
    if (this._parentFormTag.preserveData)
    {
      Scope scope = (Scope)((NeoPageContext)this.pageContext).SymTab_findBuiltinScope("FORM");

      if (scope.containsKey(this.name)) {
        setSelected(scope.get(this.name).toString());
      }
    }

    // Tag data is registered with the form parent in every format, before anything is written.
    this._parent = findFormParent();
    this.tagData = new SelectTagData(this);
    this._parent.addChild(this.tagData);

    setType("SELECT");

    // Only the HTML format writes markup here; the other formats build their data in doAfterBody
    // and doEndTag.
    if (this._parentFormTag.format.equals("HTML")) {
      StringBuffer buff = new StringBuffer();
      try
      {
        buff.append("<select name=\"").append(this.name).append("\"");

        // The name doubles as the id unless an id prop is given; tagId below follows the same rule
        // so the scripts address the same element.
        if (!this.props.containsKey("id")) {
          buff.append(" id=\"").append(this.name).append("\"");
        }

        if (this.multiple) {
          buff.append(" multiple=\"multiple\"");
        }

        if (this.passthrough != null) {
          buff.append(" ").append(this.passthrough);
        }

        Iterator keys = this.props.keySet().iterator();
        while (keys.hasNext()) {
          String thisKey = String.valueOf(keys.next());
          String thisValue = String.valueOf(this.props.get(thisKey));

          // Props whose value is empty are left out of the tag.
          if (thisValue.length() > 0) {
            buff.append(" ").append(thisKey.toLowerCase()).append("=\"").append(thisValue).append("\" ");
          }
        }

        buff.append(">\n");

        // Query options go before the body here; the BELOW case is written in doAfterBody after
        // the body.
        if ((this.queryPosition.toUpperCase().equals("ABOVE")) && (this.query != null)) {
          outputOptions(buff);
        }

        this.out.write(buff.toString());

        HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(this.pageContext, false);
        String tagId = (String)this.props.get("id");
        if (tagId == null)
          tagId = this.name;
        // A required select is flagged by id in ColdFusion.required, guarded so the script does
        // nothing when window.ColdFusion is absent.
        if (this.required) {
          htmlAssembler.openScriptTag();
          htmlAssembler.appendContent(new StringBuffer().append("if (window.ColdFusion) ColdFusion.required['").append(tagId).append("']=true;").toString());
          htmlAssembler.closeScriptTag();
          htmlAssembler.writeHead(this.out);
        }
        if ((this.tooltip != null) || (this.sourcefortooltip != null)) {
          htmlAssembler = HtmlAssembler.getInstance(this.pageContext, true);
          JspWriter out = this.pageContext.getOut();

          TooltipTag.setUpTooltip(htmlAssembler, tagId, this.tooltip, this.sourcefortooltip, out, -1, -1, -1, true);
        }

        // The initSelect call needs both value and display; because each setter defaults the
        // other, either attribute alone is enough. The bind resolves against the form's id, or its
        // name when it has no id.
        if (this.bind != null) {
          if ((this.value != null) && (this.display != null)) {
            htmlAssembler.openScriptTag();
            htmlAssembler.appendContent("ColdFusion.Ajax.initSelect(").appendContent(tagId, true).appendContent(',').appendContent(this.value, true).appendContent(',').appendContent(this.display, true).appendContent(");");

            htmlAssembler.closeScriptTag();
          }
          String parentId = this._parentFormTag.getIdAttribute();
          if (parentId == null)
            parentId = this._parentFormTag.name;
          BindProcessor bp = new BindProcessor();
          bp.setErrorHandler(this.onBindError);
          bp.processBind(tagId, this.bindAttribute, parentId, this.bind, this.bindOnLoad, htmlAssembler, -1, this.pageContext);
          htmlAssembler.writeHtml(this.out);
          htmlAssembler.writeHead(this.out);
        }
      }
      catch (IOException ex)
      {
        throw new JspException(ex);
      }
    }

    // Buffering captures the body in bodyContent so doAfterBody can copy it through or parse it.
    return EVAL_BODY_BUFFERED;
  }

  public int doAfterBody()
    throws JspException
  {
    if (this._parentFormTag.format.equals("HTML"))
    {
      // The buffered body is flushed to the enclosing writer, placing it after any ABOVE query
      // options; write failures are ignored here and below.
      JspWriter enc = this.bodyContent.getEnclosingWriter();
      try {
        this.bodyContent.writeOut(enc);
      }
      catch (IOException ex)
      {
      }

      if ((this.queryPosition.equalsIgnoreCase("BELOW")) && (this.query != null)) {
        StringBuffer buff = new StringBuffer();
        outputOptions(buff);
        try {
          this.out.write(buff.toString());
        }
        catch (IOException e)
        {
        }
      }
    } else {
      // non-HTML formats: collect the body's <option> tags as option entries
      String body = this.bodyContent.getString();
      // Each match is made on the text after start, and endOffset(0) is relative to that
      // substring, so adding it moves start past the matched option and each option tag is read
      // once.
      int start = 0;
      int end = body.length();
      Perl5Matcher matcher = new Perl5Matcher();

      while (matcher.contains(body.substring(start, end), optionPattern)) {
        MatchResult result = matcher.getMatch();
        int groups = result.groups();

        if (groups >= 3) {
          HashMap st = new HashMap();

          // Label and data both default to the text after the opening tag, so an option without a
          // value attribute submits its text.
          st.put("label", result.group(2).trim());
          st.put("label", result.group(2).trim());
          st.put("data", result.group(2).trim());
          st.put("icon", null);
          st.put("selected", "false");

          if (matcher.contains(result.group(1), valuePattern)) {
            MatchResult valueResult = matcher.getMatch();
            int valueGroups = valueResult.groups();

            // valuePattern yields 12 groups: group 5 holds a double-quoted value, group 9 a
            // single-quoted one and group 11 an unquoted one. The quoted branches need at least
            // one character inside, so value="" falls to group 11 as the literal two quotes, which
            // is mapped to an empty string.
            if (valueGroups == 12)
            {
              if (valueResult.group(5) != null) {
                st.put("data", valueResult.group(5).trim());
              }

              if (valueResult.group(9) != null) {
                st.put("data", valueResult.group(9).trim());
              }

              if ((valueResult.group(11) != null) && ((valueResult.group(11).equals("\"\"")) || (valueResult.group(11).equals("''"))))
              {
                st.put("data", "");
              }

              if ((valueResult.group(11) != null) && (!valueResult.group(11).equals("\"\"")) && (!valueResult.group(11).equals("''")))
              {
                st.put("data", valueResult.group(11).trim());
              }
            }
          }

          // Any occurrence of SELECTED in the opening tag, in any case, marks the option and adds
          // its lowercased data to selected unless already present.
          if (result.group(1).toUpperCase().indexOf("SELECTED") != -1) {
            st.put("selected", "true");
            String val = st.get("data").toString().toLowerCase();
            if (!this.selected.contains(val)) {
              this.selected.add(val);
            }
          }

          // The icon attribute uses the same group layout as value, and the last non-null of
          // groups 5, 9 and 11 wins.
          if (matcher.contains(result.group(1), iconPattern)) {
            MatchResult iconResult = matcher.getMatch();
            int iconGroups = iconResult.groups();

            if (iconGroups == 12) {
              for (int group = 0; group < iconGroups; group++) {
                if (iconResult.group(5) != null) {
                  st.put("icon", iconResult.group(5).trim());
                }

                if (iconResult.group(9) != null) {
                  st.put("icon", iconResult.group(9).trim());
                }

                if (iconResult.group(11) != null) {
                  st.put("icon", iconResult.group(11).trim());
                }
              }

            }

            this.htmlOptions.add(st);

            start += result.endOffset(0);
          } else {
            this.htmlOptions.add(st);

            start += result.endOffset(0);
          }
        }
      }
    }

    // The body is processed once; no repeat evaluation.
    return SKIP_BODY;
  }

  public int doEndTag()
    throws JspException
  {
    if (this._parentFormTag.format.equals("HTML")) {
      try {
        this.out.write("</select>");
      }
      catch (IOException ex)
      {
      }
    }
    else
    {
      // MXML and FLASH get the tag data plus form cache items: the merged list under the tag name,
      // and under "cfselectedindex_" plus the name either the whole index list when size exceeds 1
      // or a single index otherwise.
      if ((this._parentFormTag.format.equals("MXML")) || (this._parentFormTag.format.equals("FLASH"))) {
        this.tagData.selected = this.selected;
        this.tagData.setMergedOptions(getMergedOptions());
        Vector mergedOptions = getMergedOptions();
        this._parentFormTag.addFormCacheItem(this.name, mergedOptions);
        if (this.props.containsKey("size")) {
          if (Integer.parseInt(this.props.get("size").toString()) > 1)
          {
            this._parentFormTag.addFormCacheItem(new StringBuffer().append("cfselectedindex_").append(this.name).toString(), getSelectedIndexes(mergedOptions));
          }
          else if (!getSelectedIndexes(mergedOptions).isEmpty())
          {
            // A single-selection control keeps only the last selected index, so entries 2 and 4
            // selected give 4; none selected gives -1.
            this._parentFormTag.addFormCacheItem(new StringBuffer().append("cfselectedindex_").append(this.name).toString(), getSelectedIndexes(mergedOptions).lastElement());
          }
          else {
            this._parentFormTag.addFormCacheItem(new StringBuffer().append("cfselectedindex_").append(this.name).toString(), new Integer(-1));
          }
        }
        else if (!getSelectedIndexes(mergedOptions).isEmpty()) {
          this._parentFormTag.addFormCacheItem(new StringBuffer().append("cfselectedindex_").append(this.name).toString(), getSelectedIndexes(mergedOptions).lastElement());
        }
        else
        {
          this._parentFormTag.addFormCacheItem(new StringBuffer().append("cfselectedindex_").append(this.name).toString(), new Integer(-1));
        }
      }
      else
      {
        // XML only fills the tag data and adds nothing to the form cache.
        if (this._parentFormTag.format.equals("XML")) {
          this.tagData.selected = this.selected;
          this.tagData.setMergedOptions(getMergedOptions());
        }
      }
    }
    // Per-use fields are cleared so a reused handler starts without selections, query, options or
    // position from its previous use.
    this.message = null;
    this.selected = new Array(1);
    this.display = null;
    this.value = null;
    this.group = null;
    this.tooltip = null;
    this.sourcefortooltip = null;
    this.queryName = null;
    this.query = null;
    this.tagData = null;
    this.queryPosition = "ABOVE";
    this.htmlOptions = new Array(1);
    this.selectedItems = new Array(1);

    return EVAL_PAGE;
  }

  public void release()
  {
    // Clearing of this tag's own fields is done in doEndTag, not here.
    super.release();
  }

  static
  {
    try
    {
      PatternCompiler compiler = new Perl5Compiler();
      // Group 1 is the opening option tag with its attributes, group 2 the text up to the next
      // '<', and group 3 an optional closing tag.
      optionPattern = compiler.compile("(<option[^>]*>)([^<]*)(</option>)?", Perl5Compiler.CASE_INSENSITIVE_MASK | Perl5Compiler.READ_ONLY_MASK);

      valuePattern = compiler.compile("(value\\s?=\\s?)((([\"]+)([^\">]+)([\"]+))|(([']+)([^'>]+)([']+))|([^> ]+))", Perl5Compiler.CASE_INSENSITIVE_MASK | Perl5Compiler.READ_ONLY_MASK);

      iconPattern = compiler.compile("(icon\\s?=\\s?)((([\"]+)([^\">]+)([\"]+))|(([']+)([^'>]+)([']+))|([^> ]+))", Perl5Compiler.CASE_INSENSITIVE_MASK | Perl5Compiler.READ_ONLY_MASK);
    }
    catch (MalformedPatternException e)
    {
      // A pattern that fails to compile is rethrown unchecked, failing class initialization.
      throw new RuntimeWrapper(e);
    }

    // The only queryPosition values setQueryPosition accepts.
    queryPositionValues = new ArrayList(2);
    queryPositionValues.add("ABOVE");
    queryPositionValues.add("BELOW");
  }

  /**
   * Raised by doStartTag when a select has both bind and query; it keeps a reference to the
   * offending tag.
   */
  public static class BindAndQueryDisallowedException extends TagValidationException
  {
    private final SelectTag selectTag;

    public BindAndQueryDisallowedException(SelectTag selectTag)
    {
      this.selectTag = selectTag;
    }
  }
}
