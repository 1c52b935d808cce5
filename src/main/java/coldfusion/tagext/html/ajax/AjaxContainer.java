package coldfusion.tagext.html.ajax;

/**
 * A tag whose body is a container that Ajax requests can fill (cfdiv, cflayoutarea, cfpod,
 * cfwindow). The body id is the element id that a bind or ColdFusion.navigate replaces.
 */
public interface AjaxContainer {

    String getBodyId();
}
