package coldfusion.runtime;

/**
 * The base of a compiled component (.cfc). Its body is the component's pseudo-constructor, run
 * once when an instance is made; its functions become the methods of the instance
 * (TemplateProxy), and a child's functions may take the place of its parent's.
 */
public abstract class CFComponent extends CFPage {

    protected CFComponent() {
        super();
        allowOverrides = true;
    }
}
