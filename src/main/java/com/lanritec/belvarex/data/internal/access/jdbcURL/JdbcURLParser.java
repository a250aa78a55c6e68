/*
 * Validates the JDBC URL of a database definition in one pass and splits it into subprotocol and
 * subname. The constructor only stores its inputs; parse() does all the checking and throws a
 * ParseException whose message names the database. The getters return null until parse() has
 * succeeded.
 */
package com.lanritec.belvarex.data.internal.access.jdbcURL;

import com.lanritec.belvarex.session.external.mgmt.IPRNode;

/**
 * Checks the syntax of the JDBC URL of a database definition: "jdbc:", a subprotocol of letters,
 * digits, '-', '_' or '.', a ':' and a non-empty subname. After parse() the subprotocol and the
 * subname can be read.
 */
public class JdbcURLParser
{
  private final String mURL;
  private final IPRNode mNode;
  private final String mDatabaseName;
  private final Long mTimestamp;
  private String mSubprotocol;
  private String mSubname;

  public JdbcURLParser(String aURL, IPRNode aNode, String aDatabaseName, Long aTimestamp)
  {
    mURL = aURL;
    mNode = aNode;
    mDatabaseName = aDatabaseName;
    mTimestamp = aTimestamp;
  }

  public void parse() throws ParseException
  {
    // A null URL is checked as empty text, so it fails the prefix test; the prefix match ignores
    // case.
    String url = mURL == null ? "" : mURL.trim();
    if (!url.regionMatches(true, 0, "jdbc:", 0, 5))
    {
      throw new ParseException("URL of database " + mDatabaseName + " does not begin with \"jdbc:\": " + mURL);
    }
    // The search starts after "jdbc:", so colon <= 5 covers both a missing second ':' (-1) and an
    // empty subprotocol such as "jdbc::x" (colon at 5).
    int colon = url.indexOf(':', 5);
    if (colon <= 5)
    {
      throw new ParseException("URL of database " + mDatabaseName + " has no subprotocol followed by ':': " + mURL);
    }
    String subprotocol = url.substring(5, colon);
    for (int i = 0; i < subprotocol.length(); i++)
    {
      char c = subprotocol.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '-' && c != '_' && c != '.')
      {
        // Columns are 1-based and the subprotocol starts at column 6. For example, the '$' in
        // "jdbc:my$db:x" (i = 2) is reported at column 8.
        throw new ParseException("URL of database " + mDatabaseName + " has an invalid character '" + c
            + "' in its subprotocol at column " + (6 + i) + ": " + mURL);
      }
    }
    String subname = url.substring(colon + 1);
    if (subname.length() == 0)
    {
      throw new ParseException("URL of database " + mDatabaseName + " has no subname after \"jdbc:" + subprotocol + ":\": " + mURL);
    }
    // The fields are set only after every check has passed.
    mSubprotocol = subprotocol;
    mSubname = subname;
  }

  public String getSubprotocol()
  {
    return mSubprotocol;
  }

  public String getSubname()
  {
    return mSubname;
  }
}
