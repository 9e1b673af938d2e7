/*
 * Builds the vendor support link for one installation. setAll stores the licence, version and
 * user, and getUrl puts all three, URL-encoded, into the query of a fixed page. Call setAll before
 * getUrl, or all three values go out as the text null.
 */
package com.wellalin.productsupport;

import com.vaultagemedia.licensing.ProductLicense;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The vendor's support page for one installation, with the licence, product version and user in
 * its query, so that support knows who asks. It is only written into pages as a link; nothing here
 * opens it.
 */
public class SupportUrl {

	private static final String SUPPORT_PAGE = "http://www.vendor.example/support";

	private ProductLicense license;
	private String version;
	private String userName;

	public SupportUrl() {
	}

	public void setAll(ProductLicense license, String version, String userName) {
		this.license = license;
		this.version = version;
		this.userName = userName;
	}

	/** The support page with license, version and user as URL-encoded query parameters. */
	public String getUrl() {
		// Each value becomes text through String.valueOf, so a null gives "null" and the licence
		// gives its own text form. Each is then encoded as UTF-8 form data, where a space becomes
		// '+': a user "site admin" gives user=site+admin.
		return SUPPORT_PAGE
				+ "?license=" + URLEncoder.encode(String.valueOf(license), StandardCharsets.UTF_8)
				+ "&version=" + URLEncoder.encode(String.valueOf(version), StandardCharsets.UTF_8)
				+ "&user=" + URLEncoder.encode(String.valueOf(userName), StandardCharsets.UTF_8);
	}
}
