package teltelor.sql;

import java.sql.SQLException;

/**
 * Unique constraint Exception {@link SQLException} in some DBs if unique
 * constraint exception is thrown this exception is raised. Use this only for
 * insert statements and not for update statements (which may trigger this), to
 * avoid any confusion
 *
 */
public class UniqueConstraintException extends SQLException {

    /**
     * SQLState class 23 is the standard integrity constraint violation class.
     */
    static final String DUPLICATE_KEY_CONSTRAINT_STATE = "23000";

    public UniqueConstraintException() {
        // Empty constructor
    }


    public UniqueConstraintException(final SQLException e) {
        // Keeps the message and SQLState of e. Its vendor error code and cause are not carried
        // over.
        super(e.getMessage(), e.getSQLState());
    }
}
