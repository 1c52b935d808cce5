package coldfusion.tagext.html.form;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.tagext.validation.IllegalSwitchValueException;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.jsp.JspException;

/**
 * <B> User Documentation:</B><BR>
 *  CFSLIDER Formtag <BR><BR>
 *  <B>Description</B><BR>
 *	The CFSLIDER tag lets you create a JavaBeansT component slider control in a
 *	CFFORM. The slider control lets users set a value by dragging a slider
 *	thumb along a track, similar to a scroll bar. <P>
 *	This tag has effect on the preserve data.
 *<P>==========
 *<BR><B>Attributes </B><BR>
 * <BR>name              Required. The ColdFusion variable name for the slider. ColdFusion automatically creates a form element with the prefix __CFSLIDER__FormName__ and the name SliderName
 * <BR>scale 			 The factor for displaying value; for example, scale = "-2" for a slider with the minimum value 0 and maximum value 1.0 displays the minimum value to 0 and the maximum value to 100. 
 * <BR>Message           The message to display to the user when the slider control does not validate successfully during regualar JavaScript validation. The form must call the CFFORM.Validate method for this validation to occur.
 * <BR>Onerror           A JavaScript function to which ColdFusion passes the slider name and the error message string. You code this function, which handles the error however you prefer, such as alerting the user to the error condition.
 *                       The following example defines the function errorHandler:
 *                       <cfslider name="age" label="Age: %value%" range="0,120"
 *                         message = "Before registering for our impotance of
 *					               eating right, you must be between 0 and 120."
 *				           onError = "errorHandler"
 *				           tickMarkMajor = "true">
 * <BR><BR><B>Text formatting attributes</B><BR><BR>
 *<BR>label              Text for the slider label.
 *                       By default, ColdFusion creates a label with the slider value on the right side of the slider.
 *                       To embed the slider value in your label, you can use the %value% string.
 *                       ColdFusion substitutes the value of the label for the specified %value% string.
 *                       For example, the following cfslider label:
 *					    <cfslider name = "Rate"
 *                     	  label = "APR (%value%% simple
 *						  interest per year)"
 *                          range = "4,12"
 *					      scale = "1"
 *                      	  height = "40"
 *						  value = "7">
 *                      displays the value and text:
 *                      APR (7% simple interest per year)
 *<BR>fontSize				 A value between 7 to 100, specify the exact units or as a percentage such as 15%. For example, 13 or 13% results in 13 point font. 
 *<BR>fontWeight			 A comma-delimited list of one or more of the following options: bold,italic,plain
 * <BR><BR><B>Slider range attributes</B><BR><BR>
 * <BR>range              Endpoints of slider. The default range is 0,100.
 * <BR>scale				 The factor for displaying value; for example, scale="-2" for a slider with the minimum value 0 and maximum value 1.0 displays the minimum value to 0 and the maximum value to 100.
 * <BR>value              Initial value of the slider thumb. This value must be within the specified range.
 * <BR><BR><B>Slider appearance attributes</B><BR><BR>
 *<BR>height	     Height in pixels of the slider. Default value is 40.
 *<BR>width	        Applets use this attribute.
 *<BR>vspace             Vertical space around the control.
 *<BR>hspace             Horizontal space around the control.
 * <BR>align    Use these values: baseline,top,left,bottom,middle,right,texttop,absmiddle,absbottom
 * <BR><BR><B>Groove appearance attributes</B><BR><BR>
 * <BR>bgColor            applet background color. The default is the Java default background color.
 * <BR>groovecolor        Color of the slider groove and track. The goove contains the slider. The track is the progress indicator. Default is the browser default.
 * <BR>img                Path or URL to a gif file to use as the slider thumb. By default, the thumb is the shape and color defaults of the selected LookAndFeel type.
 * <BR>lookandfeel        Look and feel of the slider: motif, windows or metal. If you specify a thumb image, this attribute is ignored. The default is windows.
 * <BR>vertical           Whether slider has a vertical orientation.
 * <BR>textcolor			 Color of the label text, specified as a hexadecimal CGI variable. For example, textcolor="CCCC66" results in text with a darkish yellow color.
 * <BR>font				 For example, font="arial" sets the label text to the Arial font.
 * <BR><BR><B>Tick mark attributes</B><BR><BR>
 * <BR>tickMarkImages     A comma-delimited list of paths or urls to gif files to display as tick marks.
 * <BR>tickMarkLabels     Whether to add tick mark labels. A tick mark is a colon followed by a space, ": ". You specify the text of each label by typing it after the tick mark colon. For example:
 *                          tickMarkLabels = "one: ,two: ,three: ,four: ,five"
 *<BR>tickMarkMajor      Whether to add major tick marks:
 *                              The separation is determined by the range and scale values.
 *                              If tickMarkImages = "" and tickMarkMajor = "true", the applet draws black slider
 *					        groove tick marks spaced the appropriate number of pixels apart, depending on
 *					        the range and scale values.
 *                              If tickMarkImages = "" and tickMarkMajor = "false", there are no tick marks.
 *                              By default, tickMarkMajor does not display tick marks.
 * <BR>tickMarkMinor      Whether to add minor tick marks at half the usual space.
 *                          By default, tickMarkMinor does not display tick marks.
 * <BR><BR><B>Access attribute</B><BR><BR>
 * <BR>onValidate         Name of a client-side JavaScript function to call.
 *                       Specify this function if you provide custom validation.
 *                       ColdFusion passes three arguments to the function: the form object in which the control appears,
 *                       the slider value, and the slider name. The function must return true if the control passes validation,
 *                       or false if it does not.
 *<BR>Notsupported		 String to be displayed if a Java-enabled browser is not used.
 *<BR>==========<BR>
 *<BR><B>Relationship to other Forms tags</B><BR><BR>
 *<UL TYPE='disc'>
 *<LI>  cfform
 *</UL>
 * <B>Examples</B><BR><BR>
<DIV ALIGN="CENTER"><TABLE COLS=6 WIDTH="100%" ><TR><TD align="left"><PRE>
&lt;cfform&gt;
&lt;h4&gt;My Controls&lt;/h4&gt;
&lt;cfslider name="age"
   label="Age: %value%" range="0,120"
   message="Age can be 0 to 120."
   onError="testIt"
   tickMarkMajor="true"&gt;
...
&lt;/cfform&gt;
</PRE></TD></TR></TABLE></DIV>
*/
public class SliderTag extends FormChildTag
{

    protected SliderTagData tagData;
	protected String body;

	/**
	 * Bounds for the width computed when none is given
	 */
	protected int MINIMUM_WIDTH = 50;
	protected int MAXIMUM_WIDTH = 100;
	protected String labelPrefix;
	protected String labelSuffix;
	protected boolean refreshLabel;
	protected Double scale;
	protected double vSpace;
	protected double hSpace;
	protected String align;
	protected boolean tickMarkMajor;
	protected boolean tickMarkMinor;
	protected String tickMarkImages;
	protected String tickMarkLabels;
	protected String lookAndFeel;
	protected boolean vertical;
	protected String image;
	protected String grooveColor;
	protected String bgColor;
	protected String textColor;
	protected String font;
	protected String fontSize;
	protected String notSupported;
	protected String fontWeight;//For Applet use only
	protected boolean italic;
	protected boolean bold;

	public static ArrayList alignValues;
	public static ArrayList lookAndFeelValues;

	static Class formTagClass;

	static
	{
		alignValues = new ArrayList(9);
		alignValues.add("TOP");
		alignValues.add("LEFT");
		alignValues.add("RIGHT");
		alignValues.add("BOTTOM");
		alignValues.add("BASELINE");
		alignValues.add("TEXTTOP");
		alignValues.add("ABSBOTTOM");
		alignValues.add("MIDDLE");
		alignValues.add("ABSMIDDLE");

		lookAndFeelValues = new ArrayList(3);
		lookAndFeelValues.add("MOTIF");
		lookAndFeelValues.add("WINDOWS");
		lookAndFeelValues.add("METAL");
	}

	public SliderTag()
    {
        super((formTagClass==null)?(formTagClass=classForName("coldfusion.tagext.html.form.FormTag")):formTagClass);

        labelPrefix = "";
        labelSuffix = "";
        refreshLabel = true;
        scale = min;
        tickMarkMajor = false;
        tickMarkMinor = false;
        tickMarkLabels = "false";
        lookAndFeel = "windows";
        vertical = false;
        fontWeight = "";
        italic = false;
        bold = false;
        notSupported = "<B>Browser must support Java to <BR> view ColdFusion Java Applets!</B>";

		setType("CFSLIDER");
        setMin(new Double("0"));
        setMax(new Double("100"));
    }
    public String getType()
    {
        return type;
    }

    public void setName(String str)
    {
        super.setName(str.trim());
    }
    public String getName()
    {
        return "__CFSLIDER__" + _parentFormTag.name + "__" + name ;
    }

    public void setLabel(String str)
    {
        super.setLabel(str);
    }
    public void setValue(String str)
    {
        super.setValue(str);
    }
    public void setRange(String str)
    {
        super.setRange(str);
        if (max == null)
        	setMax(new Double("100"));
    }
    public void setMessage(String str)
    {
        super.setMessage(str);
    }
    public void setOnerror(String str)
    {
        super.setOnError(str);
    }
    public void setOnvalidate(String str)
    {
        super.setOnValidate(str);
    }
    public void setScale(Double str)
    {
        scale = str;
    }

    public void setHeight(String str)
    {
        super.setHeight(str);
    }
    public void setWidth(String str)
    {
        super.setWidth(str);
    }
	public void setVSpace(int val)
	{
        vSpace = val;
	}
	public void setHSpace(int val)
	{
        hSpace = val;
	}

	public void setAlign(String align)
	{
    	if (alignValues.indexOf(align.trim().toUpperCase()) == -1)
		{
			throw new IllegalSwitchValueException("CFSlider","Align",align,alignValues);
		}
        this.align = align.trim();
	}
    public void setTickmarkmajor(boolean b)
    {
        tickMarkMajor = b;
    }

    public void setTickmarkminor(boolean b)
    {
        tickMarkMinor = b;
    }

    public void setTickmarkimages(String str)
    {
        tickMarkImages = str;
    }

    public void setTickmarklabels(String str)
    {
        tickMarkLabels = str;
    }

    public void setLookandfeel(String str)
    {
		if (lookAndFeelValues.indexOf(str.trim().toUpperCase()) == -1)
		{
			throw new IllegalSwitchValueException("CFSlider","LookAndFeel",str,lookAndFeelValues);
		}
        lookAndFeel = str.trim();
    }

    public void setVertical(boolean b)
    {
        vertical = b;
    }

	public void setImg(String str)
	{
        image = str;
	}
	public void setGroovecolor(String str)
	{
        grooveColor = str;
	}
	public void setBgColor(String str)
	{
        bgColor = str;
	}

    public void setTextcolor(String str)
    {
        textColor = str;
    }

    public void setFont(String str)
    {
        font = str;
    }

	public void setFontSize(String str)
	{
        fontSize = str;
	}

    public void setItalic(boolean b)
    {
        italic = b;
    }

    public void setBold(boolean b)
    {
        bold = b;
    }

	public void setNotsupported(String str)
	{
        notSupported = str;
	}

	public int doStartTag() throws JspException
    {
		if( bold && italic)
			fontWeight = "bold,Italic";
		else if(bold && !italic)
			fontWeight = "bold";
		else if(!bold && italic)
			fontWeight = "italic";
		else
			fontWeight = "";

		if (label != null)
		{
			int valPos = label.indexOf("%value%");
			if (valPos == -1)
				labelPrefix = label;
			else
			{
				labelPrefix = label.substring(0, valPos);
				if (valPos + 7 <= label.length())
					labelSuffix = label.substring(valPos + 7, label.length());
			}
		}

		if (width == null)
		{
			double availableWidth = max - 0.75 * (min);
			if (availableWidth < MINIMUM_WIDTH)
				setWidth(String.valueOf(MINIMUM_WIDTH));
			else if (availableWidth > MAXIMUM_WIDTH)
				setWidth(String.valueOf(MAXIMUM_WIDTH));

			if (label != null && width != null && label.length() > Integer.parseInt(width))
			{
				setWidth(String.valueOf(label.length()));
			}
		}

		if(height == null)
		{
			height = "40";
		}

		if (_parentFormTag.preserveData)
	    {
			Scope form = (Scope)((NeoPageContext)pageContext).SymTab_findBuiltinScope("FORM");
			if (form.containsKey(name))
	        {
				String svalue = (form.get(name)).toString();
	        	setValue(svalue);
			}
	    }

        _parent = findFormParent();
	    tagData = new SliderTagData(this);
        _parent.addChild(tagData);

	    if (_parentFormTag.format.equalsIgnoreCase("HTML"))
	    {
			try
	        {
		         out.write(getObject());
	        }
			catch (IOException e) {
				throw new JspException(e);
			}
		}
		else if (_parentFormTag.format.equalsIgnoreCase("XML"))
		{
			tagData.body = getObject();
		}
		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspException
	{
	    message = null;
		return EVAL_PAGE;
	}
	private String getObject()
	{
	    StringBuffer sReturn = new StringBuffer();
		sReturn.append("<object\n");
        sReturn.append("    classid=\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\"\n");
		sReturn.append("    codebase=\"" + _parentFormTag.codebase +"\"\n");
		if( width != null )
			sReturn.append("    width=\"" + width +"\"\n");
		if( height != null )
			sReturn.append("    height=\"" + height +"\"\n");
		if( align != null )
			sReturn.append("    align=\"" + align +"\"\n");
		if( vSpace != 0.0 )
			sReturn.append("    vSpace=\"" + vSpace +"\"\n");
		if( hSpace != 0.0)
			sReturn.append("    hSpace=\"" + hSpace +"\"\n");
		sReturn.append(">\n");
		sReturn.append("    <param name=\"code\" value=\"coldfusion.applets.CFSliderApplet.class\">\n");
		sReturn.append("    <param name=\"archive\" value=\"" + _parentFormTag.archive +"\">\n");
		sReturn.append("    <param name=\"mayscript\" value=\"true\">\n");

		if( bgColor != null )
			sReturn.append("    <param name=\"background\" value=\"" + bgColor +"\">\n");
		if( font != null )
			sReturn.append("    <param name=\"font\" value=\"" + font +"\">\n");
		if( fontSize != null )
			sReturn.append("    <param name=\"fontsize\" value=\"" + fontSize +"\">\n");
		if( fontWeight != null )
			sReturn.append("    <param name=\"fontweight\" value=\"" + fontWeight +"\">\n");
		if( grooveColor != null )
			sReturn.append("    <param name=\"groovecolor\" value=\"" + grooveColor +"\">\n");
		if( image != null )
			sReturn.append("    <param name=\"image\" value=\"" + image +"\">\n");
		if( labelPrefix != null )
			sReturn.append("    <param name=\"labelprefix\" value=\"" + labelPrefix +"\">\n");
		if( labelSuffix != null )
			sReturn.append("    <param name=\"labelsuffix\" value=\"" + labelSuffix +"\">\n");
		if( lookAndFeel != null )
			sReturn.append("    <param name=\"lookandfeel\" value=\"" + lookAndFeel +"\">\n");
		if( scale != null )
			sReturn.append("    <param name=\"scale\" value=\"" + scale +"\">\n");
		if( value != null )
			sReturn.append("    <param name=\"value\" value=\"" + encodeAttribute(String.valueOf(value)) +"\">\n");

      if( textColor != null )
			sReturn.append("    <param name=\"textcolor\" value=\"" + textColor +"\">\n");
        if( tickMarkImages != null )
                        sReturn.append("    <param name=\"tickmarkimages\" value=\"" + tickMarkImages +"\">\n");
        if( tickMarkLabels != null )
			sReturn.append("    <param name=\"tickmarklabels\" value=\"" + tickMarkLabels +"\">\n");
		sReturn.append("    <param name=\"tickmarkmajor\" value=\"" + tickMarkMajor +"\">\n");
		sReturn.append("    <param name=\"tickmarkminor\" value=\"" + tickMarkMinor +"\">\n");
		sReturn.append("    <param name=\"vertical\" value=\"" + vertical +"\">\n");

		if( min != null )
			sReturn.append("    <param name=\"rangemin\" value=\"" + min.intValue() +"\">\n");
		if( max != null )
			sReturn.append("    <param name=\"rangemax\" value=\"" + max.intValue() +"\">\n");

		sReturn.append("    <param name=\"cf_form_name\" value=\"" + _parentFormTag.name +"\">\n");
		sReturn.append("    <param name=\"cf_param_name\" value=\"" + "__CFSLIDER__" + _parentFormTag.name + "__" + name +"\">\n");

		// embed
		sReturn.append("<embed");
		sReturn.append(" type=\"application/x-java-applet;version=1.3\"");
		sReturn.append(" pluginspage=\"http://java.sun.com/j2se/1.3/jre/index.html\"");
		sReturn.append(" code=\"coldfusion.applets.CFSliderApplet.class\"");
		sReturn.append(" archive=\"" + _parentFormTag.archive + "\"");
		sReturn.append(" mayscript=\"true\"");

		if( width != null )
			sReturn.append(" width=\"" + width + "\"");
		if( height != null )
			sReturn.append(" height=\"" + height + "\"");
		if( align != null )
			sReturn.append(" align=\"" + align + "\"");
		if( vSpace != 0.0 )
			sReturn.append(" vspace=\"" + vSpace + "\"");
		if( hSpace != 0.0)
			sReturn.append(" hspace=\"" + hSpace + "\"");

		if( grooveColor != null )
			sReturn.append(" groovecolor=\"" + grooveColor +"\"");
		if( bgColor != null )
			sReturn.append(" background=\"" + bgColor +"\"");
		if( font != null )
			sReturn.append(" font=\"" + font +"\"");
		if( fontWeight != null )
			sReturn.append(" fontweight=\"" + fontWeight +"\"");
		if( image != null )
			sReturn.append(" image=\"" + image +"\"");
		if( labelPrefix != null )
			sReturn.append(" labelprefix=\"" + labelPrefix +"\"");
		if( labelSuffix != null )
			sReturn.append(" labelsuffix=\"" + labelSuffix +"\"");
		if( lookAndFeel != null )
			sReturn.append(" lookandfeel=\"" + lookAndFeel +"\"");

		if( min != null )
			sReturn.append(" rangemin=\"" + min.intValue() + "\"");
		if( max != null )
			sReturn.append(" rangemax=\"" + max.intValue() +"\"");

		if( scale != null )
			sReturn.append(" scale=\"" + scale +"\"");
		if( textColor != null )
			sReturn.append(" textcolor=\"" + textColor +"\"");
		if( tickMarkImages != null )
			sReturn.append(" tickmarkimages=\"" + tickMarkImages +"\"");
		if( tickMarkLabels != null )
			sReturn.append(" tickmarklabels=\"" + tickMarkLabels +"\"");

		sReturn.append(" tickmarkmajor=\"" + tickMarkMajor +"\"");
		sReturn.append(" tickmarkminor=\"" + tickMarkMinor +"\"");
		sReturn.append(" value=\"" +  encodeAttribute(String.valueOf(value))  +"\"");
		sReturn.append(" vertical=\"" + vertical +"\"");

		sReturn.append(" cf_form_name=\"" + _parentFormTag.name + "\"");
		sReturn.append(" cf_param_name=\"" + "__CFSLIDER__" + _parentFormTag.name + "__" + name + "\">\n");

		sReturn.append("    <noembed>" + notSupported + "</noembed>\n");
		sReturn.append("</embed>\n");

		// end object
		sReturn.append("\n");
		sReturn.append("</object>");

		String result = sReturn.toString();

		//Internet Explorer gets the markup wrapped as active content
		try
		{
			Scope cgi = (Scope)((NeoPageContext)pageContext).SymTab_findBuiltinScope("CGI");
			String strUserAgent = (String)cgi.get("HTTP_USER_AGENT");
			if(strUserAgent.indexOf("MSIE") != -1 )
				result = "<noscript>\n" + sReturn.toString() + "\n</noscript>\n" + JavascriptHelper.wrapActiveContent(sReturn.toString(), _parentFormTag.scriptSrc);
		}catch (Exception e)
		{}
		return result;
	}
	private static String encodeAttribute(String str)
	{
		StringBuffer sb = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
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
	public void release()
	{
	    super.release();
	}

    static Class classForName(String name)
    {
    	try
    	{
			return Class.forName(name);
    	}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
    }
}
