/*
 * Loading ModifiedCookiePolicy by name runs its static setup, after which the name
 * MOD_BROWSER_COMPATIBILITY must yield a ModCookieSpecBase cookie spec.
 */
package teltelor.http;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.junit.jupiter.api.Test;

class ModifiedCookiePolicyTest
{
   @Test
   void modCompatibilityIsRegistered() throws Exception
   {
      Class.forName( ModifiedCookiePolicy.class.getName() );
      assertInstanceOf( ModCookieSpecBase.class,
            CookiePolicy.getCookieSpec( ModifiedCookiePolicy.MOD_BROWSER_COMPATIBILITY ) );
   }
}
