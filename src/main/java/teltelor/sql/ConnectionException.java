package teltelor.sql;

import java.sql.SQLException;

/**
 * Raised when a connection can not be had, freed or handed on by the connection classes.
 */
public class ConnectionException extends SQLException {

    public ConnectionException(final String message) {
        super(message);
    }

    public ConnectionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
