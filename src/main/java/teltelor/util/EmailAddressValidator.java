/*
 * Decides whether an email address is acceptable by running a lower-cased copy through a fixed
 * chain of checks: a whole-string regex, forbidden characters, domain rules and user-name rules,
 * stopping and logging at the first failure. Each check splits the address again at its first '@'
 * through getEmailDomain and getEmailUserName. A domain passes only if its final label is in
 * DOMAIN_EXTENSIONS or the whole domain fits VALID_IP_REGEX. A static block fills
 * DOMAIN_EXTENSIONS once, from a fixed list plus the JVM's locale country codes.
 */
package teltelor.util;

import teltelor.logging.Logger;

import java.util.ArrayList;
import java.util.Locale;

public class EmailAddressValidator
{

	protected static final String[] POPULAR_DOMAINS              = {"gmail", "yahoo", "hotmail", "rediffmail", "indiatimes", "aol", "sify"};
	protected static final String[] POPULAR_DOMAIN_EXT           = {"com", "net", "org", "biz", "info", "ca", "co.uk", "asia", "me", "tel", "tv", "ws", "in", "name", "mobi", "co.in", "us", "us.com", "cn",
	                                                            	"com.cn", "net.cn", "org.cn", "uk", "uk.com", "co.uk", "org.uk.", "eu.com", "eu", "cc", "jp", "de", "co.nz", "net.nz",
	                                                            	"org.nz", "tw", "com.tw", "org.tw", "edu", "gov", "int", "mil", "arpa", "aero", "coop", "pro", "museum", "nl"};
	protected static final char[] INVALID_CHARS                  = {'(', ')', '<', '>', ',', ';', ':', '\\', '\"', '[', ']', '*', '/'};

	protected static final String VALID_EMAIL_REGEX              = "^[_a-zA-Z0-9-]+(\\.[_a-zA-Z0-9-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.(([0-9]{1,3})|([a-zA-Z]{2,3})|(aero|asia|coop|info|mobi|museum|name))$";
	protected static final String VALID_IP_REGEX                 = "(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})";

	protected static final char AT_CHAR                          = '@';
	protected static final char DOT_CHAR                         = '.';
	protected static final char PLUS_CHAR                        = '+';

	protected static final int MIN_DOMAIN_NAME_LENGTH            = 2;
	protected static final int MIN_UNAME_LENGTH                  = 2;

	protected static final String TOLMOL_DOMAIN                  = "tolmol";

	protected static ArrayList DOMAIN_EXTENSIONS                 = null;

	static
	{
		DOMAIN_EXTENSIONS = new ArrayList();
		for (int index = 0; index < POPULAR_DOMAIN_EXT.length; index++)
		{
			String popular_domain_ext = POPULAR_DOMAIN_EXT[index];
			if (!StringHelper.isEmpty(popular_domain_ext)) DOMAIN_EXTENSIONS.add(popular_domain_ext);
		}

		// Adds the lower-cased country code of each available locale and skips locales without
		// one, so the accepted extensions depend on the running JVM.
		Locale[] locales = Locale.getAvailableLocales();
		for (int index = 0; index < locales.length; index++)
		{
			String countryCode = locales[index].getCountry();
			if (!StringHelper.isEmpty(countryCode)) DOMAIN_EXTENSIONS.add(countryCode.toLowerCase());
		}
	}


	protected EmailAddressValidator()
	{

	}

	public static boolean isValidEmailAddress(String email)
	{
		if (StringHelper.isEmpty(email)) return false;
		boolean isvalid = true;

		// Lower-casing first makes the exact, case-sensitive extension and tolmol comparisons
		// treat upper-case input alike.
		email = email.toLowerCase();
		isvalid = email.matches(VALID_EMAIL_REGEX);

		if (!isvalid)
		{
			Logger.logInfo(email + " : invalid email as per regex check");
			return false;
		}

		if (containsInvalidChar(email))
		{
			Logger.logInfo(email + " : invalid character");
			return false;
		}

		if (!isValidDomain(email))
		{
			Logger.logInfo(email + " : invalid domain");
			return false;
		}

		if (!isValidUserName(email))
		{
			Logger.logInfo(email + " : invalid user name");
			return false;
		}

		if (!isvalid)
		{
			Logger.logInfo(email + "\t:\t" + "Invalid due to unknown reason");
		}

		return isvalid;
	}

	public static boolean isValidDomain(String email)
	{
		boolean isvalid = true;
		String domain = getEmailDomain(email);
		if (StringHelper.isEmpty(domain)) return false;

		// The domain name is the text before the first dot, so a domain with no dot or with a
		// leading dot fails here.
		int dotcharindex = domain.indexOf(DOT_CHAR);
		if (dotcharindex <= 0) return false;
		String domain_name = domain.substring(0, dotcharindex);

		if (domain_name.length() < MIN_DOMAIN_NAME_LENGTH) return false;
		//for tolmol
		if (domain_name.compareTo(TOLMOL_DOMAIN) == 0) return false;

		//check domain extensions
		if ((!isValidDomainExt(domain)) && (!isIPDomain(domain))) return false;

		return isvalid;
	}

	public static boolean isValidDomainExt(String domain)
	{
		boolean isvalid_domain_ext = false;

		//check domain extensions
		int dotcharindex = domain.lastIndexOf(DOT_CHAR);
		// lastIndexOf returns -1 when there is no dot, so the whole domain is compared. A trailing
		// dot fails this length test and returns false. Only the text after the last dot is
		// compared, e.g. 'in' for 'mail.co.in'.
		if (domain.length() > (dotcharindex + 1))
		{
			String domain_ext = domain.substring(dotcharindex + 1);

			for (int index = 0; index < DOMAIN_EXTENSIONS.size(); index++)
			{
				String valid_domain_ext = (String)DOMAIN_EXTENSIONS.get(index);
				if (domain_ext.compareTo(valid_domain_ext) == 0)
				{
					isvalid_domain_ext = true;
					break;
				}//if equals valid domain extension
			}//for all valid domain extensions
		}//if domain extension found

		return isvalid_domain_ext;
	}

	public static boolean isValidUserName(String email)
	{
		boolean isvalid = true;
		String username = getEmailUserName(email);
		if (StringHelper.isEmpty(username)) return false;

		if (username.length() < MIN_UNAME_LENGTH) return false;

		if (username.indexOf(AT_CHAR) >= 0) return false;
		return isvalid;
	}

	/**
	 * Returns an empty string, never null, when the input is empty, has no '@' or ends in '@'.
	 */
	public static String getEmailDomain(String email)
	{
		String domain = "";

		if (!StringHelper.isEmpty(email))
		{
			int at_char_index = -1;
			if ((at_char_index = email.indexOf(AT_CHAR)) != -1)
			{
				int domain_start_index = at_char_index + 1;
				if (email.length() >= domain_start_index)
				{
					domain = email.substring(domain_start_index);
				}
			}
		}

		return domain;
	}

	public static String getEmailUserName(String email)
	{
		String username = "";

		if (!StringHelper.isEmpty(email))
		{
			int at_char_index = -1;
			if ((at_char_index = email.indexOf(AT_CHAR)) != -1)
			{
				username = email.substring(0, at_char_index);
			}
		}

		return username;
	}

	public static boolean containsInvalidChar(String email)
	{
		String domain = getEmailDomain(email);
		String username = getEmailUserName(email);
		if ((StringHelper.isEmpty(domain)) || (StringHelper.isEmpty(username))) return true;

		// A missing part counts as invalid. '+' is then rejected only in the domain, so a user
		// name like 'a+b' passes this check.
		for (int index = 0; index < INVALID_CHARS.length; index++)
		{
			char invalid_char = INVALID_CHARS[index];
			if ((domain.indexOf(invalid_char) >= 0) || (username.indexOf(invalid_char) >= 0)) return true;
		}//for

		//check for + character
		if (domain.indexOf(PLUS_CHAR) >= 0) return true;

		return false;
	}

	public static boolean isIPDomain(String email)
	{
		boolean isvalid_IP = false;
		isvalid_IP = email.matches(VALID_IP_REGEX);
		return isvalid_IP;
	}
}
