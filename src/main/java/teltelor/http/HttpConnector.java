/*
 * Wraps a single Commons HttpClient so callers can send HEAD, GET, form POST and multipart POST
 * requests and get the response back as text. Each send method builds a method object, runs it
 * through executeMethod and records the final URL. GET and HEAD also record that URL as the next
 * referer. getRedirectedUrl then looks for a redirect target, and the sender follows it as another
 * request. GET and both POST methods first call hitWait, which spaces requests at least _hitRate
 * milliseconds apart. Status, headers, current URL and referer are instance fields, so the getters
 * always describe the most recent request.
 */
package teltelor.http;

import teltelor.logging.Logger;
import teltelor.util.StringHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class HttpConnector {

	private static final String REFERER = "Referer";

	protected HttpClient _client;

	/**
	 * Set by GET and HEAD to the final URL of any non-empty response; executeMethod sends it as
	 * the Referer header of every later request, including POSTs.
	 */
	private String _refererUrl = null;

	/**
	 * URL of the last executed method as HttpClient reports it, so it reflects redirects
	 * HttpClient followed itself; relative redirect targets and getAbsoluteUrl(String) resolve
	 * against it.
	 */
	protected String _currentUrl;

	protected Header[] _responseHeaders;

	private boolean _followMetaRedirects;

	private boolean _followJSLocationRedirects;

	private int _statusCode = -1;

	/**
	 * Redirects followed so far for the current request; a cycle stops at MAX_REDIRECTS.
	 */
	private int _redirects = 0;

	/**
	 * With a limit of 20, one top-level GET or HEAD call makes at most 21 requests: the first plus
	 * 20 hops.
	 */
	private static final int MAX_REDIRECTS = 20;

	/**
	 * Minimum gap in milliseconds between throttled requests; hitWait sleeps for whatever part of
	 * it has not yet passed.
	 */
	private int _hitRate = 500;

	/**
	 * Starting at 0 means the first throttled request never sleeps, because the elapsed time is
	 * huge.
	 */
	private long _lastHitTime = 0;

	/**
	 * Only a positive value is applied as a socket timeout in getParams; 0 keeps HttpClient's
	 * default.
	 */
	private int _timeout = 0;

	public HttpConnector() {
		_client = new HttpClient();

		_followMetaRedirects = true;
		_followJSLocationRedirects = false;
	}

	/**
	 * Returns the response headers as name=value lines. Each redirect, up to MAX_REDIRECTS in a
	 * row, triggers one more recursive call.
	 */
	public String sendHeadRequest(String url) {
		// HEAD requests skip hitWait, so they neither wait nor move _lastHitTime.
		if (StringHelper.isEmpty(url)) return null;

		HeadMethod headmethod = null;
		String responsePage = null;
		// The URI is built with escaped=true, so characters such as spaces or '|' must already be
		// percent-encoded or parsing throws URIException.
		url = refineUrl(url);

		// Parsing the URI:
		try {
			URI uri = new URI(url, true);
			headmethod = new HeadMethod();
			headmethod.setURI(uri);
		} catch (URIException e1) {
			headmethod = null;
			e1.printStackTrace();
		}

		if (headmethod != null) {
			headmethod.setFollowRedirects(true);
			headmethod.setParams(getParams());

			// For HEAD this is the header text built by executeMethod, so the meta-refresh scan
			// below runs over header lines rather than HTML.
			responsePage = executeMethod(headmethod);
			try {
				_currentUrl = headmethod.getURI().getURI();

			} catch (URIException e) {
				_currentUrl = url;
				e.printStackTrace();
			}

			if (responsePage != null && responsePage.length() > 0) _refererUrl = _currentUrl;

			String redirUrl = getRedirectedUrl(responsePage, headmethod);

			if (redirUrl != null && _redirects < MAX_REDIRECTS) {
				_redirects++;
				try {
					// The finally block restores the depth, so the next top-level request starts
					// at zero again. A null result from the last hop replaces the earlier
					// response.
					responsePage = sendHeadRequest(redirUrl);
				} finally {
					_redirects--;
				}
			}
		}

		return responsePage;
	}

	/**
	 * A null URL object throws, while the String overload returns null for an empty URL.
	 */
	public String sendGetRequest(URL url) {
		if (url == null) throw new IllegalArgumentException("Null parameter specified");

		return sendGetRequest(url.toExternalForm());
	}

	public String sendGetRequest(String url) {
		if (StringHelper.isEmpty(url)) return null;
		// wait for some time by the reset time
		hitWait(url);

		GetMethod getmethod = null;
		String responsePage = null;

		url = refineUrl(url);
		// Parsing the URI:
		try {
			URI uri = new URI(url, true);
			getmethod = new GetMethod();
			getmethod.setURI(uri);
		} catch (URIException e1) {
			getmethod = null;
			e1.printStackTrace();
		}

		if (getmethod != null) {
			getmethod.setFollowRedirects(true);
			getmethod.setParams(getParams());
			responsePage = executeMethod(getmethod);
			// failed request
			if (responsePage == null) {
				// Returning here leaves _currentUrl and _refererUrl pointing at the previous
				// request.
				return null;
			}

			try {
				_currentUrl = getmethod.getURI().getURI();

			} catch (URIException e) {
				_currentUrl = url;
				e.printStackTrace();
			}

			if (responsePage != null && responsePage.length() > 0) _refererUrl = _currentUrl;

			String redirUrl = getRedirectedUrl(responsePage, getmethod);
			if (redirUrl != null && _redirects < MAX_REDIRECTS) {
				_redirects++;
				try {
					// Each hop runs hitWait again, so a chain of n redirects takes at least n
					// times _hitRate.
					responsePage = sendGetRequest(redirUrl);
				} finally {
					_redirects--;
				}
			}
		}

		return responsePage;
	}

	public String sendPostRequest(String url, NameValuePair[] request) {
		if (StringHelper.isEmpty(url)) return null;
		// wait for some time by the reset time
		hitWait(url);

		PostMethod postmethod = null;
		String responsePage = null;

		try {
			URI uri = new URI(url);
			postmethod = new PostMethod();
			postmethod.setURI(uri);
		} catch (URIException e1) {
			postmethod = null;
			e1.printStackTrace();
		}

		if (postmethod != null) {
			// No setFollowRedirects here, so a redirect comes back as a 3xx status.
			// getRedirectedUrl turns that into a GET, which _redirects does not count.
			postmethod.setParams(getParams());
			// The pairs are sent as an url-encoded form body.
			postmethod.setRequestBody(request);
			responsePage = executeMethod(postmethod);
			try {
				_currentUrl = postmethod.getURI().getURI();

			} catch (URIException e) {
				_currentUrl = url;
				e.printStackTrace();
			}

			String redirUrl = getRedirectedUrl(responsePage, postmethod);

			if (redirUrl != null) responsePage = sendGetRequest(redirUrl);
		}

		return responsePage;
	}

	public String sendMultipartPostRequest(String posturl, NameValuePair[] postrequest) {
		if (StringHelper.isEmpty(posturl)) return null;
		// wait for some time by the reset time
		hitWait(posturl);

		PostMethod postmethod = new PostMethod(posturl);
		// A null postrequest throws NullPointerException here; an empty array sends a multipart
		// body with no parts.
		Part[] parts = new Part[postrequest.length];

		for (int index = 0; index < postrequest.length; index++) {
			NameValuePair pair = postrequest[index];
			parts[index] = new StringPart(pair.getName(), pair.getValue());
		}
		// setParams must come before the entity is built, because MultipartRequestEntity is
		// created from postmethod.getParams().
		postmethod.setParams(getParams());
		postmethod.setRequestEntity(new MultipartRequestEntity(parts, postmethod.getParams()));

		String responsePage = executeMethod(postmethod);

		try {
			_currentUrl = postmethod.getURI().getURI();

		} catch (URIException e) {
			_currentUrl = posturl;
			e.printStackTrace();
		}

		String redirUrl = getRedirectedUrl(responsePage, postmethod);

		if (redirUrl != null) responsePage = sendGetRequest(redirUrl);

		return responsePage;
	}

	public HttpMethodParams getParams() {
		// A fresh object on every call, so a change to _timeout applies to every method built
		// afterwards.
		HttpMethodParams params = new HttpMethodParams();
		params.setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		params.setVersion(HttpVersion.HTTP_1_1);
		// Sends all cookies in one Cookie header instead of one header per cookie.
		params.setBooleanParameter("http.protocol.single-cookie-header", true);
		if (_timeout > 0) params.setSoTimeout(_timeout);
		return params;
	}

	/**
	 * Executes the specified request via the HttpClient library.
	 *
	 * @param method
	 *            the request to execute
	 * @return the response body, or for HEAD requests the response headers
	 *         as name=value lines
	 */
	@Deprecated
	public String executeMethod(HttpMethod method) {
		String responseBody = null;

		method.setRequestHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1)");
		// Added once before the loop, so both attempts carry the same Referer.
		if (_refererUrl != null) method.addRequestHeader(REFERER, _refererUrl);

		// At most two attempts: 200, 301 and 302 stop the loop, and any other status or an
		// exception retries once; a POST that got a status back is not sent again. The last
		// attempt's result wins. A request that gets no status reports -1 and no headers.
		_statusCode = -1;
		_responseHeaders = null;
		for (int attempt = 0; attempt < 2; attempt++) {
			try {
				_statusCode = _client.executeMethod(method);

				if (!method.getName().equals("HEAD")) {
					InputStream inputStrm = method.getResponseBodyAsStream();
					// The body is read here, before the finally block releases the connection that
					// streams it.
					responseBody = toString(inputStrm);
				}

				_responseHeaders = method.getResponseHeaders();
				if (_statusCode == 200 || _statusCode == 302 || _statusCode == 301 || method.getName().equals("POST")) break;
			}

			catch (HttpException e) {
				e.printStackTrace();
			} catch (IOException e) {
				try {
					Logger.logError("IO Exception occured for url: " + method.getURI().toString() + " with message:" + e.getMessage());
					responseBody = null;

				} catch (URIException ex) {
					Logger.logError("URIException occured.");
					responseBody = null;
				}

			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				// release the connection after each attempt
				method.releaseConnection();
			}
		}

		// A status of -1 means no attempt got a response, so the result is null.
		if (_statusCode == -1) responseBody = null;

		// HEAD headers are joined as lines, for example "Content-Type=text/html\nServer=x\n". An
		// empty header array gives "", and a HEAD with no response falls through to return null.
		if (method.getName().equals("HEAD") && _responseHeaders != null) {
			String response = "";
			for (int headIter = 0; headIter < _responseHeaders.length; headIter++) {
				Header header = _responseHeaders[headIter];
				response += header.getName();
				response += "=";
				response += header.getValue();
				response += "\n";
			}
			return response;

		}

		return responseBody;
	}

	/**
	 * Return the canonical URL from a given URL and a possibly relative URL.
	 *
	 * @param baseUrl
	 *            the URL from which the relativeUrl is taken from.
	 * @param relUrl
	 *            the possibly relative URL.
	 * @return the canonical URL
	 */
	public static String getAbsoluteUrl(String baseUrl, String relUrl) {
		String absUrl = null;

		if (relUrl == null || relUrl.length() == 0) absUrl = baseUrl;
		else if (relUrl.startsWith("http://") || relUrl.startsWith("https://")) absUrl = relUrl;
		else if (baseUrl != null) {

			int baseurlindex = baseUrl.lastIndexOf("/");
			// A base of scheme and host only, such as "http://h.com", keeps its host.
			if (baseUrl.startsWith("//", baseurlindex - 1)) baseurlindex = -1;

			if (relUrl.startsWith("/")) {
				relUrl = relUrl.substring(1);
				// For a root-relative URL, the base is cut at the first '/' after "//", which
				// keeps only scheme and host.
				int startIndex = baseUrl.indexOf("//");
				if (startIndex == -1) {
					startIndex = 0;
				} else {
					startIndex += "//".length();
				}
				baseurlindex = baseUrl.indexOf("/", startIndex);
			}

			if (baseurlindex != -1) {
				baseUrl = baseUrl.substring(0, baseurlindex);
			}

			if (relUrl.startsWith("..")) {
				relUrl = relUrl.substring("..".length());
				baseurlindex = baseUrl.lastIndexOf("/");
				if (baseurlindex != -1 && !baseUrl.startsWith("//", baseurlindex - 1)) {
					baseUrl = baseUrl.substring(0, baseurlindex);
				}
			}

			// Skips the separator when relUrl already starts with '/', so no "//" appears.
			if (relUrl.indexOf("/") == 0) absUrl = baseUrl + relUrl;
			else absUrl = baseUrl + "/" + relUrl;
		}

		return absUrl;
	}

	private String getRedirectedUrl(String responsepage, HttpMethod method) {

		String redirurl = null;
		// A request that got no status back has nothing to follow.
		if (method == null || method.getStatusLine() == null) return null;

		// Checks in order: a Location header on 301, 302, 303 or 307; then a meta content url;
		// then, if enabled, a JavaScript location.replace target. The first one found wins.
		int status = method.getStatusCode();
		if (status == HttpStatus.SC_MOVED_TEMPORARILY || status == HttpStatus.SC_MOVED_PERMANENTLY || status == HttpStatus.SC_SEE_OTHER
		        || status == HttpStatus.SC_TEMPORARY_REDIRECT) {
			Header locationHeader = method.getResponseHeader("location");
			if (locationHeader != null) redirurl = locationHeader.getValue();
		}

		if (redirurl == null && responsepage != null && _followMetaRedirects) {
			// Example: `<meta http-equiv="refresh" content="0; url=/n?a=1&amp;b=2">` gives content
			// "0; url=/n?a=1&amp;b=2", then url "/n?a=1&amp;b=2", then unescaped "/n?a=1&b=2".
			int startIndex = responsepage.toLowerCase().indexOf("meta");
			int endIndex = -1;
			while (startIndex != -1) {
				String metaTagStr = null;
				endIndex = responsepage.toLowerCase().indexOf(">", startIndex);
				if (endIndex != -1) metaTagStr = responsepage.substring(startIndex, endIndex);
				// if meta refresh tag is present, proceed..
				if (metaTagStr != null) {
					String contentvalue = parseAttribute(metaTagStr, "content");
					if (contentvalue != null) {
						String URL = "url";
						redirurl = parseAttribute(contentvalue, "url");

						if (redirurl != null) {
							redirurl = unescape(redirurl);
							break;
						}
					}
				}

				// prepare for next occurance of meta refresh tag.
				startIndex = responsepage.toLowerCase().indexOf("meta", ++startIndex);
			}
		}

		if (redirurl == null && responsepage != null && _followJSLocationRedirects) {
			redirurl = getJsLocationReplaceUrl(responsepage);
		}
		// Relies on the caller setting _currentUrl to this response's URL before calling.
		if (redirurl != null) redirurl = getAbsoluteUrl(_currentUrl, redirurl);
		return redirurl;
	}

	/**
	 * Parses the response page and returns the javascript's location.replace()
	 * URL.
	 *
	 * @param responsepage
	 *            the HTTP response page
	 * @return the URL string.
	 */
	private String getJsLocationReplaceUrl(String responsepage) {
		String redirUrl = null;

		if (responsepage != null) {
			String replaceIdentifierStr = "window.location.replace(";
			// Case-sensitive, and only the first occurrence is examined. The first character after
			// "(" and any spaces is taken as the quote, so window.location.replace('/home') gives
			// "/home".
			int beginIndex = responsepage.indexOf(replaceIdentifierStr);
			if (beginIndex != -1) {
				beginIndex += replaceIdentifierStr.length();
				String replaceUrl = responsepage.substring(beginIndex).trim();
				String quote = replaceUrl.substring(0, 1);
				int endIndex = replaceUrl.indexOf(quote, 1);
				if (endIndex != -1) redirUrl = replaceUrl.substring(1, endIndex);
			}
		}

		return redirUrl;
	}

	public String parseAttribute(String tagstr, String attrName) {
		String attrValue = null;
		String actionurlstr = null;

		attrName = attrName.toLowerCase();
		// Case-insensitive match on the first place the name appears. A name not followed by '='
		// gives null.
		int startIndex = tagstr.toLowerCase().indexOf(attrName);
		int endIndex = -1;

		if (startIndex != -1) {
			actionurlstr = tagstr.substring(startIndex + attrName.length()).trim();
		}

		if (actionurlstr != null && actionurlstr.startsWith("=")) {
			actionurlstr = actionurlstr.substring(1).trim();

			if (actionurlstr.startsWith("\"") || actionurlstr.startsWith("'")) {
				String quote = actionurlstr.substring(0, 1);
				startIndex = 1;

				// A value with no closing quote leaves endIndex at -1, so the result is null.
				endIndex = actionurlstr.indexOf(quote, startIndex);
			} else {
				startIndex = 0;
				// An unquoted value ends at the first space or the end of the string; for example
				// "url=/next x" gives "/next".
				endIndex = actionurlstr.indexOf(" ");
				if (endIndex == -1) endIndex = actionurlstr.length();

			}

			// An empty value such as content="" gives null, not "".
			if (startIndex < endIndex) attrValue = actionurlstr.substring(startIndex, endIndex);
		}

		return attrValue;
	}

	/**
	 * Decodes &amp;, &gt;, &lt; and decimal &#NN; forms. Unknown, empty or non-decimal entities and
	 * an '&' with no later ';' are kept as they are.
	 */
	public String unescape(String str) {
		Hashtable<String, Character> hashtable = new Hashtable<String, Character>();
		hashtable.put("amp", new Character('&'));
		hashtable.put("gt", new Character('>'));
		hashtable.put("lt", new Character('<'));

		StringBuffer buf = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch == '&') {
				int semi = str.indexOf(';', i + 1);
				if (semi == -1) {
					buf.append(ch);
				} else {
					String entityName = str.substring(i + 1, semi);
					int entityValue;
					if (entityName.startsWith("#")) {
						try {
							// Example: "a&amp;b&#65;" becomes "a&bA".
							entityValue = Integer.parseInt(entityName.substring(1));
						} catch (NumberFormatException e) {
							entityValue = -1;
						}
					} else if (hashtable.containsKey(entityName)) {
						entityValue = hashtable.get(entityName).charValue();
					} else {
						entityValue = -1;
					}

					if (entityValue == -1) {
						buf.append('&');
						buf.append(entityName);
						buf.append(';');
					} else {
						buf.append((char) (entityValue));
					}
					// Jumps to the ';' so the loop's increment resumes after the entity.
					i = semi;
				}
			} else {
				buf.append(ch);
			}
		}

		return buf.toString();
	}

	private String toString(InputStream inputStream) throws IOException {
		String string = "";
		StringBuffer outputBuffer = new StringBuffer();
		if (inputStream != null) {
			// Uses the platform default charset. Each line gets a '\n' appended, so "\r\n" endings
			// become "\n" and a final newline is always present.
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			while (null != (string = reader.readLine())) {
				outputBuffer.append(string).append('\n');
			}
		}
		return outputBuffer.toString();
	}

	public String getAbsoluteUrl(String relUrl) {
		return getAbsoluteUrl(_currentUrl, relUrl);
	}

	public String getCurrentUrl() {
		return _currentUrl;
	}

	public HttpClient getHttpClient() {
		return _client;
	}

	public Header[] getResponseHeaders() {
		return _responseHeaders;
	}

	public void reset() {
		// Clears the client's HttpState, cookies included; _currentUrl and _refererUrl are kept.
		_client.getState().clear();
	}

	public void followMetaRedirects(boolean metaRedirects) {
		_followMetaRedirects = metaRedirects;
	}

	public void followJSLocationRedirects(boolean locationRedirects) {
		_followJSLocationRedirects = locationRedirects;
	}

	public int getStatusCode() {
		return _statusCode;
	}

	public void setHitRate(int hitRate) {
		// A value of 0 or less means hitWait never sleeps, as long as the clock does not go
		// backwards.
		_hitRate = hitRate;
	}

	public void resetStart(String url) {
		Calendar cal = new GregorianCalendar();
		_lastHitTime = cal.getTimeInMillis();
	}

	public void hitWait(String url) {
		GregorianCalendar cal = new GregorianCalendar();
		long now = cal.getTimeInMillis();
		long time = now - _lastHitTime;
		// Example: with _hitRate 500 and a last hit 200 ms ago, the thread sleeps 300 ms. An
		// interrupt cuts the sleep short and the request goes ahead.
		if (time < _hitRate) {
			long sleep = _hitRate - time;
			try {
				System.out.println("Thread is going to sleep for " + sleep + " miliseconds.");
				Thread.sleep(sleep);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		// Recorded after any sleep, so the next gap is measured from when this request was allowed
		// to start.
		resetStart(url);
	}

	public String refineUrl(String url) {
		// replaceAll takes a regex, hence the escaped '|', '[' and ']'. Example: "a b|c" becomes
		// "a%20b%7Cc".
		url = url.replaceAll("\\|", "%7C");
		url = url.replaceAll(" ", "%20");
		url = url.replaceAll("\\[", "%5B");
		url = url.replaceAll("\\]", "%5D");
		url = url.replaceAll("&amp;", "&");
		return url;
	}

	public void setSocketTimeOut(int timeInMillis) {
		// Takes effect through getParams, so it applies to requests sent after this call.
		_timeout = timeInMillis;
	}

}
