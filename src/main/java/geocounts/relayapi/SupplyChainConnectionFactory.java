/*
 * Resolves one relay base URL per country and passes it, with the shared HttpUtils, to every
 * SupplyChainConnection it makes. initDefault reads the system property when it is called, so
 * setting the property later does not change a factory that already exists.
 */
package geocounts.relayapi;

import com.vaultagemedia.io.HttpUtils;

import java.util.Locale;

/**
 * Opens connections to the GEOCOUNTS relay of one country. The relay's base URL comes from the
 * system property <code>geocounts.relayapi.url.&lt;COUNTRY&gt;</code> (the country code in upper
 * case, e.g. <code>-Dgeocounts.relayapi.url.US=http://127.0.0.1:8080</code>). Without it the
 * country's public relay, <code>https://&lt;country&gt;.relay.example</code>, is used. The
 * requests are described in SupplyChainConnection.
 */
public class SupplyChainConnectionFactory {

	/** Followed by the country code in upper case. */
	private static final String URL_PROPERTY = "geocounts.relayapi.url.";

	/**
	 * Shared by all connections this factory makes.
	 */
	private final HttpUtils http;
	private final String relayUrl;

	private SupplyChainConnectionFactory(HttpUtils http, String relayUrl) {
		this.http = http;
		this.relayUrl = relayUrl;
	}

	/**
	 * The factory for the relay of a country. Nothing is sent until a post.
	 * @param http sends every request, through its proxy if one is set
	 * @param countryCode e.g. US
	 */
	public static SupplyChainConnectionFactory initDefault(HttpUtils http, String countryCode) {
		String relayUrl = System.getProperty(URL_PROPERTY + countryCode.toUpperCase(Locale.ROOT),
				"https://" + countryCode.toLowerCase(Locale.ROOT) + ".relay.example");
		return new SupplyChainConnectionFactory(http, relayUrl);
	}

	/**
	 * A connection that posts to one supply chain in the name of an application.
	 * @param securityKey sent with each post when not null
	 * @param application the application's name, e.g. tps
	 * @param version the application's version
	 */
	public SupplyChainConnection connect(String supplyChain, String securityKey, String application, String version) {
		// Each call makes a new connection that shares this factory's http and relay URL.
		return new SupplyChainConnection(http, relayUrl, supplyChain, securityKey, application, version);
	}
}
