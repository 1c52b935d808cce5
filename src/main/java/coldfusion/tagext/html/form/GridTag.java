/*
 * Implements the CFGRID tag handler. Setters record attributes, and doStartTag validates them,
 * registers a GridTagData with the enclosing form and lets the body run. Between start and end,
 * rows and columns gather through addRow and addColumn. doEndTag then makes sure a QueryTable
 * exists, building one from the rows if no query was named, and renders output chosen by the pair
 * of form format and grid format: applet object or embed markup, Flash MXML, XML, or an AJAX HTML
 * grid. Before returning, doEndTag restores the attribute fields to their declared defaults so the
 * same handler instance can serve the next grid tag.
 */
package coldfusion.tagext.html.form;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.QueryFunction;
import coldfusion.runtime.Scope;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.InvalidTagAttributeException;
import coldfusion.tagext.html.GridNoColumnException;
import coldfusion.tagext.html.ajax.AjaxGridHelper;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.validation.IllegalQueryColumnException;
import coldfusion.tagext.validation.IllegalSwitchValueException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;

import org.w3c.dom.Element;

public class GridTag extends FormChildTag
{
  String id;
  String body;
  /**
   * Created in doStartTag and handed to the parent form. Its body field receives the rendered
   * markup in doEndTag, and the field is set back to null afterwards.
   */
  GridTagData tagData;
  /**
   * Holds GridRowData entries added by addRow. When no query is named, each entry's data string is
   * split with the ColdFusion list functions and its items are assigned to the columns in order.
   */
  ArrayList rows = new ArrayList();
  ArrayList columns = new ArrayList();

  /**
   * setFormat stores values in uppercase, and the branches in doStartTag and doEndTag compare
   * against uppercase literals with equals.
   */
  String format = "APPLET";
  String onChange = null;
  boolean autoWidth = false;
  String vSpace;
  String hSpace;
  String align;
  QueryTable query;

  boolean insert = false;
  boolean delete = false;
  boolean sort = false;
  String font;
  String fontSize;
  boolean italic = false, bold = false;
  String textColor;
  String href;
  String hrefKey;
  String target;
  boolean highlightHref = true;
  String gridDataAlign = "Left";
  boolean gridLines = true;
  String rowHeight;
  boolean rowHeaders = true;
  String rowHeaderAlign = "Left";
  String rowHeaderFont;
  String rowHeaderFontSize;
  String rowHeaderWidth;
  boolean rowHeaderItalic = false;
  boolean rowHeaderBold = false;
  String rowHeaderTextColor;
  boolean colHeaders = true;
  String colHeaderAlign = "Left";
  String colHeaderFont;
  String colHeaderFontSize;
  boolean colHeaderItalic = false;
  boolean colHeaderBold = false;
  String colHeaderTextColor;
  String bgColor;
  String selectColor;
  String selectMode = "Browse";
  /**
   * A value of 0, the reset value, means populateFormCache passes the whole query without
   * truncating it.
   */
  int maxRows;
  String notSupported = "<b> Browser must support Java to view ColdFusion Java Applets</b>";
  boolean pictureBar = false;
  String insertButton = "insert";
  String deleteButton = "delete";
  String sortAscendingButton = "SortAsc";
  String sortDescendingButton = "SortDesc";
  boolean stripeRows = false;
  String stripeRowColor = null;
  /**
   * Only created when both the form format and the grid format are HTML. doEndTag relies on it
   * existing in that same case.
   */
  private AjaxGridHelper ajaxGridHelper;
  int pageSize = DEFAULT_PAGESIZE;
  boolean preservePageOnSort;
  boolean selectOnLoad = true;
  /**
   * As a static field it is set at class load, before any instance initializer reads it into
   * pageSize.
   */
  private static int DEFAULT_PAGESIZE = 10;

  /**
   * Holds the uppercase forms that setGridDataAlign and setColHeaderAlign accept after trimming
   * and uppercasing the input.
   */
  private static ArrayList alignValues = new ArrayList (3) ;
  private static ArrayList formatTypes = null;
  /**
   * Filled lazily by the first constructor call and then reused by later instances.
   */
  static Class formTagClass;

  static {
    alignValues.add ("LEFT"  ) ;
    alignValues.add ("RIGHT" ) ;
    alignValues.add ("CENTER") ;

    formatTypes = new ArrayList();
    formatTypes.add("HTML");
    formatTypes.add("APPLET");
    formatTypes.add("FLASH");
    formatTypes.add("XML");
   }

  public GridTag()
  {
    // classForName turns a missing FormTag class into a NoClassDefFoundError.
    super((formTagClass==null)?(formTagClass = classForName("coldfusion.tagext.html.form.FormTag")):formTagClass);
    setType("CFGRID");
    setBindOnLoad(true);
  }

  public String getType() { return type; }

  public void setName(String s)  {
  	super.setName(s.trim());
  }
  
  public String getName()  {
    // Combines the parent form's name with the grid name. For example, form "f1" and grid "g" give
    // "__CFGRID__f1__g". _parentFormTag must already be set when this is called.
    return "__CFGRID__" + _parentFormTag.name + "__" + this.name;
  }

  public void setLabel(String s)
  {
    super.setLabel(s);
  }

  public void setOnValidate(String onValidate)
  {
    super.setOnValidate(onValidate);
  }

  public void setOnError(String onError)
  {
    super.setOnError(onError);
  }

  public void setFormat(String s)
  {
    // The input is trimmed and uppercased before the lookup, so " html" is stored as "HTML". Any
    // value outside formatTypes throws IllegalSwitchValueException listing the allowed values.
    if(formatTypes.indexOf(s.trim().toUpperCase() ) == -1)
      throw new IllegalSwitchValueException("CFGRID", "Format", s,formatTypes);
    this.format = s.trim().toUpperCase();
  }

  public void setHeight(String h)
  {
    super.setHeight(h);
  }

  public void setWidth(String w)
  {
    super.setWidth(w);
  }

  public void setOnChange(String onChange)
  {
    this.onChange = onChange;
  }

  public void setAutoWidth(boolean autoWidth)
  {
    this.autoWidth = autoWidth;
  }

  public void setVSpace(String vSpace)
  {
    this.vSpace = vSpace;
  }

  public void setHSpace(String hSpace)
  {
    this.hSpace = hSpace;
  }

  public void setAlign(String align)
  {
    this.align = align;
  }

  /**
   * Resolved to a QueryTable in validateAttributes. It is also passed to
   * IllegalQueryColumnException when addColumn finds no matching query column.
   */
  String queryName;

  public void setQuery(String s)
  {
    this.queryName = s;
  }

  public void setInsert(boolean tf)
  {
    this.insert = tf;
  }

  public void setDelete(boolean tf)
  {
    this.delete = tf;
  }

  public void setSort(boolean tf)
  {
    this.sort = tf;
  }

  public void setFont(String font)
  {
    this.font = font;
  }

  public void setFontSize(String fontSize)
  {
    this.fontSize = fontSize;
  }

  public void setItalic(boolean tf)
  {
    this.italic = tf;
  }

  public void setBold(boolean tf)
  {
    this.bold = tf;
  }

  public void setTextColor(String textColor)
  {
    this.textColor = textColor;
  }

  public void setHref(String href)
  {
    this.href = href;
  }

  public void setHrefKey(String hrefKey)
  {
    this.hrefKey = hrefKey;
  }

  public void setTarget(String target)
  {
    this.target = target;
  }

  boolean appendKey = true;

  public void setAppendKey(boolean tf)
  {
    this.appendKey = tf;
  }

  public void setHighlightHref(boolean tf)
  {
    this.highlightHref = tf;
  }

  public void setGridDataAlign(String s)
  {
    // Accepts LEFT, RIGHT or CENTER in any case and stores the uppercase form.
    if(alignValues.indexOf(s.trim().toUpperCase() ) == -1)
      throw new IllegalSwitchValueException("CFGRID", "GridDataAlign", s,alignValues);
    this.gridDataAlign = s.trim().toUpperCase();
  }

  public void setGridLines(boolean tf)
  {
    this.gridLines = tf;
  }

  public void setRowHeight(String s)
  {
    this.rowHeight = s;
  }

  public void setRowHeaders(boolean tf)
  {
    this.rowHeaders = tf;
  }

  public void setRowHeaderAlign(String s)
  {
    this.rowHeaderAlign = s;
  }

  public void setRowHeaderFont(String s)
  {
    this.rowHeaderFont = s;
  }

  public void setRowHeaderFontSize(String s)
  {
    this.rowHeaderFontSize = s;
  }

  public void setRowHeaderItalic(boolean tf)
  {
    this.rowHeaderItalic = tf;
  }

  public void setRowHeaderBold(boolean tf)
  {
    this.rowHeaderBold = tf;
  }

  public void setRowHeaderTextColor(String s)
  {
    this.rowHeaderTextColor = s;
  }

  public void setColHeaders(boolean tf)
  {
    this.colHeaders = tf;
    // The given value is kept only when the parent form's format is flash, compared without case.
    // In every other form format, column headers are forced on. Reads _parentFormTag, so that must
    // be set before this setter runs.
    if ( !_parentFormTag.format.equalsIgnoreCase("flash")) {
      this.colHeaders = true ;
    }
  }

  public void setColHeaderAlign(String s)
  {
    // Uses the same check and uppercase normalization as setGridDataAlign.
    if(alignValues.indexOf(s.trim().toUpperCase() ) == -1)
      throw new IllegalSwitchValueException("CFGRID", "ColHeaderAlign", s,alignValues);
    this.colHeaderAlign = s.trim().toUpperCase();
  }

  public void setColHeaderFont(String s)
  {
    this.colHeaderFont = s;
  }

  public void setColHeaderFontSize(String s)
  {
    this.colHeaderFontSize = s;
  }

  public void setColHeaderItalic(boolean tf)
  {
    this.colHeaderItalic = tf;
  }

  public void setColHeaderBold(boolean tf)
  {
    this.colHeaderBold = tf;
  }

  public void setColHeaderTextColor(String s)
  {
    this.colHeaderTextColor = s;
  }

  public void setBgColor(String s)
  {
    this.bgColor = s;
  }

  public void setSelectColor(String s)
  {
    this.selectColor = s;
  }

  public void setSelectMode(String s)
  {
    this.selectMode = s;
  }

  public void setMaxRows(int maxRows)
  {
    this.maxRows = maxRows;
  }

  public void setNotSupported(String notSupported)
  {
    this.notSupported = notSupported;
  }

  public void setPictureBar(boolean tf)
  {
    this.pictureBar = tf;
  }

  public void setInsertButton(String s)
  {
    this.insertButton = s;
  }

  public void setDeleteButton(String s)
  {
    this.deleteButton = s;
  }

  public void setSortAscendingButton(String s)
  {
    this.sortAscendingButton = s;
  }

  public void setSortDescendingButton(String s)
  {
    this.sortDescendingButton = s;
  }

  public void setStripeRows(boolean stripeRows)
  {
    this.stripeRows = stripeRows;
  }

  public void setStripeRowColor(String s)
  {
    this.stripeRowColor = s;
  }

  public void setBind(String s)
  {
    super.setBind(s);
  }

  public void setBindOnLoad(boolean tf)
  {
    super.setBindOnLoad(tf);
  }

  public void setPageSize(int pageSize)
  {
    this.pageSize = pageSize;
  }

  public void setPreservePageOnSort(boolean preserve)
  {
    this.preservePageOnSort = preserve;
  }

  public boolean isPreservePageOnSort()
  {
    return preservePageOnSort;
  }

  public void setSelectOnLoad(boolean tf)
  {
    this.selectOnLoad = tf;
  }

  public boolean isSelectOnLoad()
  {
    return selectOnLoad;
  }

  public int getPageSize()
  {
    return pageSize;
  }

  public String getStripeRowColor()
  {
    return stripeRowColor;
  }

  public boolean getStripeRows()
  {
    return stripeRows;
  }

  public QueryTable getQuery()
  {
    return query;
  }

  public List getColumns()
  {
    return columns;
  }

  public String getSelectMode()
  {
    return selectMode;
  }
  public boolean isInsert()
  {
    return insert;
  }
  public String getInsertButton()
  {
    return insertButton;
  }
  public boolean isDelete()
  {
    return delete;
  }
  public String getDeleteButton()
  {
    return deleteButton;
  }
  public boolean getAutoWidth()
  {
    return autoWidth;
  }
  public String getIdAttribute()
  {
	  return id;
  }
  public String getAlign() {
     return align ;
  }

  public boolean isAppendKey() {
     return appendKey;
  }

  public String getBgColor() {
     return bgColor;
  }

  public boolean isBold() {
     return bold;
  }

  public String getColHeaderAlign() {
     return colHeaderAlign;
  }

  public boolean isColHeaderBold() {
     return this.colHeaderBold;
  }

  public String getColHeaderFont() {
     return colHeaderFont;
  }

  public String getColHeaderFontSize() {
     return this.colHeaderFontSize;
  }

  public boolean isColHeaderItalic() {
     return this.colHeaderItalic;
  }

  public boolean isColHeaders() {
     return this.colHeaders;
  }

  public String getColHeaderTextColor() {
     return this.colHeaderTextColor;
  }

  public String getFont() {
     return this.font;
  }

  public String getFontSize() {
     return this.fontSize;
  }

  public String getFormat() {
      return this.format;
  }

  public String getGridDataAlign() {
      return gridDataAlign;
  }

  public boolean isGridLines() {
      return this.gridLines;
  }

  public boolean isHighlightHref() {
      return this.highlightHref;
  }

  public String getHref() {
     return this.href;
  }

  public String getHrefKey() {
     return this.hrefKey;
  }

  public String getHSpace() {
     return this.hSpace;
  }

  public String getId() {
     return this.id;
  }

  public boolean isItalic() {
     return this.italic;
  }

  public int getMaxRows() {
     return this.maxRows;
  }

  public String getNotSupported() {
     return this.notSupported;
  }

  public String getOnChange() {
     return onChange;
  }

  public boolean isPictureBar() {
     return this.pictureBar;
  }

  public String getQueryName() {
     return this.queryName;
  }

  public String getRowHeaderAlign() {
     return this.rowHeaderAlign;
  }

  public boolean isRowHeaderBold() {
     return this.rowHeaderBold;
  }

  public String getRowHeaderFont() {
     return this.rowHeaderFont;
  }

  public String getRowHeaderFontSize() {
     return this.rowHeaderFontSize;
  }

  public boolean isRowHeaderItalic() {
     return this.rowHeaderItalic;
  }

  public boolean isRowHeaders() {
     return this.rowHeaders;
  }

  public String getRowHeaderTextColor() {
     return this.rowHeaderTextColor;
  }

  public String getRowHeaderWidth() {
     return rowHeaderWidth;
  }

  public String getRowHeight() {
      return this.rowHeight;
  }

  public ArrayList getRows() {
     return this.rows;
  }

  public String getSelectColor() {
     return this.selectColor;
  }

  public boolean isSort() {
     return this.sort;
  }

  public String getSortAscendingButton() {
     return this.sortAscendingButton;
  }

  public String getSortDescendingButton() {
     return this.sortDescendingButton;
  }

  public GridTagData getTagData() {
     return tagData;
  }

  public String getTarget() {
     return this.target;
  }

  public String getTextColor() {
     return this.textColor;
  }

  public String getVSpace() {
     return this.vSpace;
  }

  /**
   * Appends without checking for duplicates. rows is replaced by a fresh list at the end of
   * doEndTag.
   */
  protected void addRow(GridRowData row)
  {
    rows.add(row);
  }

  protected void addColumn(GridColumnData col)
  {
    // The column is appended before the check, so it stays in the list even when the check throws.
    columns.add(col);
    if(query != null)
    {
      // A findColumn result of 0 is treated as "no such column". This happens both for columns
      // added from the body and for columns derived in doEndTag.
      if(query.findColumn(col.getName()) == 0)
        throw new IllegalQueryColumnException(queryName, "CFGRIDCOLUMN", col.getName());
    }
  }
  /**
   * Enforces the rules that hold across attributes. A blank name is rejected. An HTML grid with
   * bind may not also name a query, and with selectMode EDIT it needs onChange. Non-HTML grids may
   * not use bind. A named query must resolve to a QueryTable.
   */
  private void validateAttributes()
  {
  	if ( name.trim().equals("")) 
  		throw new EmptyGridNameException( this ) ;
        // Takes the raw "id" attribute from props, and uses the grid name when it is absent.
        id	=	(String)props.get("id");
    	if ( id == null )
       		id = this.name ;
    	if ( format.equals("HTML") )
    	{
 	 		if ( bind != null )
 	 		{
				if ( queryName != null )
					throw new InvalidAJAXGridAttributeCombinationException( this );
 	 			if ( selectMode != null ) {
 	 				if ( selectMode.equalsIgnoreCase("EDIT") ) {
 	 					if ( onChange == null )
 	 						throw new AJAXGridOnChangeRequiredException( this );
 	 				}
 	 			}
 	 		}
    	}
    	else
    	{
	 		if ( bind != null )
				throw new GridBindNotAllowedException( this );
    	}
    	
        if(queryName != null)
        {
            // findAttribute searches the page, request, session and application scopes in that
            // order. A missing attribute gives null, which fails the instanceof test and throws
            // InvalidTagAttributeException.
            Object q = pageContext.findAttribute(queryName);
            if (!(q instanceof QueryTable))  {
    			throw new InvalidTagAttributeException( "CFGrid" , "Query" , queryName  );
            }
            query = (QueryTable)q;
        }	
  }

  public int doStartTag() throws JspException
  {
  	// Validation runs before the form parent is looked up and before tagData is registered. An
  	// invalid tag therefore never adds a child to the form.
  	validateAttributes();
    _parent = findFormParent();
    this.tagData = new GridTagData(this);
    _parent.addChild(tagData);

   // A grid whose format is not HTML, inside an HTML or XML form, gets a 300 by 300 size when
   // neither width nor height was set. Setting only one of them skips this default entirely.
   if ( (width == null) && (height == null) && (!format.equalsIgnoreCase("HTML"))
    	 && (_parentFormTag.format.equalsIgnoreCase("HTML") || _parentFormTag.format.equalsIgnoreCase("XML")) )
   {
      setWidth("300");
      setHeight("300");
   }        

    if((_parentFormTag.format.equals("HTML")) && (format.equals("HTML")))
    {
	  // Only the empty container div is written here. ajaxGridHelper.generate fills in the grid
	  // script in doEndTag's HTML branch.
	  HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext,true);
	  // container div for the AJAX grid
      ajaxGridHelper=new AjaxGridHelper(this,pageContext);
      htmlAssembler.newLine();
      htmlAssembler.openDivTag( ajaxGridHelper.getGridId(), null, AjaxGridHelper.getStyle( this ) );
	  htmlAssembler.closeDivTag();
	  try {
		  htmlAssembler.writeHtml(out);	
		} catch (IOException ioEx) { 
			throw new JspException(ioEx);
		}    	
    }
    // The body must be evaluated so that rows and columns can be collected before doEndTag.
    return EVAL_BODY_INCLUDE;
  }
  public int doEndTag() throws JspException {
  	// A bound HTML grid has no query to derive columns from, so it needs explicit columns.
  	if ( (format.equalsIgnoreCase("HTML")) && (bind != null) && 
		 ((columns ==null) || (columns.size() == 0))  ) 
	 	throw new HTMLGridNoColumnException(this);
    // no cfgridcolumn tags: take the columns from the query
    if((query != null)&&(columns==null || columns.size()==0))
    {
	try
	{
	    // Metadata columns are 1-based. Each column's name doubles as its header, and each goes
	    // through addColumn, so the existence check runs against the same query. A SQLException is
	    // swallowed, keeping whatever columns were added before it occurred.
	    int colCount=query.getMetaData().getColumnCount();
	    for(int i=1; i<=colCount; i++)
	    {
		GridColumnData column = new GridColumnData();
		column.setName(query.getMetaData().getColumnName(i));
		column.setHeader(query.getMetaData().getColumnName(i));
		this.addColumn(column);
	    }
	}
	catch(SQLException ex)
	{
	}
    }
    if(query == null && rows.size() >=0)
    {
      // Builds a query from the collected rows when no query was given, which is why at least one
      // column is required here.
      if (columns.size() == 0)
        throw new GridNoColumnException();
      // Joins the column names with commas, for example columns a, b and c give "a,b,c" for
      // QueryNew.
      StringBuffer colList = new StringBuffer();
      for(int i = 0; i < columns.size(); i++)
      {
        colList.append(((GridColumnData)columns.get(i)).getName());
        if(i != columns.size() - 1)
          colList.append(",");
      }
      QueryTable q = QueryFunction.QueryNew(colList.toString());
      for(int i = 0; i < rows.size(); i++)
      {
        String data = ((GridRowData)rows.get(i)).data;
        String cols[] = q.getColumnList();
        QueryFunction.QueryAddRow(q);
        for(int j = 0; j < cols.length; j++)
        {
          // A row with fewer list items than columns stops early. For example, columns a, b and c
          // with data "1,2" set a=1 and b=2 and leave c unset. Extra items beyond the last column
          // are ignored.
          if(j >= CFPage.ListLen(data)) break;
          QueryFunction.QuerySetCell(q, cols[j], CFPage.ListGetAt(data, j+1));
        }
      }
      this.query = q;
    }
    // Adds a 1-based CFGRIDROWINDEX column if the query lacks one. For example, a 3-row query gets
    // the values 1, 2 and 3. A query that already has the column is left unchanged.
    if(query != null && query.findColumn("CFGRIDROWINDEX") == 0)
    {
      ArrayList indexArray = new ArrayList(rows.size());
      for(int i = 1; i <= query.getRowCount(); i++)
        indexArray.add(new Integer(i));
      QueryFunction.QueryAddColumn(query, "CFGRIDROWINDEX", "CF_SQL_INTEGER", indexArray);
    }
    // The output branch depends on the exact, case-sensitive form format combined with the grid
    // format. The first matching branch wins, and an XML grid inside an XML form writes nothing.
    if ( ((_parentFormTag.format.equals("HTML")) || (_parentFormTag.format.equals("XML"))) 
		 && (format.equals("APPLET")) )
    {
      CFGridHelper gridHelper = new CFGridHelper(query,this);
      try
      {
        // The user agent comes from the CGI scope. A string containing "MSIE" gets object-tag
        // markup and any other gets embed-tag markup. Both are stored in tagData.body and written
        // to the output.
        Scope scope = (Scope) ((NeoPageContext)pageContext).SymTab_findBuiltinScope("CGI");
        String userAgent = (String) scope.get("HTTP_USER_AGENT");
        if(userAgent.indexOf("MSIE") != -1)
        {
          this.body = gridHelper.getObjectTagString(this);
          tagData.body = this.body;
			     // Set the body in the tagData
          this.out.write(this.body);
        }
        else
        {
          this.body = gridHelper.getEmbedTagString(this);
          tagData.body = this.body;
          this.out.write(this.body);
	          //set the body in tagData
            }
      }
      catch(IOException ex){
        throw new JspException(ex);
      }
    }
    else if( ((_parentFormTag.format.equals("HTML")) || (_parentFormTag.format.equals("XML"))) 
		&& (format.equals("FLASH")) )
    {
      //insert into the cache here, and set flashvar "cacheid".
      String id = populateFormCache();
      MxmlObject mxmlObject = new MxmlObject();
      mxmlObject.addGrid(this);
      mxmlObject.getFlashVarProps().put("__" + name + "_cacheid", id);
      try
      {
        String body = (new MxmlOutput()).compile(pageContext, mxmlObject);
        tagData.body = body;
        out.write(body);
      }
      catch(Exception ex){
        throw new JspException(ex);
      }
      // Also exposes the MXML text as a page attribute under the grid's name.
      pageContext.setAttribute(name, mxmlObject.toString());
    }
    else if( (_parentFormTag.format.equals("FLASH")) || (_parentFormTag.format.equals("MXML")) )
    {
      // Inside a Flash or MXML form no markup is written here. Only the cache id is registered on
      // the parent form's shared mxmlObject.
      String id = populateFormCache();
      _parentFormTag.mxmlObject.getFlashVarProps().put("__" + name + "_cacheid", id);
    }
    else if ((_parentFormTag.format.equals("HTML")) && (format.equals("MXML")))
    {
      MxmlObject mxmlObject = new MxmlObject();
      mxmlObject.addGrid(this);
      pageContext.setAttribute(name, mxmlObject.toString());
    }
    else if ((_parentFormTag.format.equals("HTML")) && (format.equals("XML")))
    {
      // Builds the grid's XML element and stores its serialized text both in tagData.body and as a
      // page attribute named after the grid.
      CFGridHelper gridHelper =  new CFGridHelper(query,this);
      Element xml = gridHelper.getXML(tagData);
      tagData.body=gridHelper.toString(xml);
      pageContext.setAttribute(name, gridHelper.toString(xml));
    }
    else if ((_parentFormTag.format.equals("HTML")) && (format.equals("HTML")))
    {
 		try
 		{ 	
 			// ajaxGridHelper was created in doStartTag under the same HTML-in-HTML condition.
 			ajaxGridHelper.generate(out);	
      	}
      	catch (IOException ioEx) {
			throw new JspException(ioEx);
      	}
    }
    else if((_parentFormTag.format.equals("XML")) && (format.equals("XML")))
    {
    }    	
    // Restores the attribute fields to the same defaults as their declarations, so nothing carries
    // over to the next use of this instance. The id, name and bind fields are not touched here.
    this.body = null;
    this.tagData = null;
    this.message = null;
    rows = new ArrayList();
    columns = new ArrayList();
    format = "APPLET";
    onChange = null;
    autoWidth = false;
    vSpace = null;
    hSpace = null;
    align = null;
    query = null;
    queryName = null;
    insert = false;
    delete = false;
    sort = false;
    font = null;
    fontSize = null;
    italic = false;
    bold = false;
    textColor = null;
    href = null;
    hrefKey = null;
    target = null;
    appendKey = true;
    highlightHref = true;
    gridDataAlign = "Left";
    gridLines = true;
    rowHeight = null;
    rowHeaders = true;
    rowHeaderAlign = "Left";
    rowHeaderFont = null;
    rowHeaderFontSize = null;
    rowHeaderWidth = null;
    rowHeaderItalic = false;
    rowHeaderBold = false;
    rowHeaderTextColor = null;
    colHeaders = true;
    colHeaderAlign = "Left";
    colHeaderFont = null;
    colHeaderFontSize = null;
    colHeaderItalic = false;
    colHeaderBold = false;
    colHeaderTextColor = null;
    bgColor = null;
    selectColor = null;
    selectMode = "Browse";
    maxRows = 0;
    notSupported = "<b> Browser must support Java to view ColdFusion Java Applets</b>";
    pictureBar = false;
    insertButton = "insert";
    deleteButton = "delete";
    sortAscendingButton = "SortAsc";
    sortDescendingButton = "SortDesc";
    stripeRows = false;
    stripeRowColor = null;
	selectOnLoad = true;
    ajaxGridHelper=null;		
    pageSize = DEFAULT_PAGESIZE;
    preservePageOnSort = false;
    return EVAL_PAGE;
  }

  /**
   * When maxRows is positive and below the row count, a QueryTable is built from the query and
   * maxRows, and that table is cached instead of the full query. For example, 50 rows with maxRows
   * 20 take that path, while maxRows 0 or 60 keep the full query. On IllegalAccessException or
   * SQLException the full query is used instead. A null query is passed on unchanged.
   */
  private String populateFormCache()
  {
    QueryTable q = query;
    if(query != null)
    {
      int rowCount = query.getRowCount();
      try
      {
        if(maxRows > 0 && maxRows < rowCount)
          q = new QueryTable(query, maxRows);
      }
      catch(IllegalAccessException ex){q = query;}
      catch(SQLException ex){q = query;}
    }

    return super.populateFormCache(q);
  }

  public void release() {
    super.release();
  }

  /**
   * Converts ClassNotFoundException into NoClassDefFoundError, so a missing class surfaces as an
   * Error rather than a checked exception.
   */
  static Class classForName(String className)
  {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  /**
   * Each of these exception types keeps a reference to the grid tag that failed, in a private
   * final field.
   */
  public static class EmptyGridNameException extends TagValidationException {
      private final GridTag gridTag;

      public EmptyGridNameException( GridTag gridTag)
      {
            this.gridTag = gridTag;
      }
  }

  /**
   * Unlike the validation exceptions, this one extends ApplicationException and is thrown from
   * doEndTag when a bound HTML grid has no columns.
   */
  public static class HTMLGridNoColumnException extends ApplicationException {
  		private final GridTag gridTag;

      public HTMLGridNoColumnException( GridTag gridTag)
      {
            this.gridTag = gridTag;
      }
 }
  public static class GridBindNotAllowedException extends TagValidationException {
      private final GridTag gridTag;

      public GridBindNotAllowedException( GridTag gridTag)
      {
            this.gridTag = gridTag;
      }
  }
  public static class AJAXGridOnChangeRequiredException extends TagValidationException {
      private final GridTag gridTag;

      public AJAXGridOnChangeRequiredException( GridTag gridTag )
      {
            this.gridTag = gridTag;
      }
  }
  public static class InvalidAJAXGridAttributeCombinationException extends TagValidationException {
      private final GridTag gridTag;

      public InvalidAJAXGridAttributeCombinationException( GridTag gridTag )
      {
            this.gridTag = gridTag;
      }
  }
}
