package teltelor.util;

import org.apache.commons.validator.util.Flags;
import org.apache.oro.text.perl.Perl5Util;

/**
 * Adds two option bits to the commons-validator UrlValidator and a process step that fills in a
 * Url.
 */
public class UrlValidator extends org.apache.commons.validator.UrlValidator
{
	/**
	 * The values 8 and 16 are above the base class's own flag bits, so the two sets can be
	 * combined in one int.
	 */
	public static final int    ALLOW_SLASH_AT_PATH_END       = 1 << 3;
	public static final int    PATH_OPTIONAL                 = 1 << 4;


	private static final String SLASH                           = "/";

	private static final String RESOURCE_NAME_REGEX              = "[-a-zA-Z0-9_@&?=+\\.,!~*'%$()#^]";
	private static final String PATH_RESOURCE_PATTERN           = "/^([-a-zA-Z0-9_:@&?=+,\\.!/~*'%$]*)(/" + RESOURCE_NAME_REGEX + "*)$/";
	private static final String LEGAL_ASCII_PATTERN             = "/^[\\000-\\177]+$/";
	private static final String URL_PATTERN                     = "/^(([^:/?#]+):)?(//([^/?#]*))?([^?#]*)(\\?([^#]*))?(#(.*))?/";

	private static final String QUERY_IN_PATH_SEGMENT_PATTERN   = "[/[\\d]+(/)?]+";
	private static final String COMMA_PATTERN                   = "/.+[,].+/";
	private static final String NUMERIC_RESOURCE_PATTERN        = "/^/[\\d]+$/";
	private static final String NUMERIC_PATH_PATTERN            = "/(/[\\d]+(/|$))+/";

	private static final int PARSE_URL_SCHEME               = 2;
	private static final int PARSE_URL_AUTHORITY            = 4;
	private static final int PARSE_URL_PATH                 = 5;
	private static final int PARSE_URL_QUERY                = 7;
	private static final int PARSE_URL_FRAGMENT             = 9;

	/**
	 * Groups in PATH_RESOURCE_PATTERN. Group 1 is greedy, so group 2 is the last "/segment".
	 * "/search/blah,101" gives "/search" and "/blah,101".
	 */
	private static final int PARSE_PATH                 = 1;
	private static final int PARSE_RESOURCE_NAME        = 2;

	private Flags _options = null;

	public UrlValidator()
	{
		this(null, 0);
	}

	public UrlValidator(String[] schemes)
	{
		this(schemes, 0);
	}

	public UrlValidator(int options)
	{
		this(null, options);
	}

	public UrlValidator(String[] schemes, int options)
	{
		super(schemes, options);
		_options = new Flags(options);
	}

	/**
	 * Each failing check returns early and leaves _isValid false. Authority and path are stored
	 * before their own checks, so they are set even on a rejected URL. The method is only set on
	 * success.
	 */
	void process(Url url)
	{
		String value = url.getUri();

		if (value == null)
		{
			return;
		}

		Perl5Util matchUrlPat = new Perl5Util();
		// Check the whole url address structure
		Perl5Util matchAsciiPat = new Perl5Util();
		//Make sure it's ASCII
		if (!matchAsciiPat.match(LEGAL_ASCII_PATTERN, value))
		{
			return;
		}

		//Check the url pattern
		if (!matchUrlPat.match(URL_PATTERN, value))
		{
			return;
		}
		else
		{
			//Check the scheme
			if (!isValidScheme(matchUrlPat.group(PARSE_URL_SCHEME)))
			{
				return;
			}
		}

		String authority = matchUrlPat.group(PARSE_URL_AUTHORITY);
		url.setAuthority(authority);

		//Check the authority
		if (!isValidAuthority(authority))
		{
			return;
		}

		String path = matchUrlPat.group(PARSE_URL_PATH);
		url.setPath(path);

		if (!isValidPath(path))
		{
			return;
		}

		String query = matchUrlPat.group(PARSE_URL_QUERY);

		//Check query
		if (!isValidQuery(query))
		{
			return;
		}

		String fragment = matchUrlPat.group(PARSE_URL_FRAGMENT);
		//Check fragment
		if (!isValidFragment(fragment))
		{
			return;
		}

		url.setIsValid(true);

        String method = null;
        // Any non-empty query makes the method POST. Otherwise the path decides.
        if (!StringHelper.isEmpty(query))
        {
            method = Url.METHOD_POST;
        }
		else
		{
		    method = getAccessMethod(path);
		}
        url.setMethod(method);

	}

	/**
	 * The trailing slash is removed both before and after the path is reduced, so "/a/b/" and
	 * "/a/b" validate alike. An empty path passes only with PATH_OPTIONAL.
	 */
	@Override
	protected boolean isValidPath(String path)
	{
		if ((path != null) && (path.endsWith(SLASH)) && (_options.isOn(ALLOW_SLASH_AT_PATH_END)))
		{
			path = path.substring(0, path.length() - 1);
		}

		if ((path == null) || (path.trim().length() == 0))
		{
			if (_options.isOn(PATH_OPTIONAL))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		//Select resource from the path
		Perl5Util matchPathPat = new Perl5Util();
		//	Check the whole url address structure
		if (!matchPathPat.match(PATH_RESOURCE_PATTERN, path))
		{
			return false;
		}

		//Check for multiple slashes ('/'), we exempt //, it shows up in url < teltelor://signup >
		if ((countToken(SLASH, path) > 1) || (countToken(SLASH + SLASH, path) > 1))
		{
			path = matchPathPat.group(PARSE_PATH);
		}

		//check for the edge condition 'no text after last '/''
		if ((path != null) && (path.endsWith(SLASH)) && (_options.isOn(ALLOW_SLASH_AT_PATH_END)))
		{
			path = path.substring(0, path.length() - 1);
		}

		//Check path now
		if (!super.isValidPath(path))
		{
			return false;
		}

		return true;
	}

    /**
     * Returns GET unless the path looks like it carries parameters. That is the case when the last
     * segment holds a comma or only digits, or when the part before it has a numeric segment or a
     * comma.
     */
    private static String getAccessMethod(String path)
    {
        String method = Url.METHOD_GET;
        //Select resource from the path
        Perl5Util matchPathPat = new Perl5Util();
        //	Check the whole url address structure
        if (!matchPathPat.match(PATH_RESOURCE_PATTERN, path))
        {
           return method;
        }

        String resource = matchPathPat.group(PARSE_RESOURCE_NAME);
        String pathSegmets = matchPathPat.group(PARSE_PATH);

        if ((resource == null) && (pathSegmets == null))
        {
            return method;
        }

        //teltelor://101
        if (resource == null)
        {
            method = Url.METHOD_POST;
            return method;
        }

        //check for the query in resource, teltelor://search/blah,101,today
        Perl5Util matchQueryInResourcePat = new Perl5Util();
        if (matchQueryInResourcePat.match(COMMA_PATTERN, resource))
        {
            method = Url.METHOD_POST;
            return method;
        }

        //check the resource has just numbers e.g teltelor://search/101
        if (matchQueryInResourcePat.match(NUMERIC_RESOURCE_PATTERN, resource))
        {
            method = Url.METHOD_POST;
            return method;
        }

        //now check for the query in path segment, e.g.teltelor://brand-offers/2/2009/101/
        if (pathSegmets == null)
        {
            return method;
        }

        //To check for this teltelor://brand-offers/2/2003/, this will honour search/brand-71-nike/101/
        Perl5Util matchQueryInPathSegPat = new Perl5Util();
        // This pattern is unanchored, so one all-digit segment anywhere is enough.
        // "/brand-offers/2/2009" matches on "/2/".
        if (matchQueryInPathSegPat.match(NUMERIC_PATH_PATTERN, pathSegmets))
        {
            method = Url.METHOD_POST;
            return method;
        }

        if (matchQueryInPathSegPat.match(COMMA_PATTERN, pathSegmets))
        {
            method = Url.METHOD_POST;
            return method;
        }

        return method;
    }
}
