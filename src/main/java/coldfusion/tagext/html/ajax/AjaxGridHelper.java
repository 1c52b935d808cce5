package coldfusion.tagext.html.ajax;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.runtime.ApplicationException;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.html.form.GridColumnData;
import coldfusion.tagext.html.form.GridTag;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/* Handles the grid tag */
public class AjaxGridHelper implements AjaxImport
{
	public static final String IMPORT_TAGNAME = "CFGRID";
	
	// Grid specific imported JS and CSS
	private static final String EXT_GRID_JS = "/ext/package/grid/grid.js";
	private static final String EXT_GRID_EDITOR_JS = "/ext/package/grid/edit-grid.js";
	private static final String CFGRID_JS = "/package/cfgrid.js";
	
	private static final String SELECTED_COLOUR_CLASS = ".x-grid-row-selected";
	private static final String SELECTED_BG_COLOUR_DEFAULT = "white";

	// column types used on the JS side
	private static final int COL_TYPE_STRING = 0;
	private static final int COL_TYPE_NUMBER = 1;
	private static final int COL_TYPE_BOOLEAN = 2;
	private static final int COL_TYPE_DATE = 3;

	// names used when opening the generated JS functions
	private static final String GRIDTAG = "CFGRID";
	private static final String DATA_FN = "getData";

	// name of the grid's divId
	private static final String GRID_ID_PREFIX = "cfgrid";

	// constant names used throughout the generated JS
	private static final String DATA_MODEL = "_cf_gridDataModel";
	/**
	 * DATA_MODEL and COL_MODEL are passed to the init call by name, so they must match the
	 * variable names written literally in OPEN_COL_MODEL, CONSTRUCT_DATA_MODEL and
	 * OPEN_CONSTRUCT_DYNAMIC_DATA_MODEL.
	 */
	private static final String DATA_PROXY = "_cf_gridDataProxy";
	private static final String DATA_FN_SCOPE = "_cf_scope";
	private static final String DATA_FN_ARG = "_cf_arg";
	private static final String DATA_FN_READER = "_cf_reader";
	private static final String DATA_FN_CALLBACK = "_cf_callback";
	private static final String DATA_FN_ERROR_HANDLER = "_cf_grid_errorhandler";
	private static final String DATA_FN_PAGE = "cfgridpage";
	private static final String DATA_FN_PAGESIZE = "cfgridpagesize";
	private static final String DATA_FN_SORTCOL = "cfgridsortcolumn";
	private static final String DATA_FN_SORTDIR = "cfgridsortdirection";
	private static final String GRIDNAME = "_cf_gridname";
	/**
	 * The order of this array is the parameter order of the generated getData function. The bind
	 * params below are wired to variables of the same names.
	 */
	private static final String [] DATA_FN_PARAMS = {DATA_PROXY, DATA_FN_PAGE, DATA_FN_PAGESIZE, DATA_FN_SORTCOL, DATA_FN_SORTDIR,
														DATA_FN_ERROR_HANDLER, DATA_FN_CALLBACK, DATA_FN_SCOPE, DATA_FN_ARG, DATA_FN_READER};
	private static final String COL_MODEL = "_cf_gridColModel";	
	private static final String OPEN_DATA = "var _cf_gridData = [";
	private static final String CLOSE_DATA = "];";
	private static final String CONSTRUCT_DATA_MODEL = "var _cf_gridDataModel = new Ext.data.Store({proxy: new Ext.data.MemoryProxy(_cf_gridData)," +
											"reader: new Ext.data.ArrayReader({id:_cf_gridColModel.length-1}, _cf_gridColModel)})";
	private static final String OPEN_CONSTRUCT_DYNAMIC_DATA_MODEL = "var _cf_gridDataModel = new Ext.data.Store({proxy:new ColdFusion.Grid.ExtProxy(";
	private static final String CLOSE_CONSTRUCT_DYNAMIC_DATA_MODEL = "), reader:new ColdFusion.Grid.ExtReader(_cf_gridColModel), remoteSort:true, sortInfo:true});";
	private static final String LOAD_DATA_FN = "ColdFusion.Grid.loadData";

	// Onchange function constants
	private static final String CHANGE_FN = "onChange";
	private static final String CHANGE_FN_ACTION = "cfgridaction";
	private static final String CHANGE_FN_ROW = "cfgridrow";
	private static final String CHANGE_FN_CHANGED = "cfgridchanged";
	private static final String CHANGE_FN_CALLBACK = "_cf_gridchangecallback";
	private static final String CHANGE_FN_GRID = "_cf_grid";
	private static final String CHANGE_FN_ERROR_HANDLER = "_cf_grid_errorhandler";
	/**
	 * The order of this array is the parameter order of the generated onChange function.
	 */
	private static final String [] CHANGE_FN_PARAMS = {CHANGE_FN_ACTION, CHANGE_FN_ROW, CHANGE_FN_CHANGED, CHANGE_FN_CALLBACK, CHANGE_FN_GRID, CHANGE_FN_ERROR_HANDLER};

	// Column Model strings
	private static final String OPEN_COL_MODEL = "var _cf_gridColModel = [";
	private static final String CLOSE_COL_MODEL = "];";
	private static final String COL_HEADER = "header:";
	private static final String COL_SORT_TYPE = "sortType:";
	private static final String COL_SORTABLE = "sortable:";
	private static final String COL_WIDTH = "width:";
	private static final String COL_EDITOR = "editor:";
	private static final String COL_HIDDEN_TRUE = "hidden:true";
	private static final String COL_NAME = "'colName':";
	private static final String NAME = "'name':";
	private static final String DATA_INDEX = "'dataIndex':";
	private static final String HEADER_CLASS_PREFIX = "x-grid-hd-";
	private static final String COL_CLASS_PREFIX = "x-grid-col-";
	private static final String ROW_CLASS = "x-grid-row";
	private static final String STRIPE_ROW_CLASS = "x-grid-row-alt";
	private static final String [] COL_SORT_TYPES;
	static {
		// Both this table and COL_EDITOR_TYPES are indexed by the COL_TYPE_* constants, so adding
		// a type means growing both arrays. Booleans sort as strings, and dates are edited with a
		// plain TextField.
		COL_SORT_TYPES = new String[4];
		COL_SORT_TYPES[COL_TYPE_STRING] = "Ext.grid.DefaultColumnModel.asUCString";
		COL_SORT_TYPES[COL_TYPE_NUMBER] = "Ext.grid.DefaultColumnModel.asFloat";
		COL_SORT_TYPES[COL_TYPE_BOOLEAN] = "Ext.grid.DefaultColumnModel.asUCString";
		COL_SORT_TYPES[COL_TYPE_DATE] = "Ext.grid.DefaultColumnModel.asDate";
	}

	// Column Editors
	private static final String EDITOR_OPEN = "new Ext.grid.GridEditor(new Ext.form.";
	private static final String EDITOR_CLOSE = "())";
	private static final String [] COL_EDITOR_TYPES;
	static {
		COL_EDITOR_TYPES = new String[4];
		COL_EDITOR_TYPES[COL_TYPE_STRING] = "TextField";
		COL_EDITOR_TYPES[COL_TYPE_NUMBER] = "NumberField";
		COL_EDITOR_TYPES[COL_TYPE_BOOLEAN] = "Checkbox";
		COL_EDITOR_TYPES[COL_TYPE_DATE] = "TextField";
	}

	private static final String OPEN_CELL_CLICK_INFO = "{'appendKey':";
	private static final String OPEN_CELL_CLICK_COLINFO = "colInfo:[";

	private static final String CELL_CLICK_COLINFO_HREF = "'href':";
	private static final String CELL_CLICK_COLINFO_HREFKEY = "'hrefKey':";
	private static final String CELL_CLICK_COLINFO_TARGET = "'target':";

	private static final String COL_EDITOR_SELECT = "ComboBox({transform:'";
	private static final String COL_EDITOR_SELECT_CLOSE = "',lazyRender:true,editable:false}))";

	private static final String OPEN_GRID_INIT = "ColdFusion.Grid.init(";

	private static final String SELECT_EDITOR_PREFIX = "cf_grid_select";

	// delimiter for values
	private static final String COMMA = ",";
	
	// selection tag for cell column editor
	private static final String OPEN_SELECT_TAG = "<select id='";
	private static final String END_SELECT_TAG = "' class='ygrid-editor'>";
	private static final String CLOSE_SELECT_TAG = "</select>";
	private static final String OPEN_OPTION_TAG = "<option value='";
	private static final String INFIX_OPTION_TAG = "'>";
	private static final String CLOSE_OPTION_TAG = "</option>";

	// adds the grid actions to the object cache
	private static final String OPEN_SET_ACTIONS = "ColdFusion.objectCache[";
	private static final String INFIX_SET_ACTIONS = "] = new ColdFusion.Grid.Actions(";
	private static final String CLOSE_SET_ACTIONS = ");";

	private static final String DEFAULT_TEXT_COLOUR = "#0B333C";
	private static final String DEFAULT_SELECT_COLOUR = "#7FCDFE";

	// style for the main body div
	private static final String GRID_DIV_STYLE = "border: 1px solid #cccccc; overflow: hidden;";

	private HtmlAssembler htmlAssembler;
	private GridTag gridTag;
	private List columns;
	private PageContext pageContext;
	private boolean isEdit;
	private boolean isStatic;
	private int [] columnTypes; // works out and remembers column types
	private StringBuffer selectEditorBuffer; // holds selections required for editable column
	private int selectId = 0; // used for select id when creating a cell editor
	private StringBuffer styles = new StringBuffer(); // used for the styles argument
	private String gridId;
	private String onChangeFunction;
	private BindProcessor bindProcessor; // only used for dynamic data calls

	/**
	* CONSTRUCTOR: creates the helper for the given grid tag.
	*/
	public AjaxGridHelper(GridTag gridTag, PageContext pageContext)
	{
		this.gridTag = gridTag;
		columns = gridTag.getColumns();
		this.pageContext = pageContext;
		htmlAssembler = HtmlAssembler.getInstance(pageContext, true);
		
		// The internal id is the prefix "cfgrid" plus the assembler's id. It scopes every CSS rule
		// generated below.
		gridId = GRID_ID_PREFIX + htmlAssembler.getId();
	}
	
	// used when only the imports are needed
	AjaxGridHelper()
	{
		
	}

	/**
	* Adds the required imports for a grid to the suppied HtmlAssembler.
	*/
	public void generateImports(String importName, HtmlAssembler htmlAssembler)
	{
		// Scripts are listed with the base YUI and Ext libraries first and the grid and ColdFusion
		// scripts last. New imports should go after the ones they rely on.
		htmlAssembler.setAjaxComponent(true);

		htmlAssembler.importStylesheet("/resources/ext/css/ext-all.css");
		htmlAssembler.importStylesheet("/resources/cf/cf.css");

		htmlAssembler.importJS("/yui/yahoo-dom-event/yahoo-dom-event.js");
		htmlAssembler.importJS("/yui/animation/animation-min.js");
		htmlAssembler.importJS("/ext/adapter/yui/ext-yui-adapter.js");
		htmlAssembler.importJS("/ext/ext-core.js");
		htmlAssembler.importJS("/ext/package/util.js");
		htmlAssembler.importJS("/ext/package/widget-core.js");
		htmlAssembler.importJS("/ext/package/data/data.js");
		htmlAssembler.importJS("/ext/package/dragdrop/dragdrop.js");
		htmlAssembler.importJS("/ext/package/form/form.js");
		htmlAssembler.importJS("/ext/package/button/button.js");
		htmlAssembler.importJS("/ext/source/widgets/View.js");
		htmlAssembler.importJS("/ext/source/widgets/MenuButton.js");
		htmlAssembler.importJS("/ext/package/toolbar/toolbar.js");
		
		htmlAssembler.importJS(EXT_GRID_JS);
		htmlAssembler.importJS(EXT_GRID_EDITOR_JS);

		htmlAssembler.importJS("/package/cfajax.js");
		htmlAssembler.importJS(CFGRID_JS);
	}
	
	/**
	* Gets the internal ID of the grid
	*/
	public String getGridId()
	{
		return gridId;
	}

	/**
	* PRECONDITION: columns must be open and all the data has been added.
	* Add the correct javascript to create the dataModel, set grid properties and
	* refresh the display.
	* If static data set, the data model becomes an array reader with the data set created here, and is never refreshed.
	* If dynamic, the bind is added, and bind is called on create and refresh to update grid display
	*/
	public void generate(JspWriter out) throws IOException, JspException
	{
		// add the required imports
		AjaxImportTag.generateImports(GRIDTAG, htmlAssembler);
		
		QueryTable query = gridTag.getQuery();
		
		// if the query has a row index column, add it as a hidden grid column
		if(query != null)
		{
			if(query.findColumn("CFGRIDROWINDEX") != 0)
			{
				GridColumnData rowIndexColumn = new GridColumnData();
				rowIndexColumn.setName("CFGRIDROWINDEX");
				rowIndexColumn.setDisplay(false);
				// This column is added before styles and the column model are built, so it gets
				// its own CSS index, column model entry, columnTypes slot and data cell like any
				// other column.
				columns.add(rowIndexColumn);
			}
		}

		isEdit = gridTag.getSelectMode().equalsIgnoreCase("EDIT");
		isStatic =  gridTag.getBind() == null;

		// generate required style information
		generateStyles();

		// add necessary javascript
		htmlAssembler.openScriptTag();

		// The grid's Actions object is registered in the object cache under the tag's id
		// attribute, and it is given the internal grid id.
		htmlAssembler.appendContent(OPEN_SET_ACTIONS).appendContent(gridTag.getIdAttribute(), true).appendContent(INFIX_SET_ACTIONS);
		htmlAssembler.appendContent(gridId, true).appendContent(CLOSE_SET_ACTIONS).newLine();
		
		String initFn = htmlAssembler.openFunction("GRIDTAG", "initAjaxGrid", true, true, null);

		// The column model must come before the static data set because it fills columnTypes,
		// which the data loop reads by the same column index.
		generateColumnModel();
	
		if(isStatic)
			generateStaticDataSet(); // add the data and reader, which never change from this point
		else
			generateDynamicDataSet();

		generateOnChangeFunction();
		
		// The init call must come after the styles, column model, data set and onChange function,
		// because it passes the styles text, onChangeFunction and the bind processor's event
		// params built by those steps.
		generateInitCall();
		htmlAssembler.closeFunction();
		// The init function is registered to run on page load rather than inline.
		htmlAssembler.setEventOnLoad(initFn);
		
		htmlAssembler.closeScriptTag();

		// if selections need to be generated, add them here.
		if(selectEditorBuffer != null)
			htmlAssembler.appendContent(selectEditorBuffer.toString());

		// Head content is written before the body HTML.
		htmlAssembler.writeHead(out);
		htmlAssembler.writeHtml(out);
	}
	
	/**
	* Get the style attribute for the grid's div tag
	*/
	public static String getStyle(GridTag gridTag)
	{
		StringBuffer style = new StringBuffer(GRID_DIV_STYLE);
		
		if(gridTag.getHeight() != null)
			style.append("height:").append(gridTag.getHeight()).append("px").append(';');
		if(gridTag.getWidth() != null)
		{
			// Width falls back to the raw attribute when checkValidCSSUnits returns null.
			String width = AjaxUtils.checkValidCSSUnits(gridTag.getWidth());
			if(width == null)
				width = gridTag.getWidth();

			style.append("width:").append(width).append(';');
		}
		return style.toString();
	}	

	/**
	* Creates a style for every column
	*/
	private void generateStyles()
	{
		// CSS class suffixes use the column's position, so x-grid-col-0 and x-grid-hd-0 style the
		// first column. The selector prefix #gridId keeps the rules from leaking into other grids
		// on the page.
		for(int i = 0; i < this.columns.size(); i++)
		{
			GridColumnData column = (GridColumnData) columns.get(i);
			
			// column style
			styles.append("#").append(gridId).append(" ").append(".").append(COL_CLASS_PREFIX).append(i).append('{');
			generateColumnStyle(column);
			styles.append('}').append(" ");

			// header style
			styles.append("#").append(gridId).append(" ").append(".").append(HEADER_CLASS_PREFIX).append(i).append('{');
			generateHeaderStyle(column);
			styles.append('}').append(" ");
		}

		String selectColor = (gridTag.getSelectColor() == null) ? DEFAULT_SELECT_COLOUR : gridTag.getSelectColor();
		styles.append("#").append(gridId).append(" ").append(SELECTED_COLOUR_CLASS).append('{');
		// !important lets the selection colour override the row and stripe background colours.
		styles.append("background-color").append(':').append(selectColor).append(" ").append("!important").append(';');
		// Selected rows always get white text.
		styles.append("color").append(':').append(SELECTED_BG_COLOUR_DEFAULT).append('}').append(" ");

		if(gridTag.getBgColor() != null)
			addGridStyleProperty(ROW_CLASS, "background-color", gridTag.getBgColor());
		if(gridTag.getStripeRowColor() != null)
			addGridStyleProperty(STRIPE_ROW_CLASS, "background-color", gridTag.getStripeRowColor());
	}

	private void addGridStyleProperty(String cssClass, String property, String value)
	{
		styles.append(" ");
		styles.append("#").append(gridId).append(" ").append(".").append(cssClass).append('{');
		addStyleProperty(property, value);
		styles.append('}').append(" ");
	}

	/**
	* Generates styling for the column
	*/
	private void generateColumnStyle(GridColumnData column)
	{
		// Column colour takes precedence over grid colour, which takes precedence over #0B333C.
		// Font and size follow the same column-then-grid order.
		String colour = (column.getTextColor() == null) ? gridTag.getTextColor() : column.getTextColor();
		if(colour == null)
			colour = DEFAULT_TEXT_COLOUR;

		String font = (column.getFont() == null) ? gridTag.getFont() : column.getFont();
		String fontSize = (column.getFontSize() == null) ? gridTag.getFontSize() : column.getFontSize();
		// Italic and bold are ORed, so a column cannot switch off a grid-level italic or bold.
		boolean isItalic = gridTag.isItalic() || column.isItalic();
		boolean isBold = gridTag.isBold() || column.isBold();

		generateTextStyle(colour, font, fontSize, isItalic, isBold);

		String backgroundColour = column.getBgColor();		
		if(backgroundColour != null)
			addStyleProperty("background-color", backgroundColour);

		// decide on whether there should be underline or not. For an editable select column, a column href gives no underline
		if((gridTag.getHref() != null) || ((column.getHref() != null) && (!column.isSelect() || !isEdit)))
			addStyleProperty("text-decoration", "underline");
	}

	/**
	* Generates a style for text to be added
	*/
	private void generateTextStyle(String colour, String font, String fontSize, boolean isItalic, boolean isBold)
	{
		if(colour != null)
			addStyleProperty("color", colour);
		if(font != null)
			addStyleProperty("font-family", font, true);
		if(fontSize != null)
			addStyleProperty("font-size", fontSize);
		if(isItalic)
			addStyleProperty("font-style", "italic");
		if(isBold)
			addStyleProperty("font-weight", "bold");
	}

	private void addStyleProperty(String property, String value)
	{
		addStyleProperty(property, value, false);
	}

    /**
    * Adds a new style Property to the style
    *
    * @param property name of the style property
    * @param value value of the property
    * @param quoteValue true if quotes are required around the value.
    */
	private void addStyleProperty(String property, String value, boolean quoteValue)
	{
		addStyleProperty(property, value, quoteValue, false);
	}

	private void addStyleProperty(String property, String value, boolean quoteValue, boolean important)
	{
		styles.append(property).append(':');

		if(quoteValue)
			styles.append("'");

		styles.append(value);
		
		if(quoteValue)
			styles.append("'");

		if(important)
			styles.append(" ").append("!important");

		styles.append(';');
	}
	
	/**
	* Adds the style for the headers
	*/
	private void generateHeaderStyle(GridColumnData column)
	{
		// Header text uses the same precedence as cells: column first, then the grid's
		// column-header attributes, then #0B333C.
		String colour = (column.getHeaderTextColor() == null) ? gridTag.getColHeaderTextColor() : column.getHeaderTextColor();
		if(colour == null)
			colour = DEFAULT_TEXT_COLOUR;

		String font = (column.getHeaderFont() == null) ? gridTag.getColHeaderFont() : column.getHeaderFont();
		String fontSize = (column.getHeaderFontSize() == null) ? gridTag.getColHeaderFontSize() : column.getHeaderFontSize();
		boolean isItalic = gridTag.isColHeaderItalic() || column.isHeaderItalic();
		boolean isBold = gridTag.isColHeaderBold() || column.isHeaderBold();

		generateTextStyle(colour, font, fontSize, isItalic, isBold);
	}

	private void generateColumnModel()
	{
		QueryTable query = gridTag.getQuery();
		// The array is sized after any CFGRIDROWINDEX column has been added, so it covers every
		// column.
		columnTypes = new int [columns.size()];
		
		htmlAssembler.appendContent(OPEN_COL_MODEL);

			for(int i = 0; i < columns.size(); i++)
			{
				int colType = COL_TYPE_STRING;
				GridColumnData column = (GridColumnData) columns.get(i);
				
				// use the supplied type; if not supplied, get it from the data
				if(column.getType() != null)
				{
					// string_noCase is the default sort type
					if(column.getType().equalsIgnoreCase("string_noCase"))
						colType = COL_TYPE_STRING;
					else if(column.getType().equalsIgnoreCase("boolean"))
						colType = COL_TYPE_BOOLEAN;
					else if(column.getType().equalsIgnoreCase("numeric"))
						colType = COL_TYPE_NUMBER;
					else if(column.getType().equalsIgnoreCase("date"))
						colType = COL_TYPE_DATE;
					else
						throw new InvalidColumnTypeException(this, column.getType());
				}
				else if (query != null)
				{
					query.beforeFirst();
					// Only the first row is read to infer the type. Afterwards the cursor is reset
					// so the static data loop starts at the first row. A null first value leaves
					// the column typed as a string.
					// A bound grid's query has no rows.
					Object colValue = query.next() ? query.getObject(column.getName()) : null;
					query.beforeFirst();

					if(colValue != null)
					{
						if(colValue instanceof String)
							colType = COL_TYPE_STRING;
						else if(colValue instanceof Number)
							colType = COL_TYPE_NUMBER;
						else if (colValue instanceof Boolean)
							colType = COL_TYPE_BOOLEAN;
						else if (colValue instanceof Date)
							colType = COL_TYPE_DATE;
					}
				}

				// Have in an integer used by the data as well.
				columnTypes[i] = colType;

				if(i > 0)
					htmlAssembler.appendContent(',');

				// work out width
				int colWidth = 0;
				try
				{
					// Integer.parseInt throws NumberFormatException for a null or non-numeric
					// width such as "100px", so colWidth stays 0 and no width is written for that
					// column.
					colWidth = Integer.parseInt(column.getWidth());
				}
				catch(NumberFormatException nEx)
				{
				}
				
				// A column gets an editor only in edit mode and only when it is a select column.
				boolean isColumnEditable = isEdit && column.isSelect();

 				appendColumnModel(column, colType, true, isColumnEditable, colWidth);
			}
		htmlAssembler.appendContent(CLOSE_COL_MODEL).newLine();
	}

	private void appendColumnModel(GridColumnData column, int colType, boolean sort, boolean edit, int colWidth)
	{
			htmlAssembler.appendContent('{');

			String header = column.getHeader() == null ? column.getName() : column.getHeader();
			htmlAssembler.appendContent(COL_HEADER).appendContent(header, true);
			
			// The upper-cased name is used as colName, name and dataIndex, so all three keys agree
			// regardless of the case used in the tag.
			String ucColName = column.getName().toUpperCase();
			htmlAssembler.appendContent(',').appendContent(COL_NAME).appendContent(ucColName, true);
			htmlAssembler.appendContent(',').appendContent(NAME).appendContent(ucColName, true);
			htmlAssembler.appendContent(',').appendContent(DATA_INDEX).appendContent(ucColName, true);			


			// set the sort type value
			if(sort)
			{
				htmlAssembler.appendContent(',');
				htmlAssembler.appendContent(COL_SORT_TYPE).appendContent(COL_SORT_TYPES[colType]);
				htmlAssembler.appendContent(',');
				htmlAssembler.appendContent(COL_SORTABLE).appendContent("true");
			}

			if(edit && column.isSelect())
			{
				htmlAssembler.appendContent(',');
				// If select, need to have a ComboBox
				if(column.getValues() != null)
				{
					String selectId = appendSelectBuffer(column);
					htmlAssembler.appendContent(COL_EDITOR).appendContent(EDITOR_OPEN).appendContent(COL_EDITOR_SELECT);
					htmlAssembler.appendContent(selectId).appendContent(COL_EDITOR_SELECT_CLOSE);
				}
				else
				// else based on the column type, set the field to be editable (Checkbox, Numeric, or string)
				{
					htmlAssembler.appendContent(COL_EDITOR).appendContent(EDITOR_OPEN);
					htmlAssembler.appendContent(COL_EDITOR_TYPES[colType]).appendContent(EDITOR_CLOSE);
				}
			}

			// a parsed width keeps the column fixed width
			if(colWidth > 0)
			{
				htmlAssembler.appendContent(',');
				htmlAssembler.appendContent(COL_WIDTH).appendContent(String.valueOf(colWidth));
			}

			// if just hidden, hide the column and content
			if(!column.isDisplay())
				htmlAssembler.appendContent(',').appendContent(COL_HIDDEN_TRUE);

			htmlAssembler.appendContent('}');
	}

	/**
	* for cell column edit - add the select data needed to the buffer, using the id and values.
	* The selections are written after the script.
	*/
	private String appendSelectBuffer(GridColumnData column)
	{
		if(selectEditorBuffer == null)
			selectEditorBuffer = new StringBuffer();

		String selectIdString = SELECT_EDITOR_PREFIX + selectId;
		String delimiter = (column.getValuesDelimiter() == null) ? COMMA : column.getValuesDelimiter();

		// StringTokenizer treats every character of the delimiter string as a separator and skips
		// empty tokens, so "a, b,,c" gives a, b and c after trimming.
		StringTokenizer values = new StringTokenizer(column.getValues(), delimiter);
		StringTokenizer valuesDisplay = null;
		if(column.getValuesDisplay() != null)
			valuesDisplay = new StringTokenizer(column.getValuesDisplay(), delimiter);

		selectEditorBuffer.append('\n');
		selectEditorBuffer.append(OPEN_SELECT_TAG).append(selectIdString).append(END_SELECT_TAG);

		while(values.hasMoreTokens())
		{
			String value = values.nextToken().trim();
			// Display tokens are paired with values by position, so valuesDisplay needs at least
			// as many tokens as values. Otherwise nextToken throws NoSuchElementException.
			String display = (valuesDisplay == null) ? value : valuesDisplay.nextToken().trim();
			selectEditorBuffer.append(OPEN_OPTION_TAG).append(value).append(INFIX_OPTION_TAG).append(display).append(CLOSE_OPTION_TAG);
		}

		selectEditorBuffer.append(CLOSE_SELECT_TAG);
		// The counter gives each select editor a distinct id within this helper, for example
		// cf_grid_select0, then cf_grid_select1.
		selectId++;
		
		return selectIdString;
		
	}

	private void generateCellClickInfo()
	{
		htmlAssembler.appendContent(OPEN_CELL_CLICK_INFO).appendContent(gridTag.isAppendKey()).appendContent(',');
		htmlAssembler.appendContent(OPEN_CELL_CLICK_COLINFO);

		for(int i = 0; i < columns.size(); i++)
		{
			if(i > 0)
				htmlAssembler.appendContent(',');
			
			GridColumnData column = (GridColumnData) columns.get(i);

			// an editable select column gets no click information
			if((column.isSelect()) && (isEdit))
				htmlAssembler.appendContent("null");
			else
			{
				// A column's href and target override the grid-level ones. Any href, even one
				// inherited from the grid, produces click info.
				String href = (column.getHref() == null) ? gridTag.getHref() : column.getHref();

				if(href == null)
					htmlAssembler.appendContent("null");
				else
				{
					htmlAssembler.appendContent('{');

					htmlAssembler.appendContent(CELL_CLICK_COLINFO_HREF).appendContent(href, true);

					// target used only if href is being used
					String target = (column.getTarget() == null) ? gridTag.getTarget() : column.getTarget();
					if(target != null)
						htmlAssembler.appendContent(',').appendContent(CELL_CLICK_COLINFO_TARGET).appendContent(target, true);

					String hrefKey = (column.getHrefKey() == null) ? gridTag.getHrefKey() : column.getHrefKey();
					if(hrefKey != null)
					{
						// hrefKey is resolved to a column index by case-insensitive name. A key
						// that matches no column is left out of the click info.
						int hrefKeyCol = -1;
						for(int j = 0; j < columns.size(); j++)
						{
							GridColumnData compareCol = (GridColumnData)columns.get(j);
							if(compareCol.getName().equalsIgnoreCase(hrefKey))
							{
								hrefKeyCol = j;
								break;
							}
						}

						if(hrefKeyCol != -1)
							htmlAssembler.appendContent(',').appendContent(CELL_CLICK_COLINFO_HREFKEY).appendContent(hrefKeyCol);
					}
					
					htmlAssembler.appendContent('}');
				}
			}
		}

		htmlAssembler.appendContent(']');
		htmlAssembler.appendContent('}');
	}

	/**
	* The data array in Javascript is added here, and the reader to work with it.
	*/
	private void generateStaticDataSet()
	{
		QueryTable query = gridTag.getQuery();
		// Rewind first so the loop starts at the first row whatever the cursor position left by
		// earlier reads.
		query.beforeFirst();

		htmlAssembler.appendContent(OPEN_DATA);

		// A positive maxRows caps the rows written. Otherwise every query row is written.
		int rowCount = gridTag.getMaxRows() > 0 ? Math.min(gridTag.getMaxRows(), query.getRowCount()) : query.getRowCount();

		for(int i = 0; i < rowCount; i++)
		{
			query.next();

			if(i > 0)
				htmlAssembler.appendContent(',');

			htmlAssembler.appendContent('[');

			for(int j = 0; j < columns.size(); j++)
			{
				GridColumnData column = (GridColumnData) columns.get(j);

				if(j > 0)
					htmlAssembler.appendContent(',');

				Object value = query.getObject(column.getName());

				// if value is null, then put in empty quotes
				if(value == null)
					value = "";

				switch(this.columnTypes[j])
				{
					case COL_TYPE_STRING:
						// Strings and dates are written quoted, while numbers and booleans are
						// written raw. For example, a row might read ['Smith',42,true].
						htmlAssembler.appendContent(value.toString(), true);
						break;
					case COL_TYPE_NUMBER:
						htmlAssembler.appendContent((value.toString()));
						break;
					case COL_TYPE_BOOLEAN:
						htmlAssembler.appendContent(value.toString());
						break;
					case COL_TYPE_DATE:
						htmlAssembler.appendContent(value.toString(), true);
						break;
					default:;
				}
			}

			htmlAssembler.appendContent(']');
		}

		// set query to the beginning again!
		query.beforeFirst();

		htmlAssembler.appendContent(CLOSE_DATA);
		htmlAssembler.newLine();
		htmlAssembler.appendContent(CONSTRUCT_DATA_MODEL).newLine();
	}

	/**
	* Call the bind, add the getData function calling the bind, create the data model.
	*/
	private void generateDynamicDataSet() throws JspException
	{
		bindProcessor = new BindProcessor();

		// add the parameters to bind
		bindProcessor.addBindToParam(GRIDNAME, new StringBuffer().append('\'').append(gridTag.getIdAttribute()).append('\'').toString());
		// The grid name goes in as a quoted string literal. The other params are bound to the
		// identically named parameters of the generated getData function.
		bindProcessor.addBindToParam(DATA_FN_CALLBACK, DATA_FN_CALLBACK);
		bindProcessor.addBindToParam(DATA_FN_SCOPE, DATA_FN_SCOPE);
		bindProcessor.addBindToParam(DATA_FN_ARG, DATA_FN_ARG);
		bindProcessor.addBindToParam(DATA_FN_ERROR_HANDLER, DATA_FN_ERROR_HANDLER);
		bindProcessor.addBindToParam(DATA_PROXY, DATA_PROXY);
		bindProcessor.addBindToParam(DATA_FN_READER, DATA_FN_READER);

		// add the reserved variables
		bindProcessor.addReservedWord(DATA_FN_PAGE);
		bindProcessor.addReservedWord(DATA_FN_PAGESIZE);
		bindProcessor.addReservedWord(DATA_FN_SORTCOL);
		bindProcessor.addReservedWord(DATA_FN_SORTDIR);

		bindProcessor.setOutput(false);
		bindProcessor.setBindToFunction(true);
		bindProcessor.setErrorHandler(DATA_FN_ERROR_HANDLER);

		// for the dataModel, the function to use is loadData, in cfgrid.js
		bindProcessor.processBind(LOAD_DATA_FN, "true", null, gridTag.getBind(), false, htmlAssembler, -1, pageContext);

		// only bind types 1, 2 and 3 can supply grid data
		if(bindProcessor.getBindType() != BindProcessor.TYPE_CFC && bindProcessor.getBindType() != BindProcessor.TYPE_JAVASCRIPT && bindProcessor.getBindType() != BindProcessor.TYPE_URL)
				throw new InvalidBindTypeException();
		
		// check reserved words
		List unmatched = bindProcessor.getUnmatchedReservedWords();
		// Every one of cfgridpage, cfgridpagesize, cfgridsortcolumn and cfgridsortdirection must
		// appear in the bind. Otherwise the tag fails, and the missing names are listed in the
		// exception.
		if(unmatched.size() > 0)
			throw new MissingReservedWordsException(this, "BIND", unmatched);
				
		// add required imports
		bindProcessor.assembleImports(htmlAssembler);
				
		String bindFunction = htmlAssembler.openFunction(GRIDTAG, DATA_FN,  true, true, DATA_FN_PARAMS);
		bindProcessor.generateDirectCall(htmlAssembler);
		htmlAssembler.closeFunction();

		// Without an onError attribute, the JS literal null is passed to the proxy.
		String onErrorFn = gridTag.isOnErrorSet() ? gridTag.getOnError() : "null";
		
		htmlAssembler.newLine();
		htmlAssembler.appendContent(OPEN_CONSTRUCT_DYNAMIC_DATA_MODEL).appendContent(bindFunction).appendContent(',').
						appendContent(onErrorFn).appendContent(CLOSE_CONSTRUCT_DYNAMIC_DATA_MODEL);
	}

	/**
	* Generates the onChange function for an editable grid with an onChange bind.
	*/
	private void generateOnChangeFunction() throws JspException
	{
		String onChangeBind = gridTag.getOnChange();
		// An onChange bind is ignored unless the grid is in edit mode.
		if(!isEdit || onChangeBind == null)
			return;

		BindProcessor onChangeProcessor = new BindProcessor();

		// add the reserved variables
		onChangeProcessor.addReservedWord(CHANGE_FN_ACTION);
		onChangeProcessor.addReservedWord(CHANGE_FN_ROW);
		onChangeProcessor.addReservedWord(CHANGE_FN_CHANGED);

		onChangeProcessor.setOutput(false);
		onChangeProcessor.setErrorHandler(DATA_FN_ERROR_HANDLER);

		onChangeProcessor.addBindToParam(CHANGE_FN_GRID, CHANGE_FN_GRID);
		onChangeProcessor.setBindToFunction(true);
		// The method is passed with its quotes because it is written into the generated JS as a
		// string literal.
		onChangeProcessor.setHTTPMethod("'POST'");

		onChangeProcessor.processBind(CHANGE_FN_CALLBACK, null, null, onChangeBind, false, htmlAssembler, -1, pageContext);

		// check reserved words
		List unmatched = onChangeProcessor.getUnmatchedReservedWords();
		// All three of cfgridaction, cfgridrow and cfgridchanged must appear in the onChange bind.
		if(unmatched.size() > 0)
			throw new MissingReservedWordsException(this, "ONCHANGE", unmatched);

		htmlAssembler.newLine();

		onChangeFunction = htmlAssembler.openFunction(GRIDTAG, CHANGE_FN, true, true, CHANGE_FN_PARAMS);
		onChangeProcessor.generateDirectCall(htmlAssembler);
		htmlAssembler.closeFunction();
	}

	/**
	* ColdFusion.Grid.init(ID, NAME, FORMID, DYNAMIC, EDITABLE, BINDONLOAD, AUTOWIDTH, COLMODEL, DATAMODEL,
	*						AUTOFILLWIDTH, AUTOFILLHEIGHT, STRIPEROWS, CSSSTYLING, ROWSPERPAGE, ONLOADAUTOSELECT, PRESERVEPAGE,
	* 						INSERTTEXT, DELETETEXT, CELLCLICKINFO, ONCHANGE, ONERROR, BIND PARAMS)
	*/
	private void generateInitCall()
	{
		boolean autoHeight = gridTag.getHeight() == null;
		boolean autoWidth = gridTag.getWidth() == null;

		htmlAssembler.newLine();
		htmlAssembler.appendContent(OPEN_GRID_INIT).appendContent(gridTag.getIdAttribute(), true).appendContent(',');
		htmlAssembler.appendContent(gridTag.getName(), true).appendContent(',').appendContent(gridTag.getParentFormTag().getIdAttribute(), true).appendContent(',');
		htmlAssembler.appendContent(!isStatic).appendContent(',').appendContent(isEdit).appendContent(',');
		htmlAssembler.appendContent(gridTag.getBindOnLoad()).appendContent(',').appendContent(gridTag.getAutoWidth()).appendContent(',');
		htmlAssembler.appendContent(COL_MODEL).appendContent(',').appendContent(DATA_MODEL).appendContent(',');
		// autoWidth and autoHeight here are the AUTOFILLWIDTH and AUTOFILLHEIGHT arguments. They
		// are true when the tag gives no width or height.
		htmlAssembler.appendContent(autoWidth).appendContent(',').appendContent(autoHeight).appendContent(',');
		htmlAssembler.appendContent(gridTag.getStripeRows()).appendContent(',').appendContent(styles.toString(), true).appendContent(',');
		htmlAssembler.appendContent(gridTag.getPageSize()).appendContent(',').appendContent(gridTag.isSelectOnLoad()).appendContent(',');
		htmlAssembler.appendContent(gridTag.isPreservePageOnSort()).appendContent(',');

		String insertText = null;
		if(gridTag.isInsert())
			insertText =  gridTag.getInsertButton();

		// Button text is passed only when insert is enabled. The quote flag is false when there is
		// no text.
		htmlAssembler.appendContent(insertText, insertText != null).appendContent(',');
		
		String deleteText = null;
		if(gridTag.isDelete())
			deleteText = gridTag.getDeleteButton();
		htmlAssembler.appendContent(deleteText, deleteText != null).appendContent(',');

		generateCellClickInfo();
		htmlAssembler.appendContent(','); // cell click info is an object, so another parameter now
		htmlAssembler.appendContent(onChangeFunction);
		
		htmlAssembler.appendContent(',');
		String onError = gridTag.isOnErrorSet() ? gridTag.getOnError() : "null";
		htmlAssembler.appendContent(onError);	// grid on error call handler.
		
				
		// Bind event params are the last argument and are present only for a dynamic grid.
		if(!isStatic)
		{
			htmlAssembler.appendContent(',');
			htmlAssembler.appendContent(bindProcessor.getEventParams());
		}

		htmlAssembler.appendContent(");");
	}

	public static class InvalidColumnTypeException extends  TagValidationException
	{
		public String columnType;
	
		public InvalidColumnTypeException(AjaxGridHelper helper, String columnType)
		{
			this.columnType = columnType;
		}
	}

	public static class MissingReservedWordsException extends ApplicationException
	{
		public String missingWords;
		public String attribute;
		
		public MissingReservedWordsException(AjaxGridHelper helper, String attribute, List words)
		{
			// The words are joined with commas, for example [A, B] gives "A,B".
			this.missingWords = "";

			this.attribute = attribute;

			for(int i=0; i<words.size(); i++)
			{
				if(i>0)
					this.missingWords += ",";
				
				this.missingWords += words.get(i);
			}
		}
	}

	public static class InvalidBindTypeException extends ApplicationException
	{
	
	}
}
