package coldfusion.runtime;

/**
 * The SUPER struct of a component: the parent's methods, bound before the child's own methods
 * replace them, so super.method() still reaches the parent version.
 */
public final class SuperScope extends LocalScope {

    public SuperScope() {
        super();
    }
}
