/*
 * Provides JDBC connections from data sources looked up once through JNDI, one for each DBPool
 * constant. The constructor fills the map; getConn reads from it and turns failures into
 * ConnectionException; free and remove both just close the connection; shutdown empties the map
 * and sets it to null.
 */
package teltelor.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.EnumMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Connection manager to get connection using Tomcat's JNDI
 *
 *
 */
class TomcatConnectionManager extends DBConnectionManager {

    /**
     * Has an entry, possibly null, for each pool whose lookup did not throw; getConn reports a
     * null entry and a missing one alike.
     */
    private Map<DBPool, DataSource> _dataSources = new EnumMap<>(DBPool.class);


    TomcatConnectionManager() {
        init();
    }


    @Override
    protected Connection getConn(final DBPool name) throws ConnectionException {

        if (name == null) {
            throw new ConnectionException("No DBPool specified in arguments");
        }
        try {
            final DataSource ds = _dataSources.get(name);
            // Thrown inside the try, so the catch blocks below wrap it in another
            // ConnectionException.
            if (ds == null) {
                throw new ConnectionException("No Resource found for DBPool: " + name.name());
            }
            return ds.getConnection();
        } catch (SQLException sqlE) {
            throw new ConnectionException("SQL error while getting connection", sqlE);
        } catch (Exception e) {
            // After shutdown the map is null, so the lookup fails and ends up here as a
            // ConnectionException.
            throw new ConnectionException("Some error while getting connection", e);
        }
    }


    private void init() {

        Context ctx = null;
        Context envCtx = null;

        try {
            ctx = new InitialContext();
            // If this lookup fails, the NamingException is logged and the map stays empty, so
            // every getConn call fails.
            envCtx = (Context) ctx.lookup("java:comp/env");

            // Look up our data source
            for (final DBPool pool : DBPool.values()) {
                // Example: a constant named READ is looked up as jdbc/mysql/READ.
                final String resource = "jdbc/mysql/" + pool.name();

                try {
                    final DataSource src = (DataSource) envCtx.lookup(resource);
                    if (src == null) {
                        log("TomcatConnectionManager:init:warning Resource not found: " + resource);
                    }
                    // A null result is still stored after the warning; getConn then treats it as a
                    // missing resource.
                    _dataSources.put(pool, src);
                    log("Loaded Data Source for: " + resource);
                } catch (Exception e) {
                    log("TomcatConnectionManager:init:warning Error finding resource: " + resource);
                }
            }
        } catch (NamingException nE) {
            log("TomcatConnectionManager:init:Error during finding/initializing context: " + nE.getMessage());
        } finally {
            // closeContext skips null, which covers a failure before either context is set.
            closeContext(envCtx);
            closeContext(ctx);
        }
    }


    private void closeContext(final Context ctx) {
        if (ctx == null) {
            return;
        }
        try {
            ctx.close();
        } catch (NamingException ex) {
            // Ignored
        }
    }


    /**
     * The timeout is dropped and the plain lookup is used.
     */
    @Override
    protected Connection getConn(final DBPool dataSource, final long timeOut) throws ConnectionException {
        // Timeout is ignored
        return getConn(dataSource);
    }


    @Override
    @SuppressWarnings("PMD.UselessOverridingMethod")
    protected void free(final DBPool dataSource, Connection conn) {
        if (conn == null) {
            return;
        }

        // Closing is the only release done here; close is tried again in the finally block with
        // errors ignored, so a failed first close is logged once and not rethrown.
        try {
            conn.close();
        } catch (SQLException ex) {
            log(ex, "Error while freeing up connection.");
        } finally {
            try { //NOPMD,EmptyTryBlock
                conn.close();
            } catch (SQLException e) {
                // Ignored
            }
            conn = null;
        }
    }


    @Override
    protected void shutdown() {
        log("Shutting down Tomcat connection manager");
        _dataSources.clear();
        _dataSources = null;
    }


    @Override
    protected String getLogFile() {
        return null;
    }


    @Override
    @SuppressWarnings("PMD.UselessOverridingMethod")
    protected void remove(final DBPool dataSource, final Connection conn) {
        // Removing is the same as freeing: the connection is closed.
        free(dataSource, conn);
    }
}
