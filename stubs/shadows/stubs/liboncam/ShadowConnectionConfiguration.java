package stubs.liboncam;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for the device's certificate store under smack 3.2.1: smack reads the trust store
 * under java.home, where a device has none; here it reads the one the run names
 * (javax.net.ssl.trustStore, set by XmppServer to the store holding the XMPP server's
 * certificate), and smack's own checks of chain, domain and dates stay as they are.
 */
@Implements(value = ConnectionConfiguration.class, isInAndroidSdk = false)
public class ShadowConnectionConfiguration {

	@RealObject
	private ConnectionConfiguration real;

	@Implementation
	public String getTruststorePath() {
		String store = System.getProperty("javax.net.ssl.trustStore");
		return store != null ? store
				: Shadow.<String, ConnectionConfiguration>directlyOn(real, ConnectionConfiguration.class, "getTruststorePath");
	}
}
