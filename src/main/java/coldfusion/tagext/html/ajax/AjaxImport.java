package coldfusion.tagext.html.ajax;

/**
 * A tag or helper whose client scripts and stylesheets can be imported into a page, either by
 * cfajaximport or the first time the tag itself runs. AjaxImportTag keeps one instance per
 * import name and calls generateImports with that name.
 */
public interface AjaxImport {

    /**
     * Adds the scripts and stylesheets the client side of the tag needs to the assembler.
     */
    void generateImports(String tagName, HtmlAssembler htmlAssembler);
}
