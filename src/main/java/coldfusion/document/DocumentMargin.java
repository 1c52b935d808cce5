package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * The four margins of a page, in inches. -1 means not set: the page keeps its own margin on that
 * side.
 */
public class DocumentMargin {

    private double top = -1;
    private double bottom = -1;
    private double left = -1;
    private double right = -1;

    public DocumentMargin() {
    }

    public DocumentMargin(double top, double bottom, double left, double right) {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
    }

    public double getTop() {
        return top;
    }

    public void setTop(double top) {
        this.top = top;
    }

    public double getBottom() {
        return bottom;
    }

    public void setBottom(double bottom) {
        this.bottom = bottom;
    }

    public double getLeft() {
        return left;
    }

    public void setLeft(double left) {
        this.left = left;
    }

    public double getRight() {
        return right;
    }

    public void setRight(double right) {
        this.right = right;
    }

    public String toString() {
        return "top=" + top + ", bottom=" + bottom + ", left=" + left + ", right=" + right;
    }

    /**
     * Two opposite margins that together exceed the page: margins names them with their values,
     * pagesize the side of the page they were checked against.
     */
    public static class InvalidMarginException extends ApplicationException {

        public String margins;
        public String pagesize;

        public InvalidMarginException(String margins, String pagesize) {
            this.margins = margins;
            this.pagesize = pagesize;
        }
    }
}
