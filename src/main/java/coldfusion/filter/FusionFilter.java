package coldfusion.filter;

/**
 * One link of a request or call pipeline. Each filter does its part of the work around the rest
 * of the chain, which it runs through next.invoke(context); the innermost filter (a page, a
 * function) has no next.
 */
public abstract class FusionFilter {

    protected FusionFilter next;

    public FusionFilter(FusionFilter next) {
        this.next = next;
    }

    public abstract void invoke(FusionContext context) throws Throwable;
}
