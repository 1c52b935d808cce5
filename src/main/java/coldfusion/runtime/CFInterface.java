package coldfusion.runtime;

/**
 * The base of a compiled interface (a .cfc written with cfinterface). It declares functions
 * without bodies; the components that implement it are checked against them.
 */
public abstract class CFInterface extends CFPage {

    protected CFInterface() {
        super();
        allowOverrides = true;
    }
}
