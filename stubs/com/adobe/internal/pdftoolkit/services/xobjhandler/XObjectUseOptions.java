// Stand-in for the PDF toolkit API (not available from a registry): how stamped content is used: its kind, when it shows, and whether it lies over or under the page.
package com.adobe.internal.pdftoolkit.services.xobjhandler;

public class XObjectUseOptions {

    private XObjectContentType contentType = XObjectContentType.Watermark;
    private boolean printOn = true;
    private boolean viewOn = true;
    private boolean foreground = true;

    public void setContentType(XObjectContentType type) {
        this.contentType = type;
    }

    public void setPrintOn(boolean on) {
        this.printOn = on;
    }

    public void setViewOn(boolean on) {
        this.viewOn = on;
    }

    public void makeForeground() {
        foreground = true;
    }

    public void makeBackground() {
        foreground = false;
    }

    XObjectContentType getContentType() {
        return contentType;
    }

    boolean isPrintOn() {
        return printOn;
    }

    boolean isViewOn() {
        return viewOn;
    }

    boolean isForeground() {
        return foreground;
    }
}
