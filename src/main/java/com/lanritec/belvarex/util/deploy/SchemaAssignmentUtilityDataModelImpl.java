/*
 * Answers schema-assignment questions by querying a rules schema over JDBC. It reads table-mapping
 * rows and index declarations from the base table, decodes the stream column of matching rows
 * through ClipboardBlobWrapperKt, and checks table names against the database's own metadata. Each
 * public query opens a fresh connection through getConnection and closes it in a finally block
 * through closeConnection. Before connecting, getConnection makes sure the configured driver is
 * registered: it loads the driver from the jar path list in its own URLClassLoader and wraps it in
 * ClassLoaderDriverProxy. The constructor fixes every setting, so calls on one instance share no
 * changing state beyond what DriverManager keeps between them.
 */
package com.lanritec.belvarex.util.deploy;

import com.google.common.base.Strings;
import com.lanritec.belvarex.data.internal.clipboard.directstream.DirectStreamEnvironmentAdapter;
import com.lanritec.belvarex.data.udf.directstreamreader.BasicEnvironmentAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

public class SchemaAssignmentUtilityDataModelImpl
		implements
		SchemaAssignmentUtilityDataModel {
	private static final String VERSION = "$Id:$";
	/**
	 * Jar locations joined by the platform path separator; getConnection treats a run of
	 * separators as one.
	 */
	private final String mJarPaths;
	private final String mURL;
	private final String mDriverClass;
	private final String mUsername;
	private final String mPassword;
	/**
	 * Derived once from the platform string and passed to
	 * ClipboardBlobWrapperKt.wrapBlobFromResultSet each time a pzPVStream column is decoded.
	 */
	private final DBType mDBPlatform;
	private final String mPropFilePath;
	/**
	 * Extra connection properties, parsed once at construction. getConnection copies them in after
	 * user and password, so a user or password key here overrides the separate fields.
	 */
	private final Properties mProperties;
	/**
	 * Schema used by the methods that take no schema argument (getExistingTablesFromDBMetadata,
	 * validateTableSet, getDataTablesMappedToShippedClasses); the other methods use the schema
	 * passed to them.
	 */
	private final String mSchema;
	static final DirectStreamEnvironmentAdapter oEnvAdapter;

	static {
		oEnvAdapter = new BasicEnvironmentAdapter();
	}

	/**
	 * pxObjClass value of mapping rows in the base table; each such row ties a class name in
	 * pyClassName to a table in pyTableName.
	 */
	private static final String CLASS_TO_TABLE_MAPPING = "Data-Admin-DB-Table";
	/**
	 * Matched as an exact pyClassname value in the fallback lookup, not as a prefix.
	 */
	private static final String BASE_RULE_CLASS = "Rule-";
	private static final String INDEX_DEFINITION_CLASS = "Rule-Declare-Index";
	private static final String RULE_OBJ_CLASS = "Rule-Obj-Class";

	/**
	 * Table holding rule and mapping instances; the constructor replaces this default only with a
	 * non-empty value.
	 */
	private String baseTable = "pr4_base";

	public SchemaAssignmentUtilityDataModelImpl(String jdbcDriverPath,
			String jdbcURL, String driverClass, String dbPlatform,
			String username, String password, String propFilePath,
			String SchemaName, String baseTable) {
		this.mJarPaths = jdbcDriverPath;
		this.mURL = jdbcURL;
		this.mDriverClass = driverClass;
		this.mDBPlatform = DBType.Companion
				.getDBTypeFromPropertyString(dbPlatform);
		this.mUsername = username;
		this.mPassword = password;
		this.mPropFilePath = propFilePath;
		// The file or text is read here, so a later change to the properties file is not seen by
		// this instance.
		this.mProperties = getProperties(propFilePath);
		this.mSchema = SchemaName;
		if (!Strings.isNullOrEmpty(baseTable))
			this.baseTable = baseTable;
	}

	/**
	 * Returns an empty object for null or empty input. Text that names an existing regular file is
	 * loaded in java.util.Properties format; any other text is handed to
	 * JDBCUtils.parsePropertiesString as inline property text.
	 */
	private static final Properties getProperties(String prop) {
		Properties p = new Properties();
		if (Strings.isNullOrEmpty(prop)) {
			return p;
		}

		File f = new File(prop);
		// A directory or a missing path is not a file, so it is parsed as inline text instead of
		// raising an error.
		if (f.isFile()) {
			try (FileInputStream in = new FileInputStream(prop)) {
				p.load(in);
			} catch (IOException e) {
			}
		} else {
			JDBCUtils jdbcUtils = new JDBCUtils();
			p.putAll(jdbcUtils.parsePropertiesString(prop));
		}

		return p;
	}

	/**
	 * Registers the driver if needed, then builds the connection properties: password and user are
	 * added only when non-empty, and the extra properties go on top. DriverManager then picks a
	 * registered driver that accepts mURL.
	 */
	protected Connection getConnection(String aClass, String aPath)
			throws Exception {
		String pathsep = System.getProperty("path.separator");
		// The separator is wrapped in a character class so it is taken literally; for example,
		// with ':' the value a.jar::b.jar splits into a.jar and b.jar.
		String[] paths = aPath.split("[" + pathsep + "]+");

		// Must run before DriverManager.getConnection, because the driver class exists only in the
		// jar class loader.
		loadDriver(this.mDriverClass, paths);

		Properties connectionProperties = new Properties();
		if ((this.mPassword != null) && (!"".equals(this.mPassword))) {
			connectionProperties.put("password", this.mPassword);
		}
		if ((this.mUsername != null) && (!"".equals(this.mUsername))) {
			connectionProperties.put("user", this.mUsername);
		}
		if (this.mProperties != null) {
			connectionProperties.putAll(this.mProperties);
		}

		return DriverManager.getConnection(this.mURL, connectionProperties);
	}

	/**
	 * Returns one DataAdminDBTable per mapping row in the base table of schema, built from the
	 * four columns in the listed order. The result is an empty set when no rows match; schema is
	 * placed into the SQL text itself, not bound.
	 */
	@Override
	// pyTableName, pyClassName, pzInsKey, pyDatabaseName
	public Set<DataAdminDBTable> getAllDADT(String schema) throws Exception {
		Set<DataAdminDBTable> tables = null;
		Connection c = null;
		try {
			c = getConnection(this.mDriverClass, this.mJarPaths);
			Statement s = c.createStatement();
			// The nested catch/finally pairs close the result set, then the statement. When the
			// body has already thrown, a failure in close is attached as suppressed, so the first
			// error still propagates, as with try-with-resources.
			Throwable statementException = null;
			try {
				String sql = "SELECT pyTableName, pyClassName, pzInsKey, pyDatabaseName from "
						+ schema
						+ "."
						+ this.baseTable
						+ " where pxobjclass = 'Data-Admin-DB-Table'";
				s.execute(sql);
				ResultSet rs = s.getResultSet();
				Throwable resultSetException = null;
				try {
					// The set is created only after execute succeeds, and any failure propagates,
					// so a normal return never gives null.
					tables = new HashSet<DataAdminDBTable>();
					while (rs.next()) {
						DataAdminDBTable table = new DataAdminDBTable(rs
								.getString(1), rs.getString(2), rs.getString(3),
								rs.getString(4));
						tables.add(table);
					}
				} catch (Throwable t) {
					resultSetException = t;
					throw t;
				} finally {
					if (rs != null) {
						if (resultSetException != null) {
							try {
								rs.close();
							} catch (Throwable closeException) {
								resultSetException.addSuppressed(closeException);
							}
						} else {
							rs.close();
						}
					}
				}

			} catch (Throwable t) {
				statementException = t;
				throw t;
			} finally {
				if (s != null) {
					if (statementException != null) {
						try {
							s.close();
						} catch (Throwable closeException) {
							statementException.addSuppressed(closeException);
						}
					} else {
						s.close();
					}
				}
			}
		} finally {
			// Runs even when the query failed; closeConnection ignores close errors, so the
			// query's own exception is the one seen.
			closeConnection(c);
		}

		return tables;
	}

	/**
	 * Filters on pyDatabaseName alone, with no pxObjClass test, so rows of any class whose
	 * pyDatabaseName equals DADN are returned. DADN is bound as a parameter, while schema and the
	 * base table name are placed into the SQL text.
	 */
	@Override
	// pyTableName, pyClassName, pzInsKey, pyDatabaseName
	public Set<DataAdminDBTable> getDADTForDADN(String DADN, String schema)
			throws Exception {
		Set<DataAdminDBTable> tables = null;
		Connection c = null;
		try {
			c = getConnection(this.mDriverClass, this.mJarPaths);
			String sql = "SELECT pyTableName, pyClassName, pzInsKey, pyDatabaseName from "
					+ schema
					+ "."
					+ this.baseTable
					+ " where pyDatabaseName = ?";
			PreparedStatement s = c.prepareStatement(sql);
			Throwable statementException = null;
			try {
				s.setString(1, DADN);
				s.execute();
				ResultSet rs = s.getResultSet();
				Throwable resultSetException = null;
				try {
					tables = new HashSet<DataAdminDBTable>();
					while (rs.next()) {
						DataAdminDBTable table = new DataAdminDBTable(rs
								.getString(1), rs.getString(2), rs.getString(3),
								rs.getString(4));
						tables.add(table);
					}
				} catch (Throwable t) {
					resultSetException = t;
					throw t;
				} finally {
					if (rs != null) {
						if (resultSetException != null) {
							try {
								rs.close();
							} catch (Throwable closeException) {
								resultSetException.addSuppressed(closeException);
							}
						} else {
							rs.close();
						}
					}
				}

			} catch (Throwable t) {
				statementException = t;
				throw t;
			} finally {
				if (s != null) {
					if (statementException != null) {
						try {
							s.close();
						} catch (Throwable closeException) {
							statementException.addSuppressed(closeException);
						}
					} else {
						s.close();
					}
				}
			}
		} finally {
			closeConnection(c);
		}

		return tables;
	}

	/*
	 * Collects the classes written by the Rule-Declare-Index rules that are
	 * defined on Rule- classes (their .pyClassToWrite values).
	 */
	@Override
	public Set<String> getIndexesOnRulesTables(String schema) throws Exception {
		// Ends up holding the table mapped to Rule-Declare-Index, or else the table mapped to
		// Rule-. All three queries share one statement, and each result set is closed before the
		// next execute.
		String tableName = null;
		Connection c = null;
		try {
			c = getConnection(this.mDriverClass, this.mJarPaths);
			Statement s = c.createStatement();
			Throwable statementException = null;
			try {
				// first lets figure out the base table we need to query to get
				// the declare index rule
				s.execute("select pyTableName from " + schema + "."
						+ this.baseTable + " where pyClassname = '"
						+ INDEX_DEFINITION_CLASS + "' and pxObjClass = '"
						+ CLASS_TO_TABLE_MAPPING + "'");
				ResultSet rs = s.getResultSet();
				Throwable resultSetException = null;
				try {
					// If several mapping rows match, only the first one the driver returns is
					// used.
					if (rs.next()) {
						tableName = rs.getString(1);
					}
				} catch (Throwable t) {
					resultSetException = t;
					throw t;
				} finally {
					if (rs != null) {
						if (resultSetException != null) {
							try {
								rs.close();
							} catch (Throwable closeException) {
								resultSetException.addSuppressed(closeException);
							}
						} else {
							rs.close();
						}
					}
				}

				if (tableName == null) {
					// no table mapped to the index class, fall back to the
					// table mapped to Rule-
					s.execute("select pyTableName from " + schema + "."
							+ this.baseTable + " where pyClassname = '"
							+ BASE_RULE_CLASS + "' and pxObjClass = '"
							+ CLASS_TO_TABLE_MAPPING + "'");
					ResultSet rs1 = s.getResultSet();
					Throwable resultSet1Exception = null;
					try {
						if (rs1.next()) {
							tableName = rs1.getString(1);
						}
					} catch (Throwable t) {
						resultSet1Exception = t;
						throw t;
					} finally {
						if (rs1 != null) {
							if (resultSet1Exception != null) {
								try {
									rs1.close();
								} catch (Throwable closeException) {
									resultSet1Exception
											.addSuppressed(closeException);
								}
							} else {
								rs1.close();
							}
						}
					}
				}

				Set<String> indexTables = new HashSet<String>();

				// Reads pzpvstream as column 3, from whichever table the lookups above produced.
				s.execute("select pyclassname,pzinskey,pzpvstream from "
						+ schema + "." + tableName
						+ " where pxObjClass = '" + INDEX_DEFINITION_CLASS
						+ "'");
				ResultSet rs1 = s.getResultSet();
				Throwable resultSet1Exception = null;
				try {
					while (rs1.next()) {
						String pyclassname = rs1.getString(1);
						// Rows whose class name or decoded wrapper is null are skipped.
						ClipboardBlobWrapper blobWrapper = ClipboardBlobWrapperKt
								.wrapBlobFromResultSet(rs1,
										3, mDBPlatform);
						if (pyclassname != null && blobWrapper != null) {
							// The prefix test ignores case, so Rule-Obj-Class qualifies and
							// Data-Admin-DB-Table does not. Each match adds its .pyClassToWrite
							// value, and repeated values collapse in the set.
							if (pyclassname.toLowerCase().startsWith("rule-")) {
								indexTables.add(blobWrapper
										.getString(".pyClassToWrite"));
							}
						}
					}
				} catch (Throwable t) {
					resultSet1Exception = t;
					throw t;
				} finally {
					if (rs1 != null) {
						if (resultSet1Exception != null) {
							try {
								rs1.close();
							} catch (Throwable closeException) {
								resultSet1Exception
										.addSuppressed(closeException);
							}
						} else {
							rs1.close();
						}
					}
				}

				// Returning from inside the try still runs the statement's finally block, then the
				// connection's.
				return indexTables;
			} catch (Throwable t) {
				statementException = t;
				throw t;
			} finally {
				if (s != null) {
					if (statementException != null) {
						try {
							s.close();
						} catch (Throwable closeException) {
							statementException.addSuppressed(closeException);
						}
					} else {
						s.close();
					}
				}
			}
		} finally {
			closeConnection(c);
		}
	}

	/**
	 * Lists objects of type TABLE in schema (views excluded) from JDBC metadata, upper-cased so
	 * that callers compare names in upper case.
	 */
	@Override
	public Set<String> getAllTablesFromDBMetadata(String schema)
			throws Exception {
		Connection c = null;
		Set<String> allTablesSet = null;
		try {
			c = getConnection(this.mDriverClass, this.mJarPaths);
			DatabaseMetaData metaData = c.getMetaData();
			String casedSchema = schema;
			// getTables matches the schema pattern against names as the database stores them, so
			// the name is folded the same way. For example, myschema becomes MYSCHEMA on a
			// database that stores upper case, while mixed-case storage leaves it as given.
			if (metaData.storesLowerCaseIdentifiers())
				casedSchema = schema.toLowerCase();
			else if (metaData.storesUpperCaseIdentifiers()) {
				casedSchema = schema.toUpperCase();
			}
			// The schema argument of getTables is a LIKE pattern, so _ or % in a schema name match
			// more widely than the literal name.
			ResultSet allTables = metaData.getTables(null, casedSchema, "%",
					new String[] { "TABLE" });
			Throwable resultSetException = null;
			try {
				allTablesSet = new HashSet<String>();

				while (allTables.next()) {
					allTablesSet.add(allTables.getString("TABLE_NAME")
							.toUpperCase());
				}
			} catch (Throwable t) {
				resultSetException = t;
				throw t;
			} finally {
				if (allTables != null) {
					if (resultSetException != null) {
						try {
							allTables.close();
						} catch (Throwable closeException) {
							resultSetException.addSuppressed(closeException);
						}
					} else {
						allTables.close();
					}
				}
			}
		} finally {
			closeConnection(c);
		}
		return allTablesSet;
	}

	/**
	 * Filters the caller's set in place against the tables of mSchema and returns nothing. Names
	 * in the set must already be upper case: for example, pr_data is removed even if that table
	 * exists, because the metadata names are upper-cased.
	 */
	@Override
	public void getExistingTablesFromDBMetadata(Set<String> set)
			throws Exception {
		Connection c = null;
		try {
			c = getConnection(this.mDriverClass, this.mJarPaths);
			DatabaseMetaData metaData = c.getMetaData();
			String casedSchema = this.mSchema;
			if (metaData.storesLowerCaseIdentifiers())
				casedSchema = this.mSchema.toLowerCase();
			else if (metaData.storesUpperCaseIdentifiers()) {
				casedSchema = this.mSchema.toUpperCase();
			}
			ResultSet allTables = metaData.getTables(null, casedSchema, "%",
					new String[] { "TABLE" });
			Throwable resultSetException = null;
			try {
				Set<String> allTablesSet = new HashSet<String>();
				while (allTables.next()) {
					allTablesSet.add(allTables.getString("TABLE_NAME")
							.toUpperCase());
				}

				// Removals are collected first and applied after the loop, since removing from a
				// set during its for-each loop fails with fail-fast iterators such as HashSet's.
				Set<String> removeSet = new HashSet<String>();
				for (String table : set) {
					if (!allTablesSet.contains(table))
						removeSet.add(table);
				}
				set.removeAll(removeSet);
			} catch (Throwable t) {
				resultSetException = t;
				throw t;
			} finally {
				if (allTables != null) {
					if (resultSetException != null) {
						try {
							allTables.close();
						} catch (Throwable closeException) {
							resultSetException.addSuppressed(closeException);
						}
					} else {
						allTables.close();
					}
				}
			}
		} finally {
			closeConnection(c);
		}
	}

	/**
	 * Runs one parameterised query per name against the base table of mSchema and compares with
	 * UPPER(pyTableName), so only upper-case names can match. Names with no mapping row are left
	 * out of the result.
	 */
	@Override
	// runs a validation of the table set received as an argument
	// i.e. it keeps the tables whose table mapping names a schema
	public Set<String> validateTableSet(Set<String> set) throws Exception {
		Set<String> results = new HashSet<String>();
		Connection c = null;
		try {
			c = getConnection(this.mDriverClass, this.mJarPaths);

			StringBuilder sql = new StringBuilder();
			sql.append("SELECT pzPVStream from ")
					.append(this.mSchema + "." + this.baseTable)
					.append(" where pxObjClass = ? and UPPER(pyTableName) = ?");
			for (String table : set) {
				// A new prepared statement is created and closed for each name, all on the one
				// connection.
				PreparedStatement pstmt = c.prepareStatement(sql.toString());
				Throwable statementException = null;
				try {
					pstmt.setString(1, CLASS_TO_TABLE_MAPPING);
					pstmt.setString(2, table);
					pstmt.execute();
					ResultSet rs = pstmt.getResultSet();
					Throwable resultSetException = null;
					try {
						while (rs.next()) {
							ClipboardBlobWrapper blobWrapper = ClipboardBlobWrapperKt
									.wrapBlobFromResultSet(rs,
											1, mDBPlatform);
							if (blobWrapper != null) {
								if (!Strings.isNullOrEmpty(blobWrapper
										.getString(".pySchemaName"))) {
									// A name matched by several rows is added once, since results
									// is a set.
									results.add(table);
								}
							}
						}
					} catch (Throwable t) {
						resultSetException = t;
						throw t;
					} finally {
						if (rs != null) {
							if (resultSetException != null) {
								try {
									rs.close();
								} catch (Throwable closeException) {
									resultSetException
											.addSuppressed(closeException);
								}
							} else {
								rs.close();
							}
						}
					}
				} catch (Throwable t) {
					statementException = t;
					throw t;
				} finally {
					if (pstmt != null) {
						if (statementException != null) {
							try {
								pstmt.close();
							} catch (Throwable closeException) {
								statementException
										.addSuppressed(closeException);
							}
						} else {
							pstmt.close();
						}
					}
				}

			}

		} finally {
			closeConnection(c);
		}
		return results;
	}

	/**
	 * Self-joins the base table of mSchema. The a rows are class rules whose pyRuleSet matches the
	 * LIKE prefix, and the b rows are table mappings for the same class name with the fixed
	 * pyDatabaseName. Returns b's table names upper-cased, minus those that are views in
	 * dataSchema.
	 */
	@Override
	public Set<String> getDataTablesMappedToShippedClasses(String dataSchema)
			throws Exception {
		Connection c = null;
		try {
			c = getConnection(this.mDriverClass, this.mJarPaths);
			Statement s = c.createStatement();
			Throwable statementException = null;
			try {
				Set<String> dataTables = new HashSet<String>();
				s.execute("select UPPER(b.pytablename) from  "
						+ this.mSchema
						+ "."
						+ this.baseTable
						+ " a, "
						+ this.mSchema
						+ "."
						+ this.baseTable
						+ " b where a.pyclassname=b.pyclassname and b.pyDatabaseName = 'PegaDATA' and b.pxObjClass='"
						+ CLASS_TO_TABLE_MAPPING
						+ "' and a.pxObjClass='"
						+ RULE_OBJ_CLASS
						+ "' and a.pyRuleSet like 'Pega%'");

				ResultSet rs = s.getResultSet();
				Throwable resultSetException = null;
				try {
					while (rs.next()) {
						String pytablename = rs.getString(1);
						dataTables.add(pytablename);
					}
				} catch (Throwable t) {
					resultSetException = t;
					throw t;
				} finally {
					if (rs != null) {
						if (resultSetException != null) {
							try {
								rs.close();
							} catch (Throwable closeException) {
								resultSetException.addSuppressed(closeException);
							}
						} else {
							rs.close();
						}
					}
				}

				// Views are read from dataSchema, not mSchema, on the still-open connection.
				// Removal matches because both sides are upper case.
				Set<String> allViewsSet = getAllViewsFromDBMetadata(dataSchema,
						c);
				dataTables.removeAll(allViewsSet);
				return dataTables;
			} catch (Throwable t) {
				statementException = t;
				throw t;
			} finally {
				if (s != null) {
					if (statementException != null) {
						try {
							s.close();
						} catch (Throwable closeException) {
							statementException.addSuppressed(closeException);
						}
					} else {
						s.close();
					}
				}
			}
		} finally {
			closeConnection(c);
		}
	}

	/**
	 * Folds the schema case as getAllTablesFromDBMetadata does, but asks for type VIEW and uses
	 * the caller's connection, leaving it open.
	 */
	private Set<String> getAllViewsFromDBMetadata(String schema, Connection c)
			throws Exception {
		Set<String> allViewsSet = null;
		DatabaseMetaData metaData = c.getMetaData();
		String casedSchema = schema;
		if (metaData.storesLowerCaseIdentifiers())
			casedSchema = schema.toLowerCase();
		else if (metaData.storesUpperCaseIdentifiers()) {
			casedSchema = schema.toUpperCase();
		}
		ResultSet allViews = metaData.getTables(null, casedSchema, "%",
				new String[] { "VIEW" });
		Throwable resultSetException = null;
		try {
			allViewsSet = new HashSet<String>();
			while (allViews.next()) {
				allViewsSet.add(allViews.getString("TABLE_NAME").toUpperCase());
			}
		} catch (Throwable t) {
			resultSetException = t;
			throw t;
		} finally {
			if (allViews != null) {
				if (resultSetException != null) {
					try {
						allViews.close();
					} catch (Throwable closeException) {
						resultSetException.addSuppressed(closeException);
					}
				} else {
					allViews.close();
				}
			}
		}
		return allViewsSet;
	}

	/**
	 * Accepts null and ignores SQLException, so a close failure never replaces the caller's result
	 * or exception.
	 */
	protected void closeConnection(Connection c) {
		if (c != null)
			try {
				c.close();
			} catch (SQLException e) {
			}
	}

	/**
	 * Returns early when a registered proxy already wraps a driver whose class name equals
	 * aDriverClass, so repeated connections reuse one driver and one class loader. Otherwise each
	 * path becomes a file URL, and a URLClassLoader whose parent is this class's loader loads and
	 * initialises the driver class. A new instance is then registered inside a proxy.
	 */
	private void loadDriver(String aDriverClass, String[] aJarPaths)
			throws Exception {
		// Only proxies are checked; a driver of the same class that was registered directly does
		// not prevent a second load.
		Enumeration e = DriverManager.getDrivers();
		while (e.hasMoreElements()) {
			Driver driver = (Driver) e.nextElement();
			if (driver instanceof ClassLoaderDriverProxy) {
				ClassLoaderDriverProxy proxyDriver = (ClassLoaderDriverProxy) driver;
				if (aDriverClass.equals(proxyDriver.getWrappedDriverClass())) {
					return;
				}
			}
		}

		URL[] urls = new URL[aJarPaths.length];
		for (int i = 0; i < aJarPaths.length; i++) {
			// Entries are trimmed, so spaces around separators are tolerated; relative paths
			// resolve against the working directory.
			urls[i] = new File(aJarPaths[i].trim()).toURI().toURL();
		}

		URLClassLoader cl = new URLClassLoader(urls, getClass()
				.getClassLoader());

		Driver d = (Driver) Class.forName(aDriverClass, true, cl).newInstance();
		DriverManager.registerDriver(new ClassLoaderDriverProxy(d));
	}

	/**
	 * DriverManager hands out only drivers whose class is visible to the caller's loader, and this
	 * proxy is defined by this class's loader. It forwards every Driver call to the jar-loaded
	 * instance except getParentLogger, which always throws SQLFeatureNotSupportedException.
	 */
	class ClassLoaderDriverProxy implements Driver {
		private Driver mDriver;

		ClassLoaderDriverProxy(Driver d) {
			this.mDriver = d;
		}

		public boolean acceptsURL(String u) throws SQLException {
			return this.mDriver.acceptsURL(u);
		}

		public Connection connect(String u, Properties p) throws SQLException {
			return this.mDriver.connect(u, p);
		}

		public int getMajorVersion() {
			return this.mDriver.getMajorVersion();
		}

		public int getMinorVersion() {
			return this.mDriver.getMinorVersion();
		}

		public DriverPropertyInfo[] getPropertyInfo(String u, Properties p)
				throws SQLException {
			return this.mDriver.getPropertyInfo(u, p);
		}

		public boolean jdbcCompliant() {
			return this.mDriver.jdbcCompliant();
		}

		/**
		 * loadDriver uses this to recognise an already registered driver by its class name.
		 */
		public String getWrappedDriverClass() {
			return this.mDriver.getClass().getCanonicalName();
		}

		@Override
		public Logger getParentLogger() throws SQLFeatureNotSupportedException {
			throw new SQLFeatureNotSupportedException();
		}
	}
}
