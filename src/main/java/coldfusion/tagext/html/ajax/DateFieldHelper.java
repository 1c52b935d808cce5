package coldfusion.tagext.html.ajax;

import coldfusion.tagext.html.form.InputTag;

import javax.servlet.jsp.PageContext;

/**
 * This class helps to generate html and script needed for
 * datefield tag configurations.
 */
public class DateFieldHelper implements AjaxImport {
    public static final String IMPORT_TAGNAME = "CFINPUT-DATEFIELD";

    private static final String[] DEFAULT_MONTHNAMES =
            {"January", "February", "March", "April", "May", "June", "July", "August",
                    "September", "October", "November", "December"};

    private static final String[] DEFAULT_WEEKDAYNAMES =
            {"S", "M", "T", "W", "T", "F", "S"};

    private static final String FUNC_SETUPCALENDAR =
            "ColdFusion.Calendar.setUpCalendar(";

    //Default calendar icon image
    private static final String IMG_PATH = "/resources/cf/images/DateChooser.png";

    //The JS files needed for datefield
    private static final String CFCALENDAR_JS = "/package/cfcalendar.js";
    private static final String EXT_DATE_MIN_JS = "/ext/build/util/Date-min.js";
    public static final String CALENDAR_MIN_JS = "/yui/calendar/calendar-min.js";

    //The div on top which is set to float:left and position:relative
    private static final String OUTERDIV_STYLE = "position:relative;float:left;";

    //div tag which contains the text box, floated-left
    private static final String INPUTDIV_STYLE = "float:left;";

    //Tag which contains the dateicon, floated-left
    private static final String DATEPICKERDIV_STYLE = "float:left;padding:3px;";

    //Tag which contains the datepicker, which gets loaded into during page
    //load but turned display:none to begin with
    private static final String DATEPICKERCONTAINERDIV_STYLE = "display:none; position:absolute; font-size:12px;" +
            "overflow:visible;float:left;z-index:9050;top:1.5em;";

    //Class for the text box of datefield
    public static final String DATEFIELDTEXTBOX_CLASS = "datefieldinput";

    /**
     * Generates the JS and CSS imports needed for datefield.
     */
    public void generateImports(String tagName, HtmlAssembler htmlAssembler) {
        htmlAssembler.setAjaxComponent(true);
        htmlAssembler.importStylesheet("/resources/yui/yui.css");
        htmlAssembler.importStylesheet("/resources/cf/cf.css");
        // The YUI base file is imported before the YUI animation and calendar files that build on
        // it.
        htmlAssembler.importJS("/yui/yahoo-dom-event/yahoo-dom-event.js");
        htmlAssembler.importJS("/package/cfajax.js");
        htmlAssembler.importJS(CFCALENDAR_JS);
        htmlAssembler.importJS(EXT_DATE_MIN_JS);
        htmlAssembler.importJS("/yui/animation/animation-min.js");
        htmlAssembler.importJS(CALENDAR_MIN_JS);
    }

    /**
     * Appends the div tags which are needed before the input tag
     * of datefield.
     *
     * @param tag         InputTag which is of type Datefield
     * @param pageContext pageContext which is used for getting
     *                    the HtmlAssembler instance.
     */
    public static void setUpPreDatefield(InputTag tag, PageContext pageContext) {
        HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, true);
        AjaxImportTag.generateImports(IMPORT_TAGNAME, htmlAssembler);

        // Both divs stay open. setUpPostDateField closes the input div and then the outer div, so
        // the two methods must be called as a pair around the input tag.
        htmlAssembler.openDivTag(null, null, OUTERDIV_STYLE);
        htmlAssembler.openDivTag(null, null, INPUTDIV_STYLE);
    }

    /**
     * Appends the div tags and scriptbody which are needed after the input tag
     * of datefield.
     *
     * @param tag         InputTag which is of type Datefield
     * @param pageContext pageContext which is used for getting
     *                    the HtmlAssembler instance.
     * @param formname    Name of the form in which Datefield is present
     */
    public static void setUpPostDateField(InputTag tag, PageContext pageContext, String formname) {
        HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, true);
        htmlAssembler.openScriptTag();
        htmlAssembler.appendContent("var ");
        // The returned name is registered as the onload handler once the function is closed.
        String functionName = htmlAssembler.openFunction("DATEFIELD", "init", true, true, null);
        String mask = tag.getMask();
        if (mask == null) {
            mask = "MM/DD/YYYY";
        }
        // Doubles every backslash so the mask survives inside the double-quoted JavaScript string
        // below, e.g. MM\DD becomes MM\\DD. The regex "\\\\" matches one backslash and the
        // replacement "\\\\\\\\" writes two.
        mask = mask.replaceAll("\\\\", "\\\\\\\\");
        String[] monthNamesArray = null;

        String monthNames = (String) tag.getProps().get("monthnames");
        if (monthNames == null) {
            monthNamesArray = DEFAULT_MONTHNAMES;
        } else {
            // String.split drops trailing empty strings, so "Jan,,Mar," gives three entries. Blank
            // or missing positions are padded with a space below, and names past the twelfth are
            // ignored.
            monthNamesArray = monthNames.split(",");
            //We are making the MonthNames array of size exactly 12.
            //Missing or blank month names become a single space.
            String[] tempMonthNamesArray = null;
            tempMonthNamesArray = new String[12];
            if (monthNamesArray != null) {
                int monthNamesArrayLength = monthNamesArray.length;
                for (int i = 0;i < 12;i++) {
                    if (i < monthNamesArrayLength) {
                        if ((monthNamesArray[i] == null) || (monthNamesArray[i].trim().equals(""))) {
                            tempMonthNamesArray[i] = " ";
                        } else {
                            tempMonthNamesArray[i] = monthNamesArray[i];
                        }
                    } else
                        tempMonthNamesArray[i] = " ";
                }
            }
            monthNamesArray = tempMonthNamesArray;
        }
        StringBuffer monthNamesBuffer = new StringBuffer();
        // Both arrays always hold exactly 12 entries here: either the default or the padded copy.
        for (int i = 0;i < 12;i++) {
            if (i == 0) {
                monthNamesBuffer.append(HtmlAssembler.doubleQuote(monthNamesArray[i]));
            } else
                monthNamesBuffer.append(',').append(HtmlAssembler.doubleQuote(monthNamesArray[i]));
        }

        monthNames = monthNamesBuffer.toString();
        // Builds a JavaScript array literal of 12 quoted names to pass to setUpCalendar.
        monthNames = new StringBuffer().append("[").append(monthNames).append("]").toString();

        String[] dayNamesArray = null;
        String dayNames = (String) tag.getProps().get("daynames");
        if (dayNames == null) {
            // The defaults start with "S", so index 0 is the first of the seven default names.
            dayNamesArray = DEFAULT_WEEKDAYNAMES;
        } else {
            // Same rule as the month names: exactly 7 entries, with blanks and gaps becoming a
            // space.
            dayNamesArray = dayNames.split(",");
            //We are making the dayNames array of size exactly 7.
            //Missing or blank day names become a single space.
            String[] tempDayNamesArray = null;
            tempDayNamesArray = new String[7];
            if (dayNamesArray != null) {
                int dayNamesArrayLength = dayNamesArray.length;
                for (int i = 0;i < 7;i++) {
                    if (i < dayNamesArrayLength) {
                        if ((dayNamesArray[i] == null) || (dayNamesArray[i].trim().equals(""))) {
                            tempDayNamesArray[i] = " ";
                        } else {
                            tempDayNamesArray[i] = dayNamesArray[i];
                        }
                    } else
                        tempDayNamesArray[i] = " ";
                }
            }
            dayNamesArray = tempDayNamesArray;
        }
        StringBuffer dayNamesBuffer = new StringBuffer();
        for (int i = 0;i < 7;i++) {
            if (i == 0) {
                dayNamesBuffer.append(HtmlAssembler.doubleQuote(dayNamesArray[i]));
            } else
                dayNamesBuffer.append(',').append(HtmlAssembler.doubleQuote(dayNamesArray[i]));
        }

        dayNames = dayNamesBuffer.toString();
        dayNames = new StringBuffer().append("[").append(dayNames).append("]").toString();

        String tagId = tag.getTagId();

        //The firstdayofweek property is expected to be a number like 0,1,2;
        //missing or non-numeric values fall back to 0
        String firstDayOfWeek = (String) tag.getProps().get("firstdayofweek");

        int numFirstDayOfWeek = 0;
        try {
            // A missing property reaches here as null, and new Integer(null) throws
            // NumberFormatException, so absent and non-numeric values both leave 0. Numbers are
            // passed on without a range check.
            numFirstDayOfWeek = (new Integer(firstDayOfWeek)).intValue();
        } catch (NumberFormatException nfe) {
            //Nothing to be done, continue with '0' as the first day of week
        }

        String value = tag.getValue();
        StringBuffer initialvalueObj = null;
        if ((value != null) && (!value.trim().equals(""))) {
            // The value is read as month/day/year. For example, a/b/c becomes {month:'a', day:'b',
            // year:'c'}.
            String[] date = value.split("/");
            if (date.length >= 3) {
                initialvalueObj = new StringBuffer();
                initialvalueObj.append('{').append("month").append(':').
                        append(HtmlAssembler.singleQuote(date[0])).append(',').append(" ").
                        append("day").append(':').
                        append(HtmlAssembler.singleQuote(date[1])).append(',').append(" ").
                        append("year").append(':').
                        append(HtmlAssembler.singleQuote(date[2])).
                        append('}');
            }
        }

        // Arguments are passed in this order: tag id, mask, first day of week, day names, month
        // names, form name, then the initial date object or null.
        htmlAssembler.appendContent(FUNC_SETUPCALENDAR).appendContent(HtmlAssembler.doubleQuote(tagId)).
                appendContent(',').appendContent(" ").
                appendContent(HtmlAssembler.doubleQuote(mask)).appendContent(',').appendContent(" ").appendContent(new Integer(numFirstDayOfWeek).toString()).
                appendContent(',').appendContent(" ").appendContent(dayNames).
                appendContent(',').appendContent(" ").appendContent(monthNames).
                appendContent(',').appendContent(" ").appendContent(HtmlAssembler.singleQuote(formname)).
                appendContent(',').appendContent(" ");
        if (initialvalueObj != null) {
            htmlAssembler.appendContent(initialvalueObj.toString());
        } else
            htmlAssembler.appendContent("null");

        htmlAssembler.appendContent(");");

        //grab the ajax import path before closing the script tag
        String importajaxPath = htmlAssembler.getImportAjaxPath();

        // The function must be closed before it is registered for onload and before the script tag
        // is closed.
        htmlAssembler.closeFunction();

        // The init function runs on page load. The button and container divs are written after
        // this script, so they exist by the time setUpCalendar runs.
        htmlAssembler.setEventOnLoad(functionName);
        htmlAssembler.closeScriptTag();

        //close for inputdiv
        htmlAssembler.closeDivTag();

        // These ids join tagId and formname so that the same field name in two forms still gives
        // distinct ids. For example, tag "d" in form "f" gives df_cf_buttondiv, df_cf_button and
        // df_cf_container.
        htmlAssembler.openDivTag(new StringBuffer().append(tagId).append(formname).append("_cf_buttondiv").toString(), null,
                DATEPICKERDIV_STYLE);
        htmlAssembler.newLine();
        htmlAssembler.appendContent("<img id=").appendContent(
                HtmlAssembler.doubleQuote(new StringBuffer().append(tagId).append(formname).append("_cf_button").toString())).
                appendContent(" ").appendContent("src=").
                appendContent(HtmlAssembler.doubleQuote(new StringBuffer().append(importajaxPath).
                        append(IMG_PATH).toString())).appendContent("/").appendContent('>');
        htmlAssembler.newLine();
        htmlAssembler.closeDivTag();

        htmlAssembler.openDivTag(new StringBuffer().append(tagId).append(formname).append("_cf_container").toString(),
                null,
                DATEPICKERCONTAINERDIV_STYLE);

        htmlAssembler.closeDivTag();

        //close for outerdiv
        htmlAssembler.closeDivTag();
    }
}
