package teltelor.http;

import org.apache.commons.httpclient.cookie.CookiePolicy;

public class ModifiedCookiePolicy extends CookiePolicy{

	/**
	 * Usable as a cookie policy name only once this class has been loaded.
	 */
	public static final String MOD_BROWSER_COMPATIBILITY = "modcompatibility";

	// registers ModCookieSpecBase under the "modcompatibility" policy name
	static {
		registerCookieSpec(MOD_BROWSER_COMPATIBILITY, ModCookieSpecBase.class);		
	}
}
