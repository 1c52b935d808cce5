// Stand-in for the PDF toolkit API (not available from a registry): a PDF transformation matrix [a b c d e f].
package com.adobe.internal.pdftoolkit.core.types;

public final class ASMatrix {

    private final double a, b, c, d, e, f;

    public ASMatrix(double a, double b, double c, double d, double e, double f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }

    /** The six values in PDF order, for the services that draw with the matrix. */
    public double[] getValues() {
        return new double[] {a, b, c, d, e, f};
    }
}
