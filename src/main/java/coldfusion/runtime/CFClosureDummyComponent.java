/*
 * Keeps a separate stack of tags for each thread on a closure's component and releases them
 * last-in-first-out when releaseTags is called. The ThreadLocal is created lazily on the first
 * addToTagStack, so releaseTags does nothing before any tag has been pushed.
 */
package coldfusion.runtime;

import coldfusion.tagext.GenericTag;
import coldfusion.tagext.lang.IncludeTag;

import java.util.Stack;

import javax.servlet.jsp.tagext.Tag;

public class CFClosureDummyComponent extends CFDummyComponent
{
    private ThreadLocal<Stack> threadedUdfTags = null;

    public CFClosureDummyComponent(Object actual){
        super(actual);
    }
    
    @Override
    public void releaseTags(boolean reset) {
        if (threadedUdfTags == null){
            return;
        }
        Stack localUdfTags = threadedUdfTags.get();

        if (localUdfTags != null) {
            while (!localUdfTags.isEmpty()) {
                Tag tag = (Tag) localUdfTags.pop();

                // Include tags are released without a reset, generic tags follow the reset flag,
                // and any other tag gets the plain JSP release.
                if (tag instanceof IncludeTag) {
                    ((IncludeTag) tag).releaseTagWithoutReset();
                } else if (tag instanceof GenericTag) {
                    ((GenericTag) tag).releaseTag(reset);
                } else {
                    tag.release();
                }

            }
        }
        // Removing the entry clears this thread's slot, so a reused thread starts with no stack.
        threadedUdfTags.remove();
    }

    @Override
    protected void addToTagStack(Tag tag) {
        if (threadedUdfTags == null) {
            // Creation is double-checked, so two threads pushing for the first time at once end up
            // sharing one ThreadLocal.
            synchronized (this) {
                if (threadedUdfTags == null) {
                    threadedUdfTags = new ThreadLocal<Stack>();

                }
            }
        }

        Stack localUdfTags = threadedUdfTags.get();
        if (localUdfTags == null) {
           localUdfTags = new Stack();
           threadedUdfTags.set(localUdfTags);
        }

        localUdfTags.push(tag);
    }
}
