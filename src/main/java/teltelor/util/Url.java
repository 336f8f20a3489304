package teltelor.util;

import java.io.Serializable;
import java.util.regex.Pattern;

public class Url implements Serializable
{
	public static final String  METHOD_POST             = "POST";
	public static final String  METHOD_GET              = "GET";

	/**
	 * This one validator is shared by every Url. Its flags allow '//' in the path, a trailing
	 * slash and an absent path.
	 */
	private static final
	UrlValidator                __validator             = new UrlValidator(UrlValidator.ALLOW_2_SLASHES | UrlValidator.ALLOW_SLASH_AT_PATH_END | UrlValidator.PATH_OPTIONAL);
	private static final
	Pattern                     SCHEME_PATTERN          = Pattern.compile("([a-zA-Z][-a-zA-Z0-9+.]*)://(.*?)");

	private String              _uri                    = null;
	private boolean             _isValid                = false;
	private String              _method                 = null;
	private String              _authority              = null;
	private String              _path                   = null;

	public Url(String url)
	{
		if (url != null)
		{
			_uri = getFixedUrl(url);

			__validator.process(this);
		}
	}

	public String getUri()
	{
		return _uri;
	}

	void setUri(String uri)
	{
		_uri = uri;
	}

	public boolean getIsValid()
	{
		return _isValid;
	}

	void setIsValid(boolean isValid)
	{
		_isValid = isValid;
	}

	public String getMethod()
	{
		return _method;
	}

	void setMethod(String method)
	{
		_method = method;
	}

	public String getAuthority()
	{
		return _authority;
	}

    public void setAuthority(String authority)
    {
        _authority = authority;
    }

    public String getPath()
    {
        return _path;
    }

    public void setPath(String path)
    {
        _path = path;
    }

	static boolean isValidUrl(String url)
	{
		return __validator.isValid(getFixedUrl(url));
	}

	public static String getFixedUrl(String url)
	{
		boolean isMatches = SCHEME_PATTERN.matcher(url).matches();
		if (!isMatches)
		{
			url = "http://" + url;
		}
		return url;
	}

}
