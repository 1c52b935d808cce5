package coldfusion.document;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A drawing surface of the Flash formats that also takes the links of what is drawn (report
 * hyperlinks and anchors): each link keeps its target, its type and the area it covers on the
 * surface. The drawing itself is left to subclasses.
 */
public abstract class FlexGraphics2D extends Graphics2D {

    /** A link to a URL. */
    public static final int URL_LINK = 0;
    /** An anchor others link to. */
    public static final int ANCHOR_NAME = 1;
    /** A link to an anchor or page of the document. */
    public static final int ANCHOR_LINK = 2;

    private final List links = new ArrayList();

    /**
     * Adds a link over area, given in the user space of transform (which is applied after the
     * surface's own transform).
     */
    public void addLink(String target, int type, AffineTransform transform, Rectangle area) {
        if (type < URL_LINK || type > ANCHOR_LINK) {
            throw new IllegalArgumentException("Unknown link type " + type);
        }
        AffineTransform t = new AffineTransform(getTransform());
        if (transform != null) {
            t.concatenate(transform);
        }
        links.add(new Link(target, type, t.createTransformedShape(area).getBounds2D()));
    }

    /** The links added so far, in order. */
    public List getLinks() {
        return Collections.unmodifiableList(links);
    }

    public static class Link {

        private final String target;
        private final int type;
        private final Rectangle2D area;

        Link(String target, int type, Rectangle2D area) {
            this.target = target;
            this.type = type;
            this.area = area;
        }

        public String getTarget() {
            return target;
        }

        public int getType() {
            return type;
        }

        /** The area on the surface, in device space. */
        public Rectangle2D getArea() {
            return area;
        }
    }
}
