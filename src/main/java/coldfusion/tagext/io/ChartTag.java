package coldfusion.tagext.io;

import coldfusion.tagext.html.ajax.AjaxImport;
import coldfusion.tagext.html.ajax.HtmlAssembler;

/**
 * cfchart, as far as the Ajax tags know it: the scripts a page needs before charts are loaded
 * into it (cfajaximport tags="cfchart"). Charts loaded into a container call back into the page
 * through the Ajax core script.
 */
public class ChartTag implements AjaxImport {

    public ChartTag() {
    }

    public void generateImports(String tagName, HtmlAssembler htmlAssembler) {
        htmlAssembler.setAjaxComponent(true);
        htmlAssembler.importJS(HtmlAssembler.CFAJAX_JS);
    }
}
