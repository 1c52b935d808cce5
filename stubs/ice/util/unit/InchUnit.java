// Stand-in for the ICEbrowser unit API (not available from a registry): a length given in inches.
package ice.util.unit;

public class InchUnit {

    public static final double POINTS_PER_INCH = 72.0;

    private final double inches;

    public InchUnit(double inches) {
        this.inches = inches;
    }

    public double getInches() {
        return inches;
    }

    /** The length in points (1/72 inch). */
    public double toPoints() {
        return inches * POINTS_PER_INCH;
    }

    public String toString() {
        return inches + "in";
    }
}
