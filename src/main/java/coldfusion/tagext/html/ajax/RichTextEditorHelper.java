/*
 * Turns a textarea into a rich-text editor by emitting a script. setUpRichTextEditor collects the
 * tag's settings, the width and height from the props map, a base path and a locale language. It
 * writes them as one call to ColdFusion.RichText.initialize inside a generated init function,
 * which the HtmlAssembler registers to run on page load. The imports that call needs are requested
 * through AjaxImportTag.generateImports with the CFTEXTAREA name. All of this must be assembled
 * before the closing writeHead and writeHtml calls send the result to the page writer.
 */
package coldfusion.tagext.html.ajax;

import coldfusion.runtime.locale.CFLocaleMgr;
import coldfusion.tagext.html.form.TextareaTag;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class RichTextEditorHelper implements AjaxImport {

    public static final String IMPORT_TAGNAME = "CFTEXTAREA";
    
    private static final String RICHTEXT_TYPE = "richtext";
    
    private static final String INIT_RICHTEXT_FUNC = "ColdFusion.RichText.initialize(";
    
    private static final String BASE_FCKEDITOR_PATH = "/FCKeditor/";

    public RichTextEditorHelper() {
        // does nothing
    }
    
    /**
     * Registers the shared ajax script, the rich-text wrapper and the FCKeditor loader with the
     * assembler. tagName is never read, so every caller gets the same three scripts.
     */
    public void generateImports(String tagName, HtmlAssembler htmlAssembler)
    {
        htmlAssembler.setAjaxComponent(true);
        htmlAssembler.importJS("/package/cfajax.js");
        htmlAssembler.importJS("/package/cfrichtexteditor.js");
        htmlAssembler.importJS("/FCKeditor/fckeditor.js");
    }

    public static void setUpRichTextEditor(String id, String name,TextareaTag textareatag, PageContext pageContext,Map props) throws IOException{
        HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, true);
        
        // generate import files for this widget
        AjaxImportTag.generateImports(IMPORT_TAGNAME, htmlAssembler);
        htmlAssembler.openScriptTag();
        // The returned generated name is kept so that setEventOnLoad can hook this function to
        // page load once its body is complete.
        String initFunction = htmlAssembler.openFunction(RICHTEXT_TYPE, "init", true, true, null);
        
        String value = "";
        if(textareatag.getValue() != null){
            value = textareatag.getValue();
            // Replace line breaks with <br> for the editor
            Pattern pattern = Pattern.compile("(\r\n|\r|\n|\n\r)");
            Matcher m = pattern.matcher(value);
            // replaceAll rescans from the start, so the earlier find only skips rebuilding the
            // string when the value has no line break.
            if (m.find()){
               value = m.replaceAll("<br>"); 
            }
            
        }
        String basePath = textareatag.getBasePath();
        
        if(basePath != null)
        {
            // Makes the path end with a slash, so "/editor" becomes "/editor/", while "/editor/"
            // is left as is.
            if (basePath.charAt(basePath.length() - 1) != '/')
            {
                basePath = basePath + '/';
            }
        }
        else
        {
            // With no basePath on the tag, the editor is served from the assembler's ajax import
            // path followed by "/FCKeditor/".
            basePath = htmlAssembler.getImportAjaxPath() + BASE_FCKEDITOR_PATH;
        }
        
        
        // Width and height come from the props map, not the tag, and are later written without
        // quotes. Each must be a String or the cast throws ClassCastException, and a missing entry
        // is emitted as null.
        String width = (String)props.get("width");
        String height = (String)props.get("height");
        
        // changes to use ';' instead ','
        String fontNames = textareatag.getFontnames();
        if (fontNames != null)
            fontNames = fontNames.replaceAll(",", ";");
        
        String fontSizes = textareatag.getFontsizes();
        if (fontSizes != null)
            fontSizes = fontSizes.replaceAll(",", ";");
        
        String fontformats = textareatag.getFontformats();
        if (fontformats != null)
            fontformats = fontformats.replaceAll(",", ";");
        
        String skin = textareatag.getSkin();
        boolean toolbaronfocus = textareatag.getToolbaronfocus();
        
        String toolbar = textareatag.getToolbar ();
        // The toolbar name is trimmed before it is quoted. The extra newLine is written only when
        // a toolbar is set.
        if (toolbar != null){
         htmlAssembler.newLine();
         toolbar = toolbar.trim();
        }
        
        String stylesXml = textareatag.getStylesxml();
        String templatesXml = textareatag.getTemplatesxml();
        
        
        // Language comes from the response locale if one is set,
        // otherwise from the request header.
        boolean isResponseLocaleSet = false;
        Locale locale = null;
        CFLocaleMgr cflocaleMgr = CFLocaleMgr.getMgr();
        
        isResponseLocaleSet = cflocaleMgr.isResponseLocaleSet(pageContext);
        
        if (isResponseLocaleSet)
        {
            // If the response is set, we use the response locale.
            HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();
            locale = response.getLocale();
        }
        else
        {
            HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
            locale = request.getLocale();
        }

        // Generate the editor initialization call
        htmlAssembler.newLine();
        // The argument order is fixed at id, name, value, base path, width, height, font names,
        // font sizes, formats, skin, toolbar-on-focus, toolbar, styles XML, templates XML and
        // language. An absent optional argument becomes the literal null, so the later positions
        // never shift.
        htmlAssembler.appendContent(INIT_RICHTEXT_FUNC)
            .appendContent(HtmlAssembler.singleQuote(id)).appendContent(',')
            .appendContent(" ").appendContent(HtmlAssembler.singleQuote(name)).appendContent(',')
            .appendContent(" ").appendContent(HtmlAssembler.singleQuote(value)).appendContent(',')
            .appendContent(" ").appendContent(HtmlAssembler.singleQuote(basePath)).appendContent(',')
            .appendContent(" ");

        if (width != null)
            htmlAssembler.appendContent(width);
        else
            htmlAssembler.appendContent("null");

        htmlAssembler.appendContent(',').appendContent(" ");

        if (height != null)
            htmlAssembler.appendContent(height);
        else
            htmlAssembler.appendContent("null");

        htmlAssembler.appendContent(',').appendContent(" ");
        // A font list that is empty or only whitespace is also sent as null. In contrast, an empty
        // skin or toolbar is quoted as ''.
        if (fontNames != null && !fontNames.trim().equals("")) 
            htmlAssembler.appendContent(HtmlAssembler.singleQuote(fontNames));
        else
            htmlAssembler.appendContent("null");

        htmlAssembler.appendContent(',').appendContent(" ");
	if (fontSizes != null && !fontSizes.trim().equals("")) 
            htmlAssembler.appendContent(HtmlAssembler.singleQuote(fontSizes));
        else
            htmlAssembler.appendContent("null");

        htmlAssembler.appendContent(',').appendContent(" ");
        if (fontformats != null && !fontformats.trim().equals("")){
            htmlAssembler.appendContent(HtmlAssembler.singleQuote(fontformats));
        }
        else
            htmlAssembler.appendContent("null");

        htmlAssembler.appendContent(',').appendContent(" ");
        if (skin != null) 
            htmlAssembler.appendContent(HtmlAssembler.singleQuote(skin));
        else 
            htmlAssembler.appendContent("null");
        
        
        

        htmlAssembler.appendContent(',').appendContent(" ");
        
        htmlAssembler.appendContent(toolbaronfocus);
        
        htmlAssembler.appendContent(',').appendContent(" ");

        if (toolbar != null) 
            htmlAssembler.appendContent(HtmlAssembler.singleQuote(toolbar));
        else 
            htmlAssembler.appendContent("null");

        htmlAssembler.appendContent(',').appendContent(" ");
        // The XML paths are prefixed with the context path. A context of "/app" and a stylesxml of
        // "/styles.xml" give '/app/styles.xml'.
        if (stylesXml != null) 
            htmlAssembler.appendContent(HtmlAssembler.singleQuote(htmlAssembler.getContextPath()+stylesXml));
        else 
            htmlAssembler.appendContent("null");

        htmlAssembler.appendContent(',').appendContent(" ");
        if (templatesXml != null) 
            htmlAssembler.appendContent(HtmlAssembler.singleQuote(htmlAssembler.getContextPath()+templatesXml));
        else 
            htmlAssembler.appendContent("null");

        htmlAssembler.appendContent(',').appendContent(" ");
        // Only the language part of the chosen locale is passed, so a fr_CA locale sends 'fr'.
        htmlAssembler.appendContent(HtmlAssembler.singleQuote(locale.getLanguage()));
        htmlAssembler.appendContent(");");
        htmlAssembler.closeFunction();
        htmlAssembler.setEventOnLoad(initFunction);

        htmlAssembler.closeScriptTag();
        JspWriter out = pageContext.getOut();

        // The head output is written before the body output.
        htmlAssembler.writeHead(out);
        htmlAssembler.writeHtml(out);        
    }
}
