// Stand-in for the PDF toolkit API (not available from a registry): which parts go into an XDP file.
package com.adobe.internal.pdftoolkit.services.xdp;

public final class XDPOptionsSet {

    /** Every XFA packet, with the PDF itself embedded. */
    public static final XDPOptionsSet kAll = new XDPOptionsSet();

    private XDPOptionsSet() {
    }
}
