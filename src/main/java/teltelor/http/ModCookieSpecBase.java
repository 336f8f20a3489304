package teltelor.http;

import org.apache.commons.httpclient.cookie.CookieSpecBase;

/**
 * The browser-compatibility cookie spec, registered by ModifiedCookiePolicy as "modcompatibility".
 */
public class ModCookieSpecBase extends CookieSpecBase {
}
