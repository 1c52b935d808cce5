/*
 * Holds a vendor name and alias as plain strings; two credentials are equal only when they share a
 * concrete class and have equal vendor name and alias.
 */
package coldfusion.cloud;

import java.io.Serializable;
import java.util.Objects;

public abstract class VendorCredential implements Serializable {

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		VendorCredential that = (VendorCredential) o;
		return Objects.equals(getVendorName(), that.getVendorName()) &&
				Objects.equals(getAlias(), that.getAlias());
	}

	@Override
	public int hashCode() {
		return Objects.hash(getVendorName(), getAlias());
	}

	private String vendorName ;
	private String alias ;

	public String getVendorName(){
		return vendorName ;
	}

    /**
     * Trims before mapping to the enum, so " AWS " gives AWS; text matching no constant makes
     * valueOf throw IllegalArgumentException.
     */
    public CloudVendorName vendorName(){
        return CloudVendorName.valueOf(vendorName.trim());
    }

    public void vendorName(CloudVendorName vendorName){
        this.vendorName = vendorName.name();
    }

    public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
