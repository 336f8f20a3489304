/*
 * Checks which addresses EmailAddressValidator accepts and rejects, with each rejecting assertion
 * naming its rule in the message.
 */
package teltelor.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** E-mail address checks and each rule that rejects one. */
class EmailAddressValidatorTest
{
   @Test
   void validAddresses()
   {
      // Mixed case is accepted, and so are a numeric IP as the domain and the two-letter user name
      // jo; the single-letter j is rejected further down.
      assertTrue( EmailAddressValidator.isValidEmailAddress( "John.Doe@Example.COM" ) );
      assertTrue( EmailAddressValidator.isValidEmailAddress( "ann_b@mail.example.co.uk" ) );
      assertTrue( EmailAddressValidator.isValidEmailAddress( "ops@10.1.2.3" ) );
      assertTrue( EmailAddressValidator.isValidEmailAddress( "jo@example.de" ) );
   }

   @Test
   void rejectingRules()
   {
      assertFalse( EmailAddressValidator.isValidEmailAddress( null ) );
      assertFalse( EmailAddressValidator.isValidEmailAddress( "no-at-sign.example.com" ), "regex" );
      assertTrue( EmailAddressValidator.containsInvalidChar( "a<b@example.com" ), "invalid character" );
      // The + sign is judged by its position: it is allowed before the @ but not in the domain.
      assertTrue( EmailAddressValidator.containsInvalidChar( "ab@exa+mple.com" ), "+ in the domain" );
      assertFalse( EmailAddressValidator.containsInvalidChar( "a+b@example.com" ), "+ in the user name" );
      assertFalse( EmailAddressValidator.isValidEmailAddress( "john@x.com" ), "short domain name" );
      assertFalse( EmailAddressValidator.isValidEmailAddress( "john@example.zzz" ), "unknown extension" );
      assertFalse( EmailAddressValidator.isValidEmailAddress( "john@tolmol.com" ), "tolmol" );
      assertFalse( EmailAddressValidator.isValidEmailAddress( "j@example.com" ), "short user name" );
      // The string is split at the first @, so the domain is everything after it, and without any
      // @ the user name is empty.
      assertEquals( "b@c", EmailAddressValidator.getEmailDomain( "a@b@c" ) );
      assertEquals( "", EmailAddressValidator.getEmailUserName( "abc" ) );
   }
}
