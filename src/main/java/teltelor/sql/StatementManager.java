/*
 * Keeps one shared registry of SQL templates, keyed by string, and parses each template into
 * parameter markers. A template marks a mandatory parameter as ${name}$ and a keyed part as
 * @{key,text}@. Statement scans its text once, records a Param for each marker with its offset,
 * and rewrites keyed parts in place. When the text of a keyed part holds markers itself, it is
 * parsed as its own Statement and registered under a derived key, so one add call can put several
 * entries in the map. Cloning copies the text, each Param and each nested Statement.
 */
package teltelor.sql;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("PMD.AvoidUsingShortType")
public class StatementManager {

    private static final int MAX_STATEMENTS = 300;
    /**
     * Shared by every caller and by Param, which registers nested statements here; 300 is only the
     * initial capacity of the HashMap, not a limit.
     */
    private final static Map<String, Statement> STATEMENTS = new HashMap<String, Statement>(MAX_STATEMENTS); //NOPMD,AvoidUsingShortType

    /**
     * Running counter that gives each registered Statement its number; close() clears the map but
     * does not reset it, so numbers keep rising.
     */
    private static int __statementsAdded;

    private StatementManager() {
        /* Prohibit instantiation */
    }


    public static void close() {
        STATEMENTS.clear();
    }


    /**
     * While the key is taken, the current time in milliseconds is appended, so callers must use
     * the returned key.
     */
    static synchronized String add(String key, final StringBuilder sql) {

        // Example: if "q" is taken, the key becomes "q" followed by the current milliseconds, and
        // the loop appends again if that key is taken too.
        while (get(key) != null) {
            // Statement exists with same key
            key += System.currentTimeMillis();
        }
        // The number is taken before parsing because processSql uses it to prefix the keys of
        // nested statements; the caller's StringBuilder becomes the template text itself and is
        // rewritten in place while parsing.
        final int num = __statementsAdded++;
        final Statement st = new Statement(sql, num);
        STATEMENTS.put(key, st);
        return key;
    }


    /**
     * Used by Param for nested statements, which were already parsed with number 0; the number is
     * set here only after parsing, so keyed parts inside a nested statement carry the prefix 0_.
     */
    private static String add(String key, final Statement st) {

        while (get(key) != null) {
            // Statement exists with same key
            key += System.currentTimeMillis();
        }
        final int num = __statementsAdded++;
        st._num = num;
        STATEMENTS.put(key, st);
        return key;
    }


    static Statement get(final String key) {
        return STATEMENTS.get(key);
    }


    /**
     * Splits in two ways. Splits the input string at the first occurance of the
     * given splitter. If such splitter is not found in the string, it returns
     * single string.
     *
     * @param value
     *            input value
     * @param splitter
     *            splitter character
     * @return array of string
     */
    static String[] splitInTwo(final String value, final char splitter) {

        // Example: "k,a,b" with ',' gives {"k", "a,b"}, "k," gives {"k", ""} and "k" gives {"k"};
        // only the first splitter counts.
        final char[] chars = value.toCharArray();
        final int len = chars.length;
        int index = 0;
        for (index = 0; index < len && chars[index] != splitter; index++) {
            // continue
        }

        if (index == len) {
            return new String[] { value };
        } else {
            return new String[] {
                                 String.copyValueOf(chars, 0, index++),
                                 String.copyValueOf(chars, index, len - index) };
        }
    }

    static class Statement implements Cloneable { //NOPMD, ClassNamingConventions

        static final String SEPARATOR_FOR_OPTIONAL_STATEMENT_KEY = "_";
        static final char SEPARATOR_FOR_OPTIONAL_PARAM_KEY = '.';

        private static final char PARAM_START_END = '$';
        private static final char OPTIONAL_PARAM_START_END = '@';
        private static final char START = '{';
        private static final char END = '}';
        private static final char SPLITTER = ',';

        int _num;
        StringBuilder _sql;
        /**
         * Markers in the order they appear; stays null when the text has none, which Param uses to
         * tell a static value from a nested statement.
         */
        Param[] _params;


        private Statement(final String sql, final int num) {
            this(new StringBuilder(sql), num);
        }


        private Statement(final StringBuilder sql, final int num) {
            _sql = sql;
            _num = num;
            processSql();
        }


        /**
         * Grows the array by one on each call, so parameters keep the order in which processSql
         * finds them.
         */
        private void add(final Param param) {

            if (_params == null) {
                _params = new Param[] { param };
                return;
            }
            final int len = _params.length;
            final Param[] params = new Param[len + 1];

            for (int i = 0; i < len; i++) {
                params[i] = _params[i];
            }
            params[len] = param;

            _params = params;
        }


        private static final int ITERATING = 1;
        private static final int ST_FOUND = 2;


        @SuppressWarnings("PMD.ConfusingTernary")
        private void processSql() {

            int len = _sql.length();
            char[] chars = new char[len];
            _sql.getChars(0, len, chars, 0);

            // type is 0 for '$' and 1 for '@'; state gains ST_FOUND once a delimiter is followed
            // by '{' and drops back to ITERATING at the matching close.
            int type = -1;
            int state = ITERATING;
            int start = 0;
            int end = 0;
            int index = 0;

            for (index = 0; index < len; index++) {
                final char c = chars[index];
                if (c != PARAM_START_END && c != OPTIONAL_PARAM_START_END) {
                    continue;
                }
                final int t = c == PARAM_START_END ? 0 : 1;

                if (state == ITERATING) {

                    type = t;
                    // Found new token,lets check its type
                    if (type != -1 && index + 1 < len && chars[index + 1] == START) {
                        start = index;
                        state |= ST_FOUND;
                    }
                } else if (state == (ST_FOUND | ITERATING) && type == t && chars[index - 1] == END) {

                    state = ITERATING; // reset
                    end = index;

                    Param param = null;

                    // s is the first character after the delimiter and brace, e the position of
                    // the closing brace, so chars[s, e) is the token's content.
                    final int s = start + 2;
                    final int e = end - 1;

                    if (type == 0) {
                        param = new Param(String.copyValueOf(chars, s, e - s), start);
                    } else if (type == 1) {

                        final String value = String.copyValueOf(chars, s, e - s);
                        final String[] keys = splitInTwo(value, SPLITTER);
                        // Content with no comma yields no Param, and its text stays as written.
                        if (keys.length == 2) {
                            final String key = keys[0];
                            param = new Param(key, start, keys[1], _num);

                            // Keyed part with markers: "key," is deleted, leaving @{text}@, whose
                            // length is the text length plus 4. Example: at start 2,
                            // "@{f,a=${a}$}@" becomes "@{a=${a}$}@", length 11, and index moves
                            // back 2 to stay on the closing '@'.
                            if (param._type == Param.TYPE_OPTIONAL) {
                                // remove it from its parent
                                final int delLen = key.length() + 1;
                                param._length = keys[1].length() + 4;
                                start += 2;
                                _sql.delete(start, start + delLen);
                                index -= delLen;
                            } else {
                                // remove it from parent
                                final int delLen = keys[1].length() + 1;
                                param._length = key.length() + 4;
                                start += 2;
                                _sql.delete(start + key.length(), start + delLen + key.length());
                                index -= delLen;
                            }
                            // The buffer is read again after the deletion; deletions only happen
                            // after a token's own start, so the offsets recorded so far stay valid
                            // for the final text.
                            len = _sql.length();
                            chars = new char[len];
                            _sql.getChars(0, len, chars, 0);
                        }
                    }
                    if (param != null) {
                        add(param);
                    }
                    // Done with it,reset the value
                    type = -1;
                }
            }
        }


        @Override
        protected Object clone() throws CloneNotSupportedException { //NOPMD, UseProperClassLoader

            // Deep copy: a new text buffer and cloned Params, with a cloned nested Statement for
            // each keyed part; the cloned nested statements are not put into STATEMENTS.
            final Object retValue = super.clone();
            final Statement st = (Statement) retValue;
            st._sql = new StringBuilder(_sql.length());
            st._sql.append(_sql);

            if (_params != null) {
                final int len = _params.length;
                st._params = new Param[len];
                for (int index = 0; index < len; index++) {
                    st._params[index] = (Param) _params[index].clone();
                }
            }
            return retValue;
        }
    }

    static class Param implements Cloneable { //NOPMD, ClassNamingConventions

        static final int TYPE_MANDATORY = 0;
        static final int TYPE_OPTIONAL = 1;
        static final int TYPE_STATIC = 2;

        int _offset;
        int _length;
        final String _key;
        final int _type;
        /**
         * Counts values still outstanding: 1 for mandatory and static markers, the nested marker
         * count for keyed parts; isValueAssigned is true only at 0.
         */
        int _isValueAssigned;
        Statement _rel;
        String _staticValue;


        Param(String key, final int offset, final String sql, final int num) {
            // The text after the comma is parsed as its own Statement; with markers, this Param
            // refers to it through the registry, otherwise the text is kept as a static value.
            final Statement cst = new Statement(sql, 0);
            final Object[] params = cst._params;
            if (params != null) {
                // Example: for num 5 and key f the key to register is 5_f, which add may suffix
                // further.
                key = num + Statement.SEPARATOR_FOR_OPTIONAL_STATEMENT_KEY + key;
                _key = StatementManager.add(key, cst);
                _isValueAssigned = params.length;
                // Read back with the key add returned, which is the key the nested Statement was
                // just stored under.
                _rel = STATEMENTS.get(_key);
                _type = TYPE_OPTIONAL;
            } else { // simple static parameter
                _key = key;
                _type = TYPE_STATIC;
                _staticValue = sql;
                _isValueAssigned = 1;
            }
            _offset = offset;
        }


        Param(final String key, final int offset) {
            _key = key;
            _offset = offset;
            _type = TYPE_MANDATORY;
            _isValueAssigned = 1;
        }


        boolean isValueAssigned() {
            return _isValueAssigned == 0;
        }


        @Override
        protected Object clone() throws CloneNotSupportedException { //NOPMD, UseProperClassLoader

            final Object retValue = super.clone();
            final Param param = (Param) retValue;
            // Only keyed parts hold a nested Statement, so only they need a deep copy of it.
            if (param._type == TYPE_OPTIONAL) {
                param._rel = (Statement) _rel.clone();
            }
            return retValue;
        }
    }
}
