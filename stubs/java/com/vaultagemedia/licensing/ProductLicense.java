/*
 * Stand-in for the com.vaultagemedia.licensing library, which no registry serves: the licence
 * of one product, as the program names it when it has none.
 */
package com.vaultagemedia.licensing;

public class ProductLicense {

	private final String licensee;
	private final String productId;

	public ProductLicense(String licensee, String productId) {
		this.licensee = licensee;
		this.productId = productId;
	}

	@Override
	public String toString() {
		return productId + " (" + licensee + ")";
	}
}
