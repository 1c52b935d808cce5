package coldfusion.tagext.io;

import coldfusion.tagext.html.ajax.AjaxImport;
import coldfusion.tagext.html.ajax.HtmlAssembler;

public class ChartTag implements AjaxImport {
    public void generateImports(String tagName, HtmlAssembler htmlAssembler) {
        htmlAssembler.importJS(HtmlAssembler.CFAJAX_JS);
    }
}
