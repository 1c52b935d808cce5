package coldfusion.tagext.lang;

import coldfusion.document.DocumentItemInvalidType;
import coldfusion.document.DocumentMissingParentTagException;
import coldfusion.document.DocumentScope;
import coldfusion.document.HeaderFooterContentProviderImpl;
import coldfusion.document.StaticHeaderFooterContentProvider;
import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.runtime.CFOutput;
import coldfusion.tagext.ChildTag;
import coldfusion.tagext.FunctionGeneratorTag;

import java.util.Map;

import javax.servlet.jsp.tagext.Tag;

/**
 * ColdFusion to Java Compiler: CFDOCUMENTITEM Class Implementation
 *
 */
public class DocumentItemTag extends ChildTag implements FunctionGeneratorTag{
	private Tag parentTag=null;

	// pagebreak, header or footer
	private String type=null;

	// for cfdocumentitems with a type of header or footer,
	// funcName is the name of the generated method which will produce the content
	// at final page write time
	private String funcName;

	// pass any number of additional attributes to the function called when evaluating the header/footer
	private Map extraAttributes=null;

	// specifies if the body of the tag should be evaluated every time the header/footer
	// is being rendered or should be evaluated once to generate static html content
	private boolean evalAtPrint;

	public String getType() {
		return type;
	}

	// the type attribute can only have the values 'pagebreak', 'header' or 'footer'
	public void setType(String type) {
		// The value is stored before it is checked, so an invalid type remains in the field when
		// DocumentItemInvalidType is thrown. The check ignores case.
		this.type = type;
		if (!(type.equalsIgnoreCase("pagebreak") || type.equalsIgnoreCase("header") || type.equalsIgnoreCase("footer")))
			throw new DocumentItemInvalidType(type);
	}

	public void setAttributecollection(Map attributes)
	{
		extraAttributes = attributes;
	}
	public void setAncestor(Tag t){
		parentTag=t;
	}

	public void setEvalAtPrint(boolean evalAtPrint) {
		this.evalAtPrint = evalAtPrint;
	}

	public boolean getEvalAtPrint() {
		return evalAtPrint;
	}

	public int doStartTag() throws DocumentTagException
	{
		boolean bHasDocParent = false;
		// Climb the ancestors to the nearest DocumentSectionTag or DocumentTag and keep it in
		// parentTag for doEndTag. If neither is found, the tag is rejected.
		parentTag=getParent();
		while (parentTag != null)
		{
			if (parentTag instanceof DocumentSectionTag || parentTag instanceof DocumentTag)
			{
				bHasDocParent = true;
				break;
			}
			parentTag = parentTag.getParent();
		}

		if (!bHasDocParent)
			throw new DocumentMissingParentTagException();

		// Detect the special type pagebreak and generate a page break in HTML
		if (type.equalsIgnoreCase("pagebreak")) {
			try {
				// When the writer is a CFOutput, cfoutput mode is switched on only around the
				// page-break markup. Any write failure is wrapped in DocumentTagException.
				if (out instanceof CFOutput) {
					((CFOutput)out).cfoutput(true);
				}
				out.write("\n<br><p STYLE=\"page-break-before: always\"></p>\n");
				if (out instanceof CFOutput) {
					((CFOutput)out).cfoutput(false);
				}
				return SKIP_BODY;
			} catch (Exception e) {
				throw new DocumentTagException(e);
			}
		}

		// For static content, the page-number variables hold literal tokens such as
		// "{currentpagenumber}". The single evaluation of the body then renders these tokens
		// instead of numbers.
		if (!evalAtPrint) {
			DocumentScope docScope = (DocumentScope) fContext.hiddenScope.get("CFDOCUMENT");
			docScope.put("CURRENTPAGENUMBER", "{currentpagenumber}");
			docScope.put("TOTALPAGECOUNT", "{totalpagecount}");
			docScope.put("CURRENTSECTIONPAGENUMBER", "{currentsectionpagenumber}");
			docScope.put("TOTALSECTIONPAGECOUNT", "{totalsectionpagecount}");
		}
		// The body is buffered and run once, since doAfterBody always returns SKIP_BODY.
		return EVAL_BODY_BUFFERED;
	}

	public int doAfterBody() throws DocumentTagException
	{
	    return SKIP_BODY;
	}

	public int doEndTag() throws DocumentTagException
	{
		// Without a generated function name, no header or footer provider is registered.
		if (funcName != null)
		{
			HeaderFooterContentProvider provider = null;
			// With evalAtPrint, the generated function is called at each render. Otherwise the
			// static provider is built here, and any Throwable from it is wrapped in
			// DocumentTagException.
			if (evalAtPrint) {
				provider = new HeaderFooterContentProviderImpl(pageContext, funcName, extraAttributes);
			} else {
				try {
					provider = new StaticHeaderFooterContentProvider(pageContext, funcName, extraAttributes);
				} catch (Throwable e) {
					throw new DocumentTagException(e);
				}
			}

			if (parentTag instanceof DocumentSectionTag)
			{
				// Any type other than "header" sets the footer provider.
				if (type.equalsIgnoreCase("header"))
					((DocumentSectionTag)parentTag).setHeaderContentProvider(provider);
				else
					((DocumentSectionTag)parentTag).setFooterContentProvider(provider);
			} else if (parentTag instanceof DocumentTag) {
				if (type.equalsIgnoreCase("header"))
					((DocumentTag)parentTag).setHeaderContentProvider(provider);
				else
					((DocumentTag)parentTag).setFooterContentProvider(provider);
			} else {
				throw new DocumentMissingParentTagException();
			}
			if (!evalAtPrint) {
				// This clears the whole CFDOCUMENT scope, including the placeholder tokens set in
				// doStartTag.
				DocumentScope docScope = (DocumentScope) fContext.hiddenScope.get("CFDOCUMENT");
				docScope.clear();
			}
		}
		return EVAL_PAGE;
	}

	/**
	 * A generator tag with a body will generate the name of the function which
	 * represents the body's content
	 */
	 public void setFunctionName(String funcName) {
	 	this.funcName = funcName;
	}

	public void release()
	{
		// parentTag is not reset here because doStartTag always reassigns it.
		type=null;
		funcName = null;
		extraAttributes=null;
		evalAtPrint = false;
		super.release();
	}

	static Class documentTagClass;

	public DocumentItemTag()
	{
		// The DocumentTag class is looked up by name once and cached in the static field. If the
		// class is missing, the lookup fails with NoClassDefFoundError.
		super(documentTagClass == null ? (documentTagClass = classForName("coldfusion.tagext.lang.DocumentTag")) : documentTagClass);
	}

	static Class classForName(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
