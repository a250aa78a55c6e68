/*
 * Finds a constraint name that is not yet used in a schema by asking the database's
 * all_constraints view about successive candidates. The public method starts at attempt 0, and the
 * private one recurses, passing the attempt number to SQLGenerator.getIdentifier to form each
 * candidate. Each lookup opens and closes its own statement.
 */
package com.lanritec.belvarex.data.internal.database.uploadutility;

import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.internal.access.SQLGenerator;
import com.lanritec.belvarex.data.internal.store.DatabaseConnectionImpl;
import com.lanritec.belvarex.data.internal.store.DatabasePreparedStatementImpl;
import com.lanritec.belvarex.data.internal.store.rdbms.DatabaseResultSet;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.sql.SQLException;

public class ConstraintHelper {
	private static final String ORACLE_CONSTRAINT_EXISTS = "select count(*) as constraintcount from all_constraints where CONSTRAINT_NAME =? and owner = ?";
	private static final int MAX_ATTEMPTS = 10;


	public String generateConstraintName(DatabaseConnectionImpl aDbConn,String aSchema, String constraintName) throws DatabaseException {
			return generateConstraintName(aDbConn, aSchema, constraintName, 0);
	}

	private String generateConstraintName(DatabaseConnectionImpl aDbConn,String aSchema, String constraintName, int attempts) throws DatabaseException {
		// Attempts 0 through 10 are tried, up to 11 queries; a call with attempt 11 fails instead
		// of querying.
		if (attempts > MAX_ATTEMPTS) {
			throw new DatabaseException("Unbale to generate uniquename for constraint " + constraintName);
		}
		String identifier = SQLGenerator.getIdentifier(constraintName, attempts);
		String s;
		if (isConstraintExists(aDbConn, aSchema, identifier)) {
			attempts++;
			s = generateConstraintName(aDbConn, aSchema, constraintName, attempts);
		}else {
			s = identifier;
		}

		return s;
	}

	private boolean isConstraintExists(DatabaseConnectionImpl aDbConn,String aSchema, String constraintName) throws DatabaseException {
		DatabasePreparedStatement pstatement = null;
		DatabaseResultSet rs = null;
		try {
			pstatement = aDbConn.prepareStatement(ORACLE_CONSTRAINT_EXISTS, null, DatabasePreparedStatementImpl.sSQLSelect, null);
			pstatement.setString(1, constraintName);
			// The schema is upper-cased before matching the owner, while the candidate name is
			// used exactly as generated.
			pstatement.setString(2, aSchema.toUpperCase());
			rs = (DatabaseResultSet) pstatement.executeQuery();
			if (rs.next()) {
				// A count above zero means the name is taken, which makes the caller try the next
				// attempt.
				return rs.getInt(1) > 0;
			}
			return false;
		}catch (SQLException e) {
			throw new DatabaseException(e,"Unable to verify whether constraint exists in Database");
		} finally {
			// Close failures are ignored so they cannot replace the query's result or its
			// exception.
			close(rs);
			if (pstatement != null) {
				try {
					pstatement.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	private void close(AutoCloseable resource) {
		try {
			if (resource != null) {
				resource.close();
			}
		} catch (Exception e) {
		}
	}
}
