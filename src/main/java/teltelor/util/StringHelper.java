package teltelor.util;

import teltelor.logging.Logger;
import teltelor.sql.SqlHelper;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Miscellaneous validation routines.
 */
public class StringHelper extends SqlHelper {

	private static final int SGML_CHARS_SIZE = 5;

	private static final int SQL_CHARS_SIZE = 1;

	private static final int ROUND_TO_DECIMAL = 2;

	public static final int PERCENT = 100;

	private static final int TEN = 10;

	private static final String[] ALLOWEDTAGS = new String[]{"i", "a", "u"};

	private static final String START_WITH_HTTP = "http";

	private static final String START_WITH_WWW = "www";

	/**
	 * a key value pair.
	 */
	private static class KeyValue {
		private final String key_;

		private final String value_;

		public KeyValue(String key, String value) {
			key_ = key;
			value_ = value;
		}
	}

	/**
	 * special characters to be mapped for SGML escape
	 */
	private static final KeyValue[] sgmlChars__ = new KeyValue[SGML_CHARS_SIZE];

	/**
	 * special characters to be mapped for SQL escape
	 */
	private static final KeyValue[] sqlChars__ = new KeyValue[SQL_CHARS_SIZE];

	// initialize mapping characters
	static {
		int index = 0;
		sgmlChars__[index++] = new KeyValue("&", "&amp;");
		sgmlChars__[index++] = new KeyValue(">", "&gt;");
		sgmlChars__[index++] = new KeyValue("<", "&lt;");
		sgmlChars__[index++] = new KeyValue("\"", "&quot;");
		sgmlChars__[index++] = new KeyValue("'", "&#39;");

		index = 0;
		sqlChars__[index++] = new KeyValue("'", "''");
	}

	/**
	 * This class should not be instantiated.
	 */
	private StringHelper() {

	}

	// Strings
	// -------------------------------------------------------------------------

	/**
	 * Checks if the data is empty. Blank values are considered to be empty.
	 *
	 * @param data data to be evaluated.
	 * @return true if the passed in parameter (given as string) is empty or
	 *     null.
	 */
	public static boolean isEmpty(String data) {
		return (data == null || data.trim().length() == 0);
	}

	public static boolean isEmpty(String data, boolean trim) {
		boolean empty = true;
		if (data != null) {
			if (trim) {
				data = data.trim();
			}
			empty = (data.length() == 0);
		}
		return empty;
	}

	/**
	 * Checks if the data is empty in form field.
	 *
	 * @param data data to be evaluated.
	 * @return true if the passed in parameter (given as string) is empty or
	 *     null.
	 */
	public static boolean isFormFieldEmpty(String data) {
		String REGEX = "&nbsp;|<p>|</p>|<br>|\n";
		boolean empty = true;
		if (data != null) {
			data = data.replaceAll(REGEX, "");
			empty = (data.trim().length() == 0);
		}
		return empty;
	}

	/**
	 * Checks if the data is numeric. E.g.: "123456" is considered to be
	 * numeric.
	 *
	 * @param data data to be evaluated.
	 * @return true if the passed in parameter (given as string) is numeric.
	 *     "123abc" will return false.
	 * <pre>
	 *         StringUtils.isNumeric(123) -> true
	 *         StringUtils.isNumeric(abc) -> false
	 * </pre>
	 */
	public static boolean isNumeric(String data) {
		boolean numeric = true;
		boolean decimalFound = false;
		if (!isEmpty(data)) {
			int correctedIndex = 0;
			if (data.charAt(correctedIndex) == '-'
					|| data.charAt(correctedIndex) == '+') {
				correctedIndex = 1;
			}
			for (int index = correctedIndex; index < data.length(); index++) {
				if (data.charAt(index) == '.' && !decimalFound) {
					decimalFound = true;
				} else if (!Character.isDigit(data.charAt(index))) {
					numeric = false;
					break;
				}
			}
		}
		return numeric;
	}

	/**
	 * Removes Html tags
	 *
	 * @param data data to be evaluated.
	 * @return text with out Html Tags/Elements.
	 */
	public static String removeHtmlTags(String data) {
		String HTMLTAG_REGEX = "&[a-z]{1,6}[;]|[<][^>]+[>]|&#[0-9]{1,5}[;]";
		if (data != null) {
			data = data.replaceAll("<!--.*?-->", "");
			data = data.replaceAll("<script.*?</script>", "");
			data = data.replaceAll(HTMLTAG_REGEX, " ");
		}
		return data;
	}

	/**
	 * Strip Html tags
	 *
	 * @param data data to be evaluated.
	 * @return text with out Html Tags/Elements.
	 */
	public static String stripHtmlTags(String data) {
		String htmltag_regex = "&[a-z]{1,6}[;]|&#[0-9]{1,5}[;]";
		String htmlStartTag_regex = "";
		String htmlEndTag_regex = "";
		for (int i = 0, arrayLength = ALLOWEDTAGS.length; i < arrayLength; ++i) {
			final String tag = ALLOWEDTAGS[i];
			if (i == 0) {
				htmlStartTag_regex = "<(?!(" + tag + "(\\s+|>)";
				htmlEndTag_regex = "<\\s*/(?!(" + tag + "\\s*>";
			} else if (i == arrayLength - 1) {
				htmlStartTag_regex += "|" + tag + "(\\s+|>)|/))[^>]*>";
				htmlEndTag_regex += "|" + tag + "\\s*>)).*?>";
			} else {
				htmlStartTag_regex += "|" + tag + "(\\s+|>)";
				htmlEndTag_regex += "|" + tag + "\\s*>";
			}
		}
		if (data != null) {
			data = data.replaceAll("<!--.*?-->", "");
			data = data.replaceAll("<script.*?</script>", "");
			data = data.replaceAll(htmltag_regex, " ");
			if (!htmlStartTag_regex.equals("")) {
				data = data.replaceAll(htmlStartTag_regex, "");
				data = data.replaceAll(htmlEndTag_regex, "");
			} else {
				data = data.replaceAll("[<][^>]+[>]", "");
			}
		}
		return data;
	}

	/**
	 * Strip Html tags
	 *
	 * @param data data to be evaluated.
	 * @return text with out Html Tags/Elements.
	 */
	public static String stripHtmlTags(String data, String[] allowedTags) {
		String htmltag_regex = "&#[0-9]{1,5}[;]";
		String htmlStartTag_regex = "";
		String htmlEndTag_regex = "";
		for (int i = 0, arrayLength = allowedTags.length; i < arrayLength; ++i) {
			final String tag = allowedTags[i];
			if (i == 0) {
				htmlStartTag_regex = "<(?!(" + tag + "(\\s+|>)";
				htmlEndTag_regex = "<\\s*/(?!(" + tag + "\\s*>";
			} else {
				htmlStartTag_regex += "|" + tag + "(\\s+|>)";
				htmlEndTag_regex += "|" + tag + "\\s*>";
			}
			if (i == arrayLength - 1) {
				htmlStartTag_regex += "|/))[^>]*>";
				htmlEndTag_regex += ")).*?>";
			}
		}
		if (data != null) {
			data = data.replaceAll("<!--.*?-->", "");
			data = data.replaceAll("<script.*?</script>", "");
			data = data.replaceAll(htmltag_regex, " ");
			if (!htmlStartTag_regex.equals("")) {
				data = data.replaceAll(htmlStartTag_regex, "");
				data = data.replaceAll(htmlEndTag_regex, "");
			} else {
				data = data.replaceAll("[<][^>]+[>]", "");
			}
		}
		return data;
	}

	/**
	 * Remove Html elements from data
	 *
	 * @param elementname data to be evaluated.
	 * @return text with out Html elements.
	 */
	public static String removeHtmlElement(String elementname, String source) {
		String regEx = "<" + elementname + "[^>]*>(.*?)</" + elementname + ">";
		source = source.replaceAll(regEx, "");
		return source.replaceAll(regEx.toUpperCase(), "");
	}

	/**
	 * Test whether the given string represents an integer.
	 *
	 * @param data word to be checked; can be of any value.
	 * @return true if the parameter could be converted to an int.
	 */
	public static boolean isNumber(String data) {
		boolean number = true;
		try {
			new Integer(data);
		} catch (NumberFormatException nfE) {
			number = false;
		}
		return number;
	}

	/**
	 * Removes trailing occurrences of trimChar
	 *
	 * @param data     data to be evaluated.
	 * @param trimChar character by which ending the data is to be trimmed
	 * @return trimmed data
	 */
	public static String trimRight(String data, String trimChar) {
		String trimmedData = data;
		if (!isEmpty(data)) {
			int len = data.length();
			int index = data.lastIndexOf(trimChar);
			while (index > -1 && len - trimChar.length() == index) {
				trimmedData = data.substring(0, index);
				len = trimmedData.length();
				index = trimmedData.lastIndexOf(trimChar);
			}
		}
		return trimmedData;
	}

	/**
	 * Trims String to end with an alphabetical character or digit
	 */
	public static String trimRight(String data) {
		String trimmedData = data;
		if (!isEmpty(data)) {
			int index = trimmedData.length();
			int lastCharIndex = index - 1;
			while (lastCharIndex >= 0) {
				char c = data.charAt(lastCharIndex);
				if (Character.isLetterOrDigit(c)) {
					break;
				} else {
					trimmedData = trimmedData.substring(0, lastCharIndex);
				}
				lastCharIndex = trimmedData.length() - 1;
			}
		}
		return trimmedData;
	}

	/**
	 * Removes characters repeating more than three times in row.
	 *
	 * @param data to be refined
	 * @return refined data
	 */
	public static String removeRepeatingCharacters(String data) {
		int REPEATING_COUNT = 3;
		StringBuffer refinedData = new StringBuffer();

		char[] arr = data.toCharArray();
		int index = 0;
		while (index < arr.length) {
			int repeatCount = 0;
			char beginChar = arr[index];
			while (index < arr.length && beginChar == arr[index]) {
				if (repeatCount < REPEATING_COUNT) {
					refinedData.append(arr[index]);
				}
				repeatCount++;
				index++;
			}
		}
		return refinedData.toString();

	}

	/**
	 * Filters out the extra spaces after comma
	 *
	 * @param data to be refined
	 * @return refined data
	 */
	public static String filterSpaceAfterComma(String data) {
		String regex = "[,][\\s]+";
		if (data != null && data.indexOf(',') != -1) {
			data = data.replaceAll(regex, ",");
			data = data.replaceAll(",", ", ");

			if (!(data.lastIndexOf(',') != data.trim().length() - 1)) {
				data = data.substring(0, data.lastIndexOf(','));
			}
		}
		return data;
	}

	/**
	 * Removes all occurrence of the given character from the passed in string
	 * till the character is found other than the one to be trimed.
	 *
	 * @param data     data to be evaluated.
	 * @param trimChar character by which ending the data is to be trimmed
	 * @param minLen   minimum length of data to retain
	 * @return trimmed data
	 */
	protected static String trimRight(String data, char trimChar, int minLen) {
		String trimmedData = data;
		if (!isEmpty(data)) {
			int index = 0;
			int len = data.length();
			int endPos = data.length() - 1;
			for (index = len - 1; data.charAt(index) == trimChar && index > minLen; index--) {
				if (data.charAt(index) == trimChar) {
					endPos--;
				}
			}
			trimmedData = data.substring(0, endPos + 1);
		}
		return trimmedData;
	}

	/**
	 * Removes all occurrence of the given character from the passed in string
	 * (starting from the beginning of the string) till the character is found
	 * other than the one to be trimmed.
	 *
	 * @param data     data to be evaluated.
	 * @param trimChar character by which ending the data is to be trimmed
	 * @param minLen   minimum length of data to retain
	 * @return trimmed data
	 */
	protected static String trimLeft(String data, char trimChar, int minLen) {
		String trimmedData = data;
		if (!isEmpty(data)) {
			int index = 0;
			int len = data.length();
			int startPos = 0;
			for (index = len; index > minLen; index--) {
				if (data.charAt(startPos) == trimChar) {
					startPos++;
				}
			}
			trimmedData = data.substring(startPos);
		}
		return trimmedData;
	}

	/**
	 * <p>
	 * Replaces the characters thru the strings which have to be <code>
	 * keyValues</code> passed in. The keys represent who has to be replaced,
	 * while the values represent by what has to be replaced. <p>The whole set
	 * of occurrences to replace must be considered. e. g.:<br>
	 * data="Hello hello" keyValues={"hello", "hi"} will result in "Hello hi".
	 *
	 * @param data      data in which characters have to be replaced.
	 * @param keyValues set of keys and values (keys to replace with values).
	 * @return replaced string.
	 */
	protected static String replaceChars(String data, Hashtable keyValues) {
		if (isEmpty(data)) {
			return data;
		}
		String key;
		String value;
		String oldValue = data;
		StringBuffer newValue = new StringBuffer();
		Enumeration keys = keyValues.keys();
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			value = (String) keyValues.get(key);
			int index = 0;
			int index_start = 0;
			newValue.setLength(0);
			while (index >= 0) {
				index = oldValue.indexOf(key, index_start);
				if (index < 0) {
					newValue.append(oldValue.substring(index_start));
					continue;
				} else {
					newValue.append(oldValue.substring(index_start, index));
					newValue.append(value);
					index_start = index + key.length();
				}
			}
			oldValue = newValue.toString();
		}
		return newValue.toString();
	}

	/**
	 * <p>
	 * Used to mask with a specified character at end of the string
	 *
	 * @param origValue to be masked.
	 * @param maskLen   to indicate length of the string to be to be masked
	 *                  from end side.
	 * @param maskChar  character which has to be appended rigt.
	 * @return masked string.
	 */
	protected static String maskRight(String origValue, int maskLen, char maskChar) {
		StringBuffer newValue = new StringBuffer();

		newValue.append(origValue.substring(0, origValue.length() - maskLen));
		for (int i = 0; i < maskLen; i++) {
			newValue.append(maskChar);
		}
		return newValue.toString();
	}

	/**
	 * <p>
	 * Used to mask with a specified character at beginning of the string
	 *
	 * @param origValue to be masked.
	 * @param maskLen   to indicate length of the string to be to be masked
	 *                  from beginning side.
	 * @param maskChar  character which has to be appended left.
	 * @return masked string.
	 */
	protected static String maskLeft(String origValue, int maskLen, char maskChar) {
		StringBuffer newValue = new StringBuffer();

		for (int i = 0; i < maskLen; i++) {
			newValue.append(maskChar);
		}
		newValue.append(origValue.substring(maskLen));
		return newValue.toString();
	}

	/**
	 * Encode data for SGML (replacing registered signs).
	 *
	 * @param data data to be evaluated.
	 * @return the data changed.
	 */
	public static String encodeSgml(String data) {
		return (map(data, sgmlChars__, ENCODE));
	}

	/**
	 * Decode data for SGML (replacing back registered signs).
	 *
	 * @param data data to be evaluated.
	 * @return the data changed.
	 */
	public static String decodeSgml(String data) {
		return (map(data, sgmlChars__, DECODE));
	}

	/**
	 * Escape data for SQL (escaping ' with '').
	 *
	 * @param data data to be evaluated.
	 * @return the data changed.
	 */
	public static String encodeSql(String data) {
		return escapeQuotes(data);
	}

	/**
	 * Decode data for SQL; the data is returned unchanged.
	 *
	 * @param data data to be evaluated.
	 * @return the data.
	 */
	public static String decodeSql(String data) {
		return data;
	}

	/**
	 * Constant for encoding.
	 */
	public static final int ENCODE = 1;

	/**
	 * Constant for decoding.
	 */
	public static final int DECODE = 0;

	/**
	 * Helper method for encoding/decoding.
	 *
	 * @param data      data to be evaluated.
	 * @param keyValues set of keys and values (keys to replace with values).
	 * @param direction direction of the translation {@link #ENCODE ENCODE/
	 *                  #DECODE DECODE}.
	 * @return the data changed.
	 */
	protected static String map(String data, KeyValue[] keyValues, int direction) {
		if (data == null) {
			return new String();
		}
		String key;
		String value;
		String origData = data;
		StringBuffer treatedData = new StringBuffer();
		for (int i = 0; i < keyValues.length; i++) {
			if (direction == ENCODE) {
				key = keyValues[i].key_;
				value = keyValues[i].value_;
			} else {
				// decoding walks the table backwards, so "&amp;" is restored last
				key = keyValues[keyValues.length - 1 - i].value_;
				value = keyValues[keyValues.length - 1 - i].key_;
			}
			int index = 0;
			int index_start = 0;
			treatedData.setLength(0);
			while (index >= 0) {
				index = origData.indexOf(key, index_start);
				if (index < 0) {
					treatedData.append(origData.substring(index_start));
					continue;
				} else {
					treatedData.append(origData.substring(index_start, index));
					treatedData.append(value);
					index_start = index + key.length();
				}
			}
			origData = treatedData.toString();
		}
		return treatedData.toString();
	}

	/**
	 * Capitalizes the first letter of a string
	 *
	 * @param input: A string for capitalization
	 * @return the capitalized string
	 */
	public static String capitalize(String input) {
		input = input.toLowerCase();
		if (input.length() <= 0) {
			return "";
		} else if (input.length() == 1) {
			return input.toUpperCase();
		}
		return input.substring(0, 1).toUpperCase() + input.substring(1);
	}

	/**
	 * Validate an email address.
	 *
	 * @param email  -- the email address to be validate
	 * @return true if the email address is valid, otherwise false
	 */
	public static boolean isValidEmailAddress(String email) {

		return EmailAddressValidator.isValidEmailAddress(email);

	}

	/**
	 * Trims the given data to the length of maxValue, cutting at the last
	 * space, and removes line breaks
	 *
	 * @param data     data to be evaluated.
	 * @param maxValue Max length of the data till which it has to be trimmed
	 * @return trimmed data
	 */
	public static String trimToSize(String data, int maxValue) {

		String newData = data;
		String newValue = "";

		if (newData == null || maxValue == 0) {
			return "";
		}
		newData = data.trim();

		if (newData.length() <= maxValue) {
			if (newData.indexOf("\n") != -1) {
				newData = newData.replaceAll("\n", "");
			}
			if (newData.indexOf("\r") != -1) {
				newData = newData.replaceAll("\r", "");
			}
			return newData;
		} else {
			newValue = "";
			if (newData.length() == 0) {
				return "";
			}
			newValue = newData.substring(0, maxValue);
			int index = newValue.lastIndexOf(" ");
			if (index != -1) {
				newValue = newValue.substring(0, index);
			}

			if (newValue.indexOf("\n") != -1) {
				newValue = newValue.replaceAll("\n", "");
			}
			if (newValue.indexOf("\r") != -1) {
				newValue = newValue.replaceAll("\r", "");
			}
			return newValue.trim();
		}
	}

	/**
	 * @param data          -- data to be evaluated.
	 * @param firstPartLen, length of first part.
	 * @return String[] 2elements, split first part at index firstPartLen(if
	 *     space). element= firstPart, secondPart.
	 */
	public static String[] split(String data, int firstPartLen) {
		String SPACE = " ";

		if (isEmpty(data)) {
			return null;
		}
		String[] splitData = new String[]{"", ""};
		String firstPart = "";
		String secondPart = "";

		String localData = data.trim().replaceAll("[\\s\r\n\t]", SPACE);
		if (localData.length() < firstPartLen) {
			splitData[0] = data;
			return splitData;
		}
		Character presentCharacter;
		int index = 0;
		int lastDelimitedIndex = 0;
		int lastSpaceIndex = 0;
		while (index < localData.length()) {
			presentCharacter = localData.charAt(index);
			if (presentCharacter.equals('.') || presentCharacter.equals(',')) {
				lastDelimitedIndex = index;
			} else if (presentCharacter.equals(' ')) {
				lastSpaceIndex = index;
			}

			if (index == firstPartLen) {
				break;
			}
			index++;
		}
		if (lastDelimitedIndex != 0 && lastDelimitedIndex >= firstPartLen / 2) {
			firstPart = localData.substring(0, lastDelimitedIndex);
			secondPart = localData.substring(lastDelimitedIndex + 1, localData.length());
		} else if (lastSpaceIndex == 0) {
			// no space to split at: the first part is cut at firstPartLen
			firstPart = localData.substring(0, firstPartLen);
			secondPart = localData.substring(firstPartLen);
		} else {
			firstPart = localData.substring(0, lastSpaceIndex);
			secondPart = localData.substring(lastSpaceIndex + 1, localData.length());
		}


		splitData[0] = firstPart;
		splitData[1] = secondPart;
		return splitData;
	}

	/**
	 * To check whether a string has numbers in it
	 *
	 * @param data The string to check
	 * @return TRUE when has numbers FALSE when has no numbers
	 */
	public static boolean containsNumbers(String data) {
		for (int i = 0; i < data.length(); i++) {
			if (Character.isDigit(data.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check for valid phone/fax number. e.g. : 1-123123123, 1-34-12312312
	 *
	 * @param phoneFax: An alphanumeric string containing both numerals and
	 *                  string character
	 * @return TRUE if its a valid number FALSE otherwise
	 */
	public static boolean isValidPhoneFax(String phoneFax) {
		String regex =
				"[+]?([\\(]?[0-9]{1,3}[-\\)]?)?([\\(]?[0-9]{2,5}[-\\)]?)?[0-9]{4,10}";
		return phoneFax.matches(regex);
	}

	/**
	 * Check for valid phone number. e.g. : 802-123-1231,
	 *
	 * @param phone: An alphanumeric string containing both numerals and string
	 *               character
	 * @return TRUE if its a valid number FALSE otherwise
	 */
	public static boolean isValidPhone(String phone) {
		String regex = "[- 0-9\\(\\)]+";
		return phone.matches(regex);
	}

	/**
	 * Check weather given String is valid URL.
	 *
	 * @param url
	 * @return
	 */
	public static boolean isValidUrl(String url) {
		boolean isValid = false;
		if (url != null) {
			url = url.trim();
			isValid = Url.isValidUrl(url);
		}
		return isValid;
	}

	/**
	 * Prefixes http:// to the given URL if it has no protocol.
	 *
	 * @param url
	 * @return
	 */
	public static String fixUrl(String url) throws Exception {
		String fixedUrl = url;
		if (!isEmpty(url)) {
			if (isValidUrl(url)) {
				if (url.indexOf("://") == -1) {
					fixedUrl = "http://" + url;
				}
			} else {
				throw new Exception("Error: Url not valid");
			}
		} else {
			throw new Exception("Error: Illegal argument, can not be empty");
		}
		return fixedUrl;
	}

	/**
	 * Filters the unwanted data
	 *
	 * @param data: A string which is to be filtered using regex
	 * @return filtered string, null if input string is null;
	 */
	public static String filterText(String data) {
		String filtered = null;
		String regex = "[^\\d\\s\\w\\p{Punct}]*";
		if (data != null) {
			filtered = data.replaceAll(regex, "");
		}
		return filtered;
	}

	public static boolean isValidUserName(String userName) {

		boolean isValid = false;

		// quotes, ?, % and * are not allowed
		if (!isEmpty(userName) &&
				!userName.matches("(.*?)['\"\\?%\\*](.*?)")) {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Return the full host along with http Eg: Input: http://google.com/a1234
	 * Return value it returns http://google.com
	 *
	 * @param url
	 * @return
	 */
	public static String getFullHost(String url) {
		String fullHost = null;
		if (url != null && isValidUrl(url)) {
			String protocol = "";
			int end = url.indexOf("://");

			if (end != -1) {
				end += 3;
				protocol = url.substring(0, end);
			}
			fullHost = protocol + getHostSiteFromUrl(url);
		}
		return fullHost;
	}

	/**
	 * For given url, extract site
	 *
	 * @param url
	 * @return
	 */
	public static String getHostSiteFromUrl(String url) {
		String site = null;
		if (url != null && isValidUrl(url)) {
			site = url;
			int start = url.indexOf("://");
			if (start != -1) {
				start += 3;
			} else {
				start = 0;
			}
			int end = url.indexOf("/", start);

			if (end != -1) {
				site = url.substring(start, end);
			} else {
				site = url.substring(start);
			}
		}
		return site;
	}

	/**
	 * Converts scientific notation if exists.
	 *
	 * @param value double value
	 * @return the string format of the value
	 */
	public static String doubleToString(double value) throws NumberFormatException {
		String stringValue = Double.toString(value);
		int Eindex = stringValue.indexOf(CAPITAL_E);
		if (Eindex == -1) {
			// No scientific notation.
			return stringValue;
		}
		if (stringValue.charAt(Eindex + 1) == '-') {
			return new java.math.BigDecimal(stringValue).stripTrailingZeros().toPlainString();
		}

		String[] expo = stringValue.split(CAPITAL_E);
		// These parsers will throw the exception.
		int expoV = Integer.parseInt(expo[1]);
		String[] digits = expo[0].split(REGEX_DOT);
		stringValue = digits[0];
		int len = digits[1].length();
		if (expoV < len) {
			stringValue += digits[1].substring(0, expoV);
			stringValue += DOT + digits[1]
					.substring(expoV);
		} else if (expoV == len) {
			stringValue += digits[1].substring(0, expoV);
		} else {
			stringValue += digits[1].subSequence(0, len);
			for (; expoV-- > len; ) {
				stringValue += ZERO;
			}
		}

		return stringValue;
	}

	private static final String CAPITAL_E = "E";

	private static final String REGEX_DOT = "\\.";

	private static final char ZERO = '0';

	private static final char DOT = '.';

	private static final char NULL = '\0';

	private static final char SPACE = ' ';

	/**
	 * Rounds off the value to two decimals
	 *
	 * @param value
	 * @return
	 */
	public static double round(double value) {
		return round(value, ROUND_TO_DECIMAL);
	}

	/**
	 * Rounds off the value to decimal using strictfp
	 *
	 * @param value
	 * @param decimals
	 * @return
	 */
	public static strictfp double round(double value, int decimals) {
		double pow = Math.pow(TEN, decimals);
		return Math.round(value * pow) / pow;
	}

	/**
	 * Removes characters that is not alphabets, numerals and some special
	 * characters
	 */
	public static String removeSpecialChars(String data) {
		return data.replaceAll("[^\\w&&[^\\s]&&[^~!@#$%^&*_+{}()-=|\\\\:;'\"<,>.?/]]", "");
	}

	/**
	 * Removes non namable charactes
	 *
	 * @param data
	 * @return
	 */
	public static String removeNonNamableChars(String data) {
		return data.replaceAll("[^\\w\\s\\d]+", "");
	}

	/**
	 * Removes the spaces inside the given value
	 *
	 * @param data
	 * @return
	 */
	public static String removeSpaces(String data) {
		if (data != null) {
			StringBuffer fixed = new StringBuffer();
			char[] chars = data.toCharArray();

			for (int i = 0; i < chars.length; i++) {
				if (chars[i] != SPACE) {
					fixed.append(chars[i]);
				}
			}
			data = fixed.toString();
		}

		return data;
	}

	/**
	 * Returnd given String in reverse
	 *
	 * @param clusterName
	 * @return String
	 */
	public static String getReverseWordString(String clusterName) {
		String[] words = clusterName.split("[\\s,]+");
		StringBuffer sbf = new StringBuffer();
		for (int i = words.length - 1; i >= 0; i--) {
			sbf.append(words[i] + " ");
		}
		return sbf.toString().trim();
	}

	/**
	 * Splits the value at the splitter into exactly 2 parts.
	 *
	 * @param value
	 * @param splitter
	 * @return
	 */
	public static String[] splitInTwo(String value, char splitter) {
		char[] chars = value.toCharArray();
		int len = chars.length;
		int index = 0;
		for (; index < len; index++) {
			if (chars[index] == splitter) {
				break;
			}
		}
		if (index == len) {
			return new String[]{value};
		} else {
			return new String[]{String.copyValueOf(chars, 0, index++),
					String.copyValueOf(chars, index, len - index)};
		}
	}

	/**
	 * Splits the value at the splitter from last into exactly 2 parts.
	 *
	 * @param value
	 * @param splitter
	 * @return
	 */
	public static String[] splitInTwoFromLast(String value, char splitter) {
		char[] chars = value.toCharArray();
		int len = chars.length;
		for (; len-- > 0; ) {
			if (chars[len] == splitter) {
				break;
			}
		}
		if (len == -1) {
			return new String[]{"", value};
		} else {
			return new String[]{String.copyValueOf(chars, 0, len++),
					String.copyValueOf(chars, len, chars.length - len)};
		}
	}

	/**
	 * Splits the value at the space character into an array
	 *
	 * @param value
	 * @return the splitted values array
	 */
	public static String[] split(String value) {
		return split(value, SPACE, NULL);
	}

	/**
	 * Splits the value at the splitter character into an array
	 *
	 * @param value
	 * @param splitter
	 * @return the splitted values array
	 */
	public static String[] split(String value, char splitter) {
		return split(value, splitter, NULL);
	}

	public static String[] split(String value, char splitter, char escapeChar) {

		if (value == null) {
			return null;
		}

		char[] chars = value.toCharArray();

		int[] pos = new int[16]; // default to 8 pairs of divisions.
		int divs = 0;
		int offset = 0;
		int lastOffset = 0;

		int len = chars.length;

		for (int index = 0; index < len; index++) {
			if (chars[index] == splitter) {
				// this case takes care of splitting only once
				// when succeeding splitters are encountered
				int l = index - lastOffset;
				if (l == 0) {
					lastOffset = index + 1;
					if (divs == 0) {
						offset = lastOffset;
					} else {
						pos[divs - 1] = lastOffset;
					}
				} else if (index > 0 && chars[index - 1] == escapeChar) {
					// this case takes care of splitters with escape chars
					index--;
					System.arraycopy(chars, index + 1,
									 chars, index, len - index - 1);
					len--;
				} else {
					pos[divs++] = l;
					pos[divs++] = index + 1;
					lastOffset = pos[divs - 1];
					// increase the size of array as and when required
					if (divs % 16 == 0) {
						int[] temp = new int[pos.length + 16];
						System.arraycopy(pos, 0, temp, 0, divs);
						pos = temp;
					}
				}
			}
		}

		// nothing but splitters found.
		if (offset == len) {
			return null;
		}

		// no split required.
		if (divs == 0) {
			return new String[]{String.copyValueOf(chars, offset, len - offset)};
		}

		boolean addLast = false;
		int splisions = 0;
		// even number signifies no characters after last splitter
		if (pos[divs - 1] == len) {
			// so only half the number of splisions are required
			splisions = divs / 2;
		} else {
			// splisions required is one more than n/2 for odd n
			addLast = true;
			splisions = (divs + 2) / 2;
		}

		String[] split = new String[splisions];

		for (int index = 0; index < divs; index++) {
			split[index / 2] = String.copyValueOf(chars, offset, pos[index++]);
			offset = pos[index];
		}

		if (addLast) {
			split[splisions - 1] = String.copyValueOf(chars, offset, len - offset);
		}

		return split;
	}

	/**
	 * Returns the first letter of each word in given title as Caps
	 *
	 * @param source
	 * @return
	 */
	public static String getTitleCaseString(String source) {
		return getTitleCaseString(source, null);
	}

	public static String getFormatedAddress(String source,
											Vector ignoreWordList) {
		String[] words = source.split("\\s+");
		String result = new String();
		for (int i = 0; i < words.length; i++) {
			String word = words[i];
			if (!word.equals("")) {
				word.trim();
				boolean checkWord = false;
				// Check if word has a roman number
				// or in country names, use 'I' or 'II' to specify federal states
				if (!isWordInList(word, ignoreWordList) && !word.matches(".*\\d+.*")) {
					if ((word.matches(".*[I]+") == false &&
							word.matches(".*[X]+[I]+") == false &&
							word.matches(".*[I]+[X]+") == false &&
							word.matches(".*[I]+[V]+") == false &&
							word.matches(".*[V]+[I]+") == false &&
							word.matches(".*[X]+[V]+[I]+") == false &&
							word.matches(".*[X]+[I]+[V]+") == false &&
							word.matches(".*[X]+[I]+[X]+") == false &&
							word.matches(".*[X]") == false &&
							word.matches(".*[V]+") == false &&
							word.matches("[I]+.*") == false &&
							word.matches("[X]+[I]+.*") == false &&
							word.matches("[I]+[X]+.*") == false &&
							word.matches("[I]+[V]+.*") == false &&
							word.matches("[V]+[I]+.*") == false &&
							word.matches("[X]+[V]+[I]+.*") == false &&
							word.matches("[X]+[I]+[V]+.*") == false &&
							word.matches("[X]+[I]+[X]+.*") == false &&
							word.matches("[X].*") == false &&
							word.matches("[V]+.*") == false)) {
						checkWord = true;
					}
					if (checkWord == true ||
							(word.matches("[[IVX]]+[nrst].*") == false &&
									word.matches("[A-Z]+") && word.matches("[[IVX]]+") == false)) {
						word = fixCase(word);
					}

				}
				// Append word to result string
				result = result + word + " ";
			}
		}
		result = result.trim();
		return result;
	}

	/**
	 * Formats string in quote each
	 *
	 * @param
	 * @return
	 */
	public static String getQuoteFormatedString(String input) {
		if (!isEmpty(input)) {
			StringBuffer groupString = new StringBuffer();
			String temp[] = null;
			String SINGLE_QUOTE = "'";
			String COMMA = ",";
			try {
				temp = input.split(COMMA);
				int len = temp.length;

				for (int index = 0; index < len; index++) {
					groupString.append(SINGLE_QUOTE + temp[index]
							+ SINGLE_QUOTE + COMMA);
				}
				groupString.deleteCharAt(groupString.lastIndexOf(COMMA));
			} catch (Exception e) {
				groupString.append(input);
				Logger.logError("StringHelper:getQuoteFormatedString(): "
										+ "Exception: " + e.getMessage());
			}
			return groupString.toString();
		}
		return null;
	}

	/**
	 * Capitalizes the first letter of each word in given string, except for
	 * words that match a word in ignoreWordList or contain numerals
	 *
	 * @param source
	 * @param ignoreWordList
	 * @return
	 */
	public static String getTitleCaseString(String source, Vector ignoreWordList) {
		String[] words = source.split("\\s+");
		String result = new String();
		for (int i = 0; i < words.length; i++) {
			String word = words[i];
			if (!word.equals("")) {
				word.trim();
				if (!isWordInList(word, ignoreWordList) && !word.matches(".*\\d+.*")) {
					word = fixCase(word);
				}
				// Append word to result string
				result = result + word + " ";
			}
		}
		result = result.trim();
		return result;
	}

	/**
	 * capitalized the first alphabet of word. Used after converting complete
	 * word to lowercase
	 *
	 * @param word
	 * @return
	 */
	public static String fixCase(String word) {
		if (word.length() > 2) {
			word = word.toLowerCase();
			char firstChar = word.charAt(0);
			word = Character.toUpperCase(firstChar) + word.substring(1);
		}
		return word.trim();
	}

	/**
	 * Helper for building title case string. Consulted with this funcion
	 * whether this word need to be appended as it is.
	 *
	 * @param word
	 * @param wordList
	 * @return
	 */
	public static boolean isWordInList(String word, Vector wordList) {
		boolean result = false;
		if (word == null || word.equals("")) {
			return result;
		}
		if (wordList != null && wordList.size() > 0) {
			for (int i = 0; i < wordList.size(); i++) {
				String listedWord = (String) wordList.get(i);
				if (listedWord != null && !listedWord.equals("") &&
						word.toLowerCase().
								indexOf(listedWord.toLowerCase()) >= 0) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * remove domain from email address. e.g.<code>test@example.com</code> will
	 * be converted to <code>test</code>
	 *
	 * @param email: email address
	 * @return email address with no domain
	 */
	public static String removeDomainFromEmail(String email) {
		String emailWithNoDomain = null;
		if (email != null) {
			if (email.contains("@")) {
				emailWithNoDomain = email.substring(0, email.indexOf("@"));
			} else {
				emailWithNoDomain = email;
			}
		}
		return emailWithNoDomain;

	}

	/**
	 * Adds a HTML link tags to http// or www. data
	 *
	 * @param data
	 * @return
	 */
	public static String replaceURLs(String data) {
		if (data != null && data.length() > 0) {
			char[] chars = data.toCharArray();
			int len = chars.length;
			String word = "";
			data = "";
			for (int index = 0; index < len; index++) {
				word += chars[index];
				if (chars[index] == SPACE || chars[index] == '\n' ||
						index == len - 1) {
					if (word.startsWith(START_WITH_HTTP) ||
							word.startsWith(START_WITH_WWW)) {
						String url = word.trim();
						word = makeLink(url) + word.substring(url.length());
					}
					data += word;
					word = "";
				}
			}
		}
		return data == null ? null : data.trim();
	}

	private static String makeLink(String url) {
		String linkPrefix = "<a href='";
		String linkPrefixClose = "' target='blank'>";
		String linkClose = "</a>";
		if (url.startsWith(START_WITH_WWW)) {
			url = "http://" + url;
		}
		url = encodeSgml(decodeSgml(url));
		return linkPrefix + url + linkPrefixClose + url + linkClose;
	}

	/**
	 * removes matching values from two lists.
	 *
	 * @return list of records in both the lists
	 */
	public static <T> List<Object[]> removeMatching(
			List<T> one, List<T> two, Comparator<T> comp) {
		if (one == null || one.isEmpty() || two == null || two.isEmpty()) {
			return null;
		}

		List<Object[]> matching = new ArrayList<Object[]>(Math.min(one.size(), two.size()));

		Collections.sort(two, comp);
		Iterator<T> it1 = one.iterator();
		do {
			T t1 = it1.next();
			int index = Collections.binarySearch(two, t1, comp);
			if (index >= 0) {
				it1.remove();
				matching.add(new Object[]{t1, two.remove(index)});
			}
		} while (it1.hasNext());

		return matching;
	}

	/**
	 * removes null/blank values from strings array.
	 *
	 * @return clean array
	 */
	public static String[] removeNull(String[] in) {

		if (in == null) {
			return null;
		}
		int len = in.length;
		for (int i = 0; i < len; ) {
			String o = in[i];
			if (o == null || o.trim().length() == 0) {
				in[i] = in[--len];
			} else {
				i++;
			}
		}

		if (len == in.length) {
			return in;
		}

		String[] out = new String[len];
		System.arraycopy(in, 0, out, 0, len);
		return out;
	}

	/**
	 * removes null values from given array.
	 *
	 * @return clean array
	 */
	public static <T> T[] removeNull(T[] in) {

		if (in == null) {
			return null;
		}
		int len = in.length;

		for (int i = 0; i < len; ) {
			T o = in[i];
			if (o == null) {
				in[i] = in[--len];
			} else {
				i++;
			}
		}

		if (len == in.length) {
			return in;
		}

		// the input's own type holds elements of any class it allows
		@SuppressWarnings("unchecked")
		T[] out = (T[]) Array.newInstance(in.getClass().getComponentType(), len);
		System.arraycopy(in, 0, out, 0, len);
		return out;
	}

	public static boolean isAsciiString(String input) {
		boolean isAscii = true;
		byte[] bytearray = input.getBytes();
		CharsetDecoder decoder = Charset.forName("US-ASCII").newDecoder();
		try {
			decoder.decode(ByteBuffer.wrap(bytearray));
		} catch (CharacterCodingException e) {
			isAscii = false;
		}
		return isAscii;
	}

	/**
	 * check weather token is CAPITALS
	 *
	 * @param token
	 * @return
	 */
	public static boolean isCapital(String token) {
		char[] chars = token.toCharArray();
		for (char c : chars) {
			if (!Character.isUpperCase(c)) {
				return false;
			}
		}
		return true;
	}

	public static String parseString(String source, String startDel,
									 String endDel, boolean includeDelms) {
		String result = "";
		int startIndex = source.indexOf(startDel);
		if (startIndex != -1) {
			if (includeDelms) {
				source = source.substring(startIndex);
			} else {
				source = source.substring(startIndex + startDel.length());
			}
			int endIndex = source.indexOf(endDel);
			if (endIndex != -1) {
				if (includeDelms) {
					result = source.substring(0, endIndex + endDel.length());
				} else {
					result = source.substring(0, endIndex);
				}
			}
		}
		return result;
	}

	public static String parseString(String source,
									 String startDel, String endDel,
									 boolean includeDelms, String keyword,
									 boolean ignoreCase) {
		String result = "";
		int startIndex = source.indexOf(startDel);
		while (startIndex != -1) {
			if (includeDelms) {
				source = source.substring(startIndex);
			} else {
				source = source.substring(startIndex + startDel.length());
			}
			int endIndex = source.indexOf(endDel);
			if (endIndex != -1) {
				if (includeDelms) {
					result = source.substring(0, endIndex + endDel.length());
				} else {
					result = source.substring(0, endIndex);
				}
			} else {
				startIndex = -1;
				continue;
			}
			if ((ignoreCase && result.toLowerCase().contains(keyword.toLowerCase()))
					|| (result.contains(keyword))) {
				break;
			} else {
				result = "";
				startIndex = source.indexOf(startDel, endIndex);
			}
		}
		return result;
	}

	public static String replaceAll(String regex, String input, String replacement) {
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(input).replaceAll(replacement);
	}

	public static String replaceFirst(String regex, String input, String replacement) {
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(input).replaceFirst(replacement);
	}

	/**
	 * Returns the next string after the given one by incrementing its last
	 * character; a trailing 'z' or '9' is dropped and the preceding part is
	 * advanced instead.<br> e.g., e -> f<br> ep -> eq<br> epl -> epm
	 */
	public static String getNext(String from) {
		StringBuilder to = new StringBuilder();
		int len = from.length() - 1;
		char last = from.charAt(len);
		if (len == 0) {
			if (isLastAlpha(last)) {
				// a single 'z' yields an empty string
			} else if (isLastNum(last)) {
				to.append('a');
			} else {
				last++;
				to.append(last);
			}
		} else {
			String sub = from.substring(0, len);
			if (isLastAlpha(last) || isLastNum(last)) {
				to.insert(0, getNext(sub));
			} else {
				to.insert(0, sub);
				last++;
				to.append(last);
			}
		}
		return to.toString();
	}

	private static boolean isLastAlpha(char ch) {
		return ch == 'z';
	}

	private static boolean isLastNum(char ch) {
		return ch == '9';
	}

	public static <T> boolean equals(List<T> l1, List<T> l2) {
		if (l1 == l2) {
			return true;
		}
		if (l1 == null || l2 == null || l1.size() != l2.size()) {
			return false;
		}
		Iterator<T> i1 = l1.iterator();
		Iterator<T> i2 = l2.iterator();
		while (i1.hasNext()) {
			T t1 = i1.next();
			T t2 = i2.next();
			if (t1 == t2) {
				continue;
			}
			if (t1 == null || !t1.equals(t2)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Filter source string characters and returns the string after filtering
	 */
	public static String filterString(String source, char[] filterChars) {
		if (source == null) {
			return null;
		}

		int length = source.length();
		StringBuilder filteredString = new StringBuilder(length);
		for (int index = 0; index < length; index++) {
			char ch = source.charAt(index);
			boolean isFilterChar = false;
			for (char filterChar : filterChars) {
				if (ch == filterChar) {
					isFilterChar = true;
					break;
				}
			}
			if (!isFilterChar) {
				filteredString.append(ch);
			}
		}
		return filteredString.toString();
	}

	/**
	 * returns true if the input string contains only non-negative numbers
	 */
	public static boolean isIntegral(String tag) {
		if (isEmpty(tag)) {
			return false;
		}
		for (char c : tag.toCharArray()) {
			if (!Character.isDigit(c)) {
				return false;
			}
		}
		return true;
	}

	public static String join(List<String> arrayStr, final String separator) {
		if (arrayStr == null || arrayStr.size() == 0) {
			return null;
		}
		String separatorLocal = separator;
		// Joining/merging elements to a string.
		if (separatorLocal == null) {
			separatorLocal = "";
		}
		final StringBuilder concatenatedString = new StringBuilder();
		for (String str : arrayStr) {
			concatenatedString.append(str);
			concatenatedString.append(separatorLocal);
		}
		// Removing last separator which is added in for loop.
		concatenatedString.replace(concatenatedString.length() - separatorLocal.length(),
								   concatenatedString.length(), "");
		return concatenatedString.toString();
	}

	/**
	 * Boolean method to check whether the word is inside a html tag or not
	 *
	 * @param keyword
	 * @param source
	 * @param index
	 * @return boolean for the index passed in the variable index
	 */
	public static boolean isInHtmlTag(String keyword, String source, int index) {
		String METHOD_NAME = StringHelper.class.getName() + ".isInHtmlTag():";

		//Thrown when the source or the keyword is empty.
		if (isEmpty(source) || isEmpty(keyword)) {
			throw new NullPointerException(METHOD_NAME + 
					"source/keyword empty");
		}

		int keyLength = keyword.length();
		int presentIndex = source.indexOf(keyword);
		StringBuilder builder = new StringBuilder();
		boolean indexOk = false;
		int lastIndex = 0;

		while (presentIndex != -1) {
			//Checking the index with the necessary index.
			if (presentIndex == index) {
				indexOk = true;
			} else {
				builder.append(source.substring(lastIndex, presentIndex));
				lastIndex = presentIndex + keyLength;
			}
			presentIndex = source.indexOf(keyword, presentIndex + keyLength);
		}
		if (indexOk == false) {
			throw new IllegalArgumentException(METHOD_NAME + 
					" The index is not having the keyword.");
		}

		builder.append(source.substring(lastIndex, source.length()));
		String modifiedSource = null;
		if (builder.length() > 0) {
			modifiedSource = builder.toString();
		}
		String coreData = StringHelper.removeHtmlTags(modifiedSource);
		return !coreData.contains(keyword);
	}

	public static int indexOf(String source, String keyword, int fromIndex) {
		String METHOD_NAME = StringHelper.class.getName() + ".indexOf():";

		//Exception for source/keyword being empty.
		if (isEmpty(source) || isEmpty(keyword)) {
			throw new NullPointerException(METHOD_NAME + 
					"source/keyword empty");
		}

		int index = source.indexOf(keyword, fromIndex);
		if (index == -1) {
			return index;
		}

		int keyLength = keyword.length();

		while (index != -1) {
			if (isInHtmlTag(keyword, source, index)) {
				index = source.indexOf(keyword, index + keyLength);
			} else {
				break;
			}
		}
		return index;
	}

	/**
	 * This method filter the spacial="" character like ( # _ * !.,/ '="" ) and
	 * return same String. Can also format the String as desired.
	 *
	 * @param orgStr
	 * @param specialCharSet
	 * @param isLowerCase
	 * @param isSpaceRep
	 * @return String
	 */
	public static String filterText(String orgStr, String specialCharSet,
									boolean isLowerCase, boolean isSpaceRep) {

		String filStr = null;
		if (isEmpty(orgStr)) {
			return "";
		}
		filStr = orgStr.trim();
		if (!isEmpty(specialCharSet)) {
			char[] charSet = specialCharSet.toCharArray();
			filStr = StringHelper.filterString(filStr, charSet);
		}
		if (isLowerCase) {
			filStr = filStr.toLowerCase();
		}
		if (isSpaceRep) {
			String regex = "[\\s]+";
			filStr = filStr.replaceAll(regex, "-");
		}
		return filStr;
	}

	public static final String SPECIAL_CHAR_SET
			= "~`!@#$%^&*()_=+{}[]|\\:;\"'<,>.?/";

	/**
	 * Removes script and style tags from a String
	 * @param source
	 * @return
	 */
	public static String removeScriptlets(String source) {
		// (?s): a block may span several lines
		final String CSS_REMOVER = "(?s)<style?([^>]+)>.*?</style>";
		final String JS_REMOVER = "(?s)<script?([^>]+)>.*?</script>";
		String refinedSource = "";
		if (!isEmpty(source)) {
			refinedSource = source.replaceAll(JS_REMOVER, "");
			refinedSource = refinedSource.replaceAll(CSS_REMOVER, "");
		}else {
			refinedSource = source;
		}
		return refinedSource;
	}
}
