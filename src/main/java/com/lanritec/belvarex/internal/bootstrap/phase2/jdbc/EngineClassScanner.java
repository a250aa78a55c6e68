package com.lanritec.belvarex.internal.bootstrap.phase2.jdbc;

import com.lanritec.belvarex.boot.internal.extbridge.AppServerBaseLogger;
import com.lanritec.belvarex.internal.bootstrap.phase2.PRBootstrapImpl;

import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 *
 * Based on the rules of using pr_engineclasses, prepare a result set
 * that should be used as the truth of what is intended in the system.
 * The clients of this class may pass any of the arguments or leave them unspecified
 * and execute the query. They can inspect the ResultSet object and do the business logic as required
 *
 * The ResultSet, PreparedStatement and Connection are all released by {@link #close()}.
 *
 */
public class EngineClassScanner implements AutoCloseable
{
  private static final String VERSION = "$Id: EngineClassScanner.java 148554 2015-08-12 16:03:40Z developer3 $";

  private static final AppServerBaseLogger log = new AppServerBaseLogger(EngineClassScanner.class);

  /**
   * Default columns, in this order. The two extra columns are added after them only when
   * setincludeAllColumns was called before executeQuery.
   */
  private static final List<String> SELECT_COLUMNS = Arrays.asList(
	        "pzjar",
	        "pzpackage",
	        "pzclass",
	        "pzlastmodified",
	        "pzsha1",
	        "pzmoduleversion",
	        "pzcodeset",
	        "pzcodesetversion",
	        "pzpatchdate"
  );

  /**
   * This is only the starting size of the parameter list: codeset, version, jar, package and
   * class.
   */
  private static final int PARAMETER_COUNT = 5;

  private final Optional<String>  mJar;
  private final Optional<String>  mPackage;
  private final Optional<String>  mClass;
  private final String  mCodeset;
  private final String  mCodesetVersion;

// columns excluded by default

  private static final List<String> EXTRA_COLUMNS = Arrays.asList(
	        "pzstate",
	        "pzbinarycontent"
  );
  private boolean               includeAllColumns = false;

  private URL mJarURL = null;
  private String mSQL = null;
  private Connection conn = null;
  private ResultSet mResults = null;
  private PreparedStatement mPreparedStatement = null;

/**
 * Constructor
 *
 * @param jarName name of the jar
 * @param packageName name of the package
 * @param className name of the class
 * @param codeset category of class being loaded
 * @param codesetVersion version of the codeset being loaded
 */

  public EngineClassScanner(String jarName, String packageName, String className, String codeset, String codesetVersion)
  {
    this(Optional.ofNullable(jarName), Optional.ofNullable(packageName), Optional.ofNullable(className),
         Optional.ofNullable(codeset), Optional.ofNullable(codesetVersion));
  }

  public EngineClassScanner(Optional<String>  jarName, Optional<String>  packageName, Optional<String>  className, Optional<String>  codeset, Optional<String>  codesetVersion)
  {
    this.mJar     = jarName;
    // An empty package is stored as a single space, so "" is turned into " " to match the column
    // value.
    this.mPackage = packageName.map(p -> "".equals(p) ? " " : p);
    this.mClass   = className;
    // The codeset is lower-cased before comparing; a missing codeset or version falls back to the
    // defaults shown.
    this.mCodeset = codeset.map(String::toLowerCase).orElse("pega-enginecode");
    this.mCodesetVersion = codesetVersion.orElse("06-01-01");
  }

  public void setincludeAllColumns()
  {
    includeAllColumns = true;
  }

  /**
   * Executes the query reflected by this instance
   * with the parameters as specified during its construction
   *
   * @return query results
   */
  public ResultSet executeQuery()
  {
    // The table and connection are taken from the engine-class URL, not from a reader passed in.
    mJarURL = PRBootstrapImpl.getEngineClassURL();

    try {
      // The cast assumes this URL's handler returns a PegaJdbcURLConnection; any other type throws
      // ClassCastException, which is not caught.
      PegaJdbcURLConnection urlConn = (PegaJdbcURLConnection) mJarURL.openConnection();
      if (urlConn != null)
      {
        conn = urlConn.getConnection();
        List<String> columns = new ArrayList<>(SELECT_COLUMNS);
        if (includeAllColumns)
        {
          EXTRA_COLUMNS.forEach(col -> columns.add(col));
        }

        StringBuilder buf = new StringBuilder(256);
        buf.append("SELECT ");

        buf.append(columns.stream().collect(Collectors.joining(", ")));

        String tableName = urlConn.getReaderTableName();
        String schemaName = urlConn.getReaderSchemaName();
        String qualifiedTableName = tableName;
        if ((schemaName != null) && (schemaName.equals("") == false) )
        {
          // A table name that already starts with the schema and a dot is used as it is, so the
          // schema is not prefixed twice.
          if (tableName.startsWith(schemaName + ".") == true)
          {
            qualifiedTableName = tableName;
          } else
          {
            qualifiedTableName = schemaName + "." + tableName;
          }
        }

        // Fall back to the default table name
        if (qualifiedTableName == null || qualifiedTableName.equals(""))
        {
          qualifiedTableName = "pr_engineclasses";
        }

        buf
            .append(" FROM ")
            .append(qualifiedTableName)
            .append(" WHERE")
        ;

        List<String> queryParams = new ArrayList<>(PARAMETER_COUNT);

        // The codeset is always present and marked first, so it never gets a leading "and" and
        // WHERE is never empty.
        appendWhere(buf, "pzcodeset", Optional.of(mCodeset), queryParams, true);
        appendWhere(buf, "pzcodesetversion", Optional.of(mCodesetVersion), queryParams);
        appendWhere(buf, "pzjar", mJar, queryParams);
        appendWhere(buf, "pzpackage", mPackage, queryParams);
        appendWhere(buf, "pzclass", mClass, queryParams);

        // Data arrives as follows:
        // jar, package, class, patchdate desc.
        // When only the highest patch date matters, this sort order lets the caller
        // stop as soon as the jar/package/class changes

        buf.append(" order by pzjar, pzpackage, pzclass, pzpatchdate desc");

        mSQL = buf.toString();

        // Values are bound as parameters in the order they were appended, which matches the "?"
        // placeholders.
        mPreparedStatement = conn.prepareStatement(mSQL);
        int idx = 1;
        for(String param: queryParams)
        {
          mPreparedStatement.setString(idx++, param);
        }

        mResults = mPreparedStatement.executeQuery();
      }
    }
    catch (SQLException sqlEx)
    {
      log.error("Failed while issuing query: " + mSQL, sqlEx);
    }
    catch (IOException ioEx)
    {
      log.error("Failed to open connection: " + mJarURL, ioEx);
    }

    // Returns null when the query or the connection failed; errors are logged, not thrown.
    return mResults;
  }

  /**
   * Appends a WHERE clause to the given string buffer
   * which contains the argument name and its value
   *
   * @param buf StringBuilder instance
   * @param name column name
   * @param value value to compare with
   */
  public void appendWhere(StringBuilder buf, String name, Optional<String> value, List<String> queryParams)
  {
    appendWhere(buf, name, value, queryParams, false);
  }

  /**
   * An absent value adds no condition, so that column is not filtered. Only the first condition
   * omits " and".
   */
  public void appendWhere(StringBuilder buf, String name, Optional<String> value, List<String> queryParams, boolean first)
  {
    if (value.isPresent())
    {
      if (!first)
      {
        buf.append(" and");
      }

      buf
        .append(" ")
        .append(name)
        .append(" = ?");
      queryParams.add(value.get());
    }
  }

  /**
   * Closes all resources held by this instance
   */
  @Override
  public void close()
  {
    // Each close sits in its own try so a failure on one still lets the others close. Fields are
    // nulled so close() can be called again.
    try
    {
      if (mResults != null)
      {
        mResults.close();
        mResults = null;
      }
    }
    catch (SQLException sqlEx)
    {
      log.error("Failed to close ResultSet: " + sqlEx.getMessage(), sqlEx);
    }

    try
    {
      if (mPreparedStatement != null)
      {
        mPreparedStatement.close();
        mPreparedStatement = null;
      }
    }
    catch (SQLException sqlEx)
    {
      log.error("Failed to close PreparedStatement: " + sqlEx.getMessage(), sqlEx);
    }

    try
    {
      if (conn != null)
      {
        conn.close();
        conn = null;
      }
    }
    catch (SQLException sqlEx)
    {
      log.error("Failed to close Connection: " + sqlEx.getMessage(), sqlEx);
    }

    mSQL = null;
    mJarURL = null;
  }

}
