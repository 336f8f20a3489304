package teltelor.sql;

import teltelor.logging.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransientException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Wrapper around {@link Statement} which automatically applies retry
 * techniques as applicable for various errors.
 *
 */

@SuppressWarnings("PMD.AvoidUsingShortType")
public class SqlStatement { //NOPMD

    /**
     * Message of the SQLException thrown by verifyState when no SQL is bound.
     */
    private static final String ERR_NULL_SQL = "Attempted to execute null SQL.";
    private static final String ERR_NULL_POOL = "Database pool is mandatory.";

    private static final String ERROR_SQL_TRANSIENT = "Retrying operation on SQLTransientException";
    private static final String ERROR_SQL_RECOVERABLE = "Refreshing connection and Retrying operation on SQLRecoverableException";
    private static final String ERROR_SQL_NOT_TRANSIENT_CONNECTION = "Removing connection and Retrying operation with new connection on SQLNonTransientConnectionException";

    /**
     * Initial value of updatedRows; executeUpdate always overwrites it before it is read.
     */
    private static final int NEGATIVE_TWO = -2; //NOPMD,MagicNumber
    /**
     * One limit used twice: up to 8 setReadOnly attempts per connection, and the retry ceiling
     * checked in handleException and SelectQuery.execute.
     */
    private static final int RECONNECT_TRIES = 8; //NOPMD,MagicNumber
    private static final int AUTO_GENERATED_COLUMN_INDEX = 1; //NOPMD,MagicNumber

    /**
     * Static, so one timeout in seconds is shared by every instance that reads without an explicit
     * timeout.
     */
    private static int __queryTimeOut;

    /**
     * Retries used for the current SQL. Only setSQL and the SQL-taking execute methods reset it.
     * SelectQuery, including its pool thread, shares it.
     */
    private int _retries;

    private final DBPool _pool;

    private String _sql;


    /**
     * Constructs a SqlStatement object without bound query
     *
     * @param pool
     *            The database pool to use for this statement
     * @throws SQLException
     */
    public SqlStatement(final DBPool pool) throws SQLException {
        this(pool, null);
    }

    /**
     * Constructs a SqlStatement object with given query
     *
     * @param pool
     *            The database pool to use for this statement
     * @param sql
     *            SQL statement
     * @throws SQLException
     */
    public SqlStatement(final DBPool pool, final String sql) throws SQLException {

        // The pool is required up front. The SQL may stay null until it is set, and verifyState
        // rejects it at execution time.
        if (pool == null) {
            throw new SQLException(ERR_NULL_POOL);
        }
        _pool = pool;
        _sql = sql;
    }


    /**
     * Queries time out used below. See {@link #setQueryTimeOut(int)}
     *
     * @return query query time out for execution
     */
    static int getQueryTimeOut() {
        return __queryTimeOut;
    }


    /**
     * Sets query time out for all statements. Timeout is used while running
     * select queries. A value of 0 or less means operation will never
     * time-out.
     *
     * @param time
     *            query time out in seconds
     */
    static void setQueryTimeOut(final int time) {
        __queryTimeOut = time;
    }


    /**
     * Get connection wrapper for queries.
     *
     * @return {@link ConnectionWrapper} object
     */
    private ConnectionWrapper getConnectionWrapper() {
        return ConnectionFactory.getConnection();
    }


    /**
     * Target read-only mode for a connection. Null from readOnlyState means the current mode is
     * kept.
     */
    private static enum ReadOnlyState {
                                          set, unset
    };


    /**
     * Master wanted: a read-only connection becomes writable, otherwise no change. Slave wanted:
     * only-master read-only becomes writable, and non-only-master writable becomes read-only.
     * Every other case returns null.
     */
    private ReadOnlyState readOnlyState(final boolean getFromMaster, final boolean readOnly, final boolean useOnlyMaster) {

        if (getFromMaster) {
            return readOnly ? ReadOnlyState.unset : null;
        } else if (useOnlyMaster == readOnly) {
            return readOnly ? ReadOnlyState.unset : ReadOnlyState.set;
        }

        return null;
    }


    private Connection getConnection(final ConnectionWrapper wrapper, //NOPMD,CyclomaticComplexity
            final boolean getFromMaster) throws SQLException {

        Connection conn = wrapper.getConnection(_pool);

        final boolean usingOnlyMaster = ConnectionFactory.usingOnlyMaster(wrapper);
        boolean readOnly = conn.isReadOnly();

        final ReadOnlyState state = readOnlyState(getFromMaster, readOnly, usingOnlyMaster);

        // Only a needed mode change costs a setReadOnly call.
        if (state != null) {

            readOnly = state == ReadOnlyState.set;
            int tries = 0;
            SQLException exception = null;
            // Only SQLTransientException is retried; any other SQLException from setReadOnly goes
            // to the caller. If all 8 attempts fail, the final loop check leaves tries at 9, so
            // tries > 8 means no attempt succeeded.
            while (tries++ < RECONNECT_TRIES) {
                try {
                    conn.setReadOnly(readOnly);
                    break;
                } catch (SQLTransientException e) {
                    Logger.logWarning("Failed to set the readOnly mode to " + readOnly);
                    System.out.println("Error code: " + e.getErrorCode());
                    System.out.println("Error message: " + e.getMessage());
                    System.out.println("Trying again: " + tries);
                    exception = e;
                }
            }

            // All tries failed
            if (tries > RECONNECT_TRIES) {
                Logger.logWarning("Failed during tries: " + RECONNECT_TRIES + ".. Refreshing Now..");
                System.out.println("Statck Trace::");
                exception.printStackTrace();
                // The refreshed connection gets the mode the failed attempts were trying to set.
                conn = refreshConnection(readOnly);
            }
        }

        return conn;
    }


    /**
     * Replaces the pooled connection and gives it the requested read-only mode, calling
     * setReadOnly only when it differs.
     */
    private Connection refreshConnection(final boolean readOnly) throws SQLException {
        final Connection conn = ConnectionFactory.refresh(_pool);
        if (conn.isReadOnly() != readOnly) {
            conn.setReadOnly(readOnly);
        }

        return conn;
    }


    /**
     * Get a connection from the master database. Use only for edit purpose, use
     * {@code getFromSlaves()} for select queries.
     *
     * @return {@link Connection}
     * @throws SQLException
     */
    private Connection getFromMaster() throws SQLException {
        return getConnection(getConnectionWrapper(), true);
    }


    /**
     * Get a connection from one of the slave databases. Use for select queries,
     * use {@code getFromMaster()} for edit queries.
     *
     * @return {@link Connection}
     * @throws SQLException
     */
    private Connection getFromSlaves() throws SQLException {
        return getConnection(getConnectionWrapper(), false);
    }


    /**
     * Return {@link PreparedStatement} with connection from the master
     * database. Use this only for edit queries
     *
     * @return {@link PreparedStatement}
     * @throws SQLException
     */
    public PreparedStatement getPreparedStatement() throws SQLException {
        // Always uses the master. handleException either throws or returns, and a return means
        // retry, bounded by the shared _retries counter.
        try {
            final Connection conn = getFromMaster();
            return conn.prepareStatement(_sql);
        } catch (SQLException e) {
            handleException(e);
            return getPreparedStatement();
        }
    }


    /**
     * Get the SQL bound with the statement
     *
     * @return SQL query
     */
    public String getSQL() {
        return _sql;
    }


    /**
     * Set the SQL for this statement. {@code SqlStatement} is NOT thread safe
     * if you change the SQL for this statement and then use it.
     *
     * @param sql
     */
    public void setSQL(final String sql) {
        _sql = sql;
        _retries = 0;
    }


    /**
     * Does nothing.
     *
     * @param flag
     *            ignored
     */
    public void setLogging(final boolean flag) {
        // Nothing to do
    }


    /**
     * Does nothing.
     */
    public void logNextOnly() {
        // Nothing to do
    }


    /**
     * Set the SQL and executes it as an edit query.
     *
     * @param sql
     *            SQL to set and execute
     * @return int key in case of statements to insert and update value in case
     *         of statements to update
     * @throws SQLException
     */
    public final int executeWrite(final String sql) throws SQLException {
        // Resetting the counter gives the new SQL a full retry budget.
        _sql = sql;
        _retries = 0;
        return executeWrite();
    }


    /**
     * Executes the pre-set SQL (bound with the object) as an edit query.
     *
     * @return int key in case of statements to insert and update value in case
     *         of statements to update
     * @throws SQLException
     */
    public final int executeWrite() throws SQLException {
        // Does not reset _retries, so failures from earlier calls on this instance count toward
        // the limit.
        Statement stmt = null;

        Logger.logDebug("SQL: " + _sql);

        try {
            // Execute query and work on the result
            verifyState();
            final Connection conn = getFromMaster();

            stmt = conn.createStatement();

            // Do logging for this statement
            logStatement();

            int updatedRows = NEGATIVE_TWO;

            // Returns the first generated key if there is one, otherwise the
            // number of affected rows
            updatedRows = stmt.executeUpdate(_sql, AUTO_GENERATED_COLUMN_INDEX);
            int key = updatedRows;

            try {
                // If reading generated keys fails or yields no row, the affected-row count is
                // returned instead.
                final ResultSet rs = stmt.getGeneratedKeys();
                if (rs.next()) {
                    key = rs.getInt(AUTO_GENERATED_COLUMN_INDEX);
                }
            } catch (SQLException e) {
                // Cannot do anything
            }

            return key;
        } catch (SQLException e) {
            // The retry runs inside the catch, so this attempt's finally block runs only after the
            // retry has returned.
            handleException(e);
            return executeWrite();
        } finally {
            // close it.
            getConnectionWrapper().free(_pool);
            SqlHelper.closeStatement(stmt);
        }
    }


    /**
     * Set the SQL and executes it as an select query. Parse the results using
     * the provided {@link ResultSetParser} and return the parsed result
     *
     * @param sql
     *            SQL to set and execute
     * @param parser
     *            {@link ResultSetParser} to parse {@link ResultSet}
     * @return parsed result
     * @throws SQLException
     */
    public final Object executeRead(final String sql, final ResultSetParser parser) throws SQLException {
        _sql = sql;
        _retries = 0;
        return executeRead(parser);
    }


    /**
     * Executes the pre-set SQL (bound with the object) as an select query. Parse
     * the results using the provided {@link ResultSetParser} and return the
     * parsed result
     *
     * @param parser
     *            {@link ResultSetParser} to parse {@link ResultSet}
     * @throws SQLException
     */
    public final Object executeRead(final ResultSetParser parser) throws SQLException {

        // Use default query time out
        return executeRead(parser, __queryTimeOut);
    }


    /**
     * Executes the pre-set SQL (bound with the object) as an select query. Parse
     * the results using the provided {@link ResultSetParser} and return the
     * parsed result
     *
     * @param parser
     *             {@link ResultSetParser} to parse {@link ResultSet}
     * @param timeOut
     *            query timeout
     * @return parsed output
     * @throws SQLException
     */
    public final Object executeRead(final ResultSetParser parser, final int timeOut) throws SQLException {

        // execute returns null once the executor has shut down, so the parser must accept a null
        // ResultSet.
        final SelectQuery selectQuery = new SelectQuery(timeOut);
        ResultSet rs = null;
        try {
            rs = selectQuery.execute();
            return parser.parseResultSet(rs);
        } finally {
            selectQuery.close(rs);
        }
    }


    /**
     * Executes the pre-set SQL (bound with the object) as an select query. Parse
     * the results using the provided {@link DBQuery} and return the
     * parsed result
     *
     * @param query
     *            {@link DBQuery} to parse {@link ResultSet}
     * @param timeOut
     *            query timeout
     * @return parsed output
     * @throws SQLException
     */
    public final <E> E readObject(final DBQuery<E> query, final int timeOut) throws SQLException {

        final SelectQuery selectQuery = new SelectQuery(timeOut);
        ResultSet rs = null;
        try {
            rs = selectQuery.execute();
            return query.get(rs);
        } finally {
            selectQuery.close(rs);
        }
    }


    /**
     * Executes the pre-set SQL (bound with the object) as an select query. Parse
     * the results using the provided {@link DBQuery} and return the
     * parsed result
     *
     * @param query
     *            {@link DBQuery} to parse {@link ResultSet}
     * @param timeOut
     *            query timeout
     * @return parsed output
     * @throws SQLException
     */
    public final <E> List<E> readList(final DBQuery<E> query, final int timeOut) throws SQLException {

        final SelectQuery selectQuery = new SelectQuery(timeOut);
        ResultSet rs = null;
        try {
            rs = selectQuery.execute();
            return query.getList(rs);
        } finally {
            selectQuery.close(rs);
        }
    }


    /**
     * Convenience for {@link ResultSet#getString(String)}.
     *
     * @param rs
     *            ResultSet to get value from
     * @param col
     *            column to get value for
     * @return String value of column
     * @throws ResultSetParsingException
     * @see ResultSet#getString(String)
     */
    public static String getString(final ResultSet rs, final String col) throws ResultSetParsingException {
        return SqlHelper.getString(rs, col);
    }


    /**
     * Convenience for {@link ResultSet#getInt(String)}.
     *
     * @param rs
     *            ResultSet to get value from
     * @param col
     *            column to get value for
     * @return int value of column
     * @throws ResultSetParsingException
     * @see ResultSet#getInt(String)
     */
    public static int getInt(final ResultSet rs, final String col) throws ResultSetParsingException {
        return SqlHelper.getInt(rs, col);
    }


    /**
     * Convenience for {@link ResultSet#getDouble(String)}.
     *
     * @param rs
     *            ResultSet to get value from
     * @param col
     *            column to get value for
     * @return double value of column
     * @throws ResultSetParsingException
     * @see ResultSet#getDouble(String)
     */
    public static double getDouble(final ResultSet rs, final String col) throws ResultSetParsingException {
        return SqlHelper.getDouble(rs, col);
    }


    /**
     * Hook run before a connection is taken, so a missing SQL never consumes one.
     */
    protected void verifyState() throws SQLException {
        if (_sql == null) {
            throw new SQLException(ERR_NULL_SQL);
        }
    }


    /**
     * Called after the statement is created and before it runs.
     */
    protected void logStatement() {
        // sub classes to implement
    }


    /**
     * Returning means the caller should retry, and throwing ends the operation.
     */
    private void handleException(final SQLException e) throws SQLException {

        Logger.logError("SQL Error Code= " + e.getErrorCode());
        Logger.logError("SQL State= " + e.getSQLState());

        // Post-increment: the check sees 0 on the first failure and throws when it sees 9. That
        // allows 9 retries, 10 attempts in all, per counter reset.
        if (_retries++ > RECONNECT_TRIES) {
            SqlHelper.logException(e, _sql, "Failed even after trying " + _retries + " times");
            throw e;
        }

        // A transient error is retried on the same connection; a recoverable one on a fresh
        // connection from the pool. A time-out is not retried: it is how the driver reports a
        // statement cancelled after its time-out, and that statement must not run again.
        if (e instanceof SQLTransientException && !(e instanceof SQLTimeoutException)) {
            SqlHelper.logException(e, _sql, ERROR_SQL_TRANSIENT);
            return;
        }
        if (e instanceof SQLRecoverableException) {
            SqlHelper.logException(e, _sql, ERROR_SQL_RECOVERABLE);
            ConnectionFactory.refresh(_pool);
            return;
        }

        // Since the connection exceptions are handled by their
        // respective (sub) type, so doing this at the last
        if (e instanceof SQLNonTransientConnectionException) {
            SqlHelper.logException(e, _sql, ERROR_SQL_NOT_TRANSIENT_CONNECTION);
                                                         // Remove the connection
            ConnectionFactory.remove(_pool);
            return;
        }

        SqlHelper.logException(e, _sql, null);
        // An integrity violation is not retried. It surfaces as UniqueConstraintException so
        // callers can tell duplicates from other failures.
        if (e instanceof SQLIntegrityConstraintViolationException) {
            throw new UniqueConstraintException(e);
        } else {
            throw e;
        }
    }


    static void shutDownExecutor() {
        if (QUERY_EXECUTOR != null) {
            QUERY_EXECUTOR.shutdown();
        }
    }

    /**
     * Runs every select off the caller's thread so Future.get can enforce the timeout.
     */
    private static final ExecutorService QUERY_EXECUTOR = Executors.newCachedThreadPool();

    static {
        if (QUERY_EXECUTOR instanceof ThreadPoolExecutor) {
            final ThreadPoolExecutor executor = (ThreadPoolExecutor) QUERY_EXECUTOR;
            // Idle worker threads are kept for 5 minutes instead of the cached pool's default, so
            // bursts of reads reuse threads.
            executor.setKeepAliveTime(5, TimeUnit.MINUTES);
        }
    }

    /**
     * Wrapper to execute the select queries in a separate thread.
     *
     *
     */
    private class SelectQuery implements Callable<ResultSet> {

        private final int _timeOut;
        private Statement _stmt;
        private Connection _conn;
        // The wrapper of the thread that makes the query, which holds _conn.
        private final ConnectionWrapper _wrapper = getConnectionWrapper();


        /**
         * One instance per read: its statement and connection belong to that single query and are
         * closed through close.
         */
        public SelectQuery(final int timeOut) {
            _timeOut = timeOut;
        }


        public final ResultSet execute() throws SQLException {
            // The same ceiling as handleException, checked before any connection is taken, so
            // recursive retries stop here.
            if (_retries > RECONNECT_TRIES) {
                SqlHelper.logException(null, _sql, "Max retry limit reached.");
                throw new SQLException("Max retry limit reached.");
            }
            verifyState();
            Logger.logDebug("SQL: " + _sql);

            try {
                // The connection is set before submit because call reads it on the pool thread.
                _conn = getFromSlaves();
                final Future<ResultSet> futureRS = QUERY_EXECUTOR.submit(this);

                // Check for time out
                return _timeOut > 0 //NOPMD,CollapsibleIfStatements
                        ? futureRS.get(_timeOut, TimeUnit.SECONDS)
                        : futureRS.get();
            } catch (Exception e) {

                // Checked first. During shutdown any failure yields null instead of an exception.
                if (QUERY_EXECUTOR.isShutdown()) {
                    Logger.logInfo("Shutting down, won't process the query.");
                    return null;
                }

                // A SQLException cause has already been through handleException inside call, so it
                // is rethrown without another retry here. Any other cause falls through to the
                // generic exception below.
                if (e instanceof ExecutionException) {
                    final Throwable cause = e.getCause();
                    if (cause instanceof SQLException) {
                        throw (SQLException) cause;
                    }
                } else if (e instanceof SQLException) {
                    // Failures before submit, such as getting a slave connection, are retried by
                    // running execute again.
                    handleException((SQLException) e);
                    return execute();
                } else if (e instanceof TimeoutException) {
                    SqlHelper.logException(null, _sql, "Query Timed out, cancelling it.");
                    // Cancelling the statement stops the query still running on the pool thread
                    // after the caller gives up waiting.
                    cancel();
                    throw new SQLException("Query timed out");
                } else if (e instanceof InterruptedException) {
                    SqlHelper.logException(null, _sql, "Thread intrrupted.");
                    cancel();
                    throw new SQLException("Thread Interrupted while waiting for query to finish", e);
                } else if (e instanceof CancellationException) {
                    SqlHelper.logException(null, _sql, "Operation cancelled, cancelling the statement too");
                    cancel();
                    throw new SQLException("Query execution operation cancelled", e);
                } else if (e instanceof RejectedExecutionException) {
                    Logger.logWarning("SelectQuery execution rejected by EXECUTOR. "
                            + "Perhaps the load on executor has reached its threshold."
                            + " Retrying query");
                    try {
                        Thread.sleep(200); //NOPMD,MagicNumber
                    } catch (InterruptedException ex) {
                        throw new SQLException("Thread Interrupted while waiting for query to execute", e);
                    }
                    _retries++;
                    return execute();
                }
                throw new SQLException("Unknown exception executing query", e);
            }
        }


        @Override
        public ResultSet call() throws SQLException {
            // Runs on a pool thread. Retries use the outer instance's _retries counter; the failed
            // statement is closed first. handleException works on this thread's own wrapper, so a
            // closed connection is removed from the caller's wrapper here and replaced.
            try {
                _stmt = _conn.createStatement();
                return _stmt.executeQuery(_sql);
            } catch (SQLException e) {
                handleException(e);
                SqlHelper.closeStatement(_stmt);
                if (_conn.isClosed()) {
                    _wrapper.remove(_pool);
                    _conn = getConnection(_wrapper, false);
                }
                return call();
            }
        }


        /**
         * After a timeout the statement may not exist yet if the pool thread never reached
         * createStatement.
         */
        private void cancel() {
            if (_stmt == null) {
                return;
            }

            try {
                // A statement that is already closed is not cancelled.
                if (!_stmt.isClosed()) {
                    _stmt.cancel();
                }
            } catch (SQLException sqlE) {
                SqlHelper.logException(sqlE, _sql, "Error cancelling the statement");
            }
        }


        /**
         * Closes the result set before its statement. The connection obtained for the read is not
         * closed here.
         */
        private void close(final ResultSet rs) {
            SqlHelper.closeResultSet(rs);
            SqlHelper.closeStatement(_stmt);
        }
    }
}
