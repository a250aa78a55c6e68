/*
 * Ant task that runs SQL through JDBCUtils, either one statement whose result is stored in a
 * project property or a script file split into statements on a delimiter. execute loads the driver
 * and builds connection properties from the properties string plus user and password. It then uses
 * file mode when file is non-empty and query mode otherwise. Every failure goes through
 * reportFailure, which throws a BuildException unless continueonerror is set; in that case
 * execution carries on with the next step. Attributes are read straight from the fields, so they
 * need to be set before execute runs.
 */
package com.lanritec.belvarex.util.anttasks;

import com.lanritec.belvarex.util.deploy.JDBCUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Task to execute a SQL query
 */
public class QueryExecutor extends Task {
	
    /** Version string */
    public static final String VERSION = "$Id: QueryExecutor.java 69730 2013-09-24 20:45:58Z AlexMorgan $";

    /** DB Url */
    private String url;

    /** Login Credentials */
    private String user;
    private String password;
    
    /** DB Drivers */
    private String drivers;
    private String driverclass;
    /**
     * Connection properties string given to JDBCUtils.parsePropertiesString; user and password are
     * added on top of what it yields.
     */
    private String properties;

    /** Query */
    private String query;
    /**
     * Path of a SQL script; when non-empty it takes precedence over query.
     */
    private String file;
    /**
     * A value set by the caller is passed to String.split as a regular expression, while a null or
     * empty value is replaced by the quoted last non-whitespace character of the script.
     */
    private String delimiter;
    
    /** Query Results */
    private String result = "";
    
    /** Scalar Result */
    private boolean scalar = true;
    
    /** Debug flag */
    private boolean debug = false;
    
    /** Error handling flag */
    private boolean continueonerror = false;

    
    /********************* Getters and Setters *********************/

    public String getUrl() {
        return url;
    }
    
    public void setUrl(String aUrl) {
        this.url = aUrl;
    }

    public String getUser() {
        return user;
    }
    
    public void setUser(String aUser) {
        this.user = aUser;
    }
    
    public String getPassword() {
    	return password;
    }
    
    public void setPassword(String aPassword) {
    	this.password = aPassword;
    }

    public String getDrivers() {
        return drivers;
    }

    public void setDrivers(String aDrivers) {
        this.drivers = aDrivers;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String aProperties) {
        this.properties = aProperties;
    }

    public String getQuery() {
        return query;
    }
    
    public void setQuery(String aQuery) {
        this.query = aQuery;
    }
    
    public String getDriverclass() {
		return driverclass;
	}

	public void setDriverclass(String aDriverclass) {
		this.driverclass = aDriverclass;
	}
    
    public String getResult() {
        return result;
    }
    
    public void setResult(String aResult) {
        this.result = aResult;
    }
    
    public boolean isScalar() {
        return scalar;
    }
    
    public void setScalar(boolean aScalar) {
        this.scalar = aScalar;
    }

	public String getFile() {
		return file;
	}

	public void setFile(String aFile) {
		this.file = aFile;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(String aDelimiter) {
		this.delimiter = aDelimiter;
	}
	
    public boolean isDebug() {
        return this.debug;
    }

    public void setDebug(boolean aDebug) {
        this.debug = aDebug;
    }

    public boolean isContinueonerror() {
		return this.continueonerror;
	}

	public void setContinueonerror(boolean aContinueonerror) {
		this.continueonerror = aContinueonerror;
	}
	
    /*
     * Log debugging statement to log output
     */
    private void dbg(String msg) {
        if (this.debug) getProject().log(msg);
    }

    /*
     * Report failure, logging to output
     */
    private void reportFailure(String msg, Throwable t) throws BuildException {
    	if (t == null) {
        	getProject().log(msg);    		
    	} else {
    		getProject().log(msg + ": " + t.getMessage());    		
    	}
    	// With continueonerror false the failure is wrapped and rethrown, stopping the build;
    	// otherwise it is only logged and control returns to the caller.
    	if (!this.continueonerror) {
    		throw new BuildException(msg, t);
    	}
    }
    
    /*
     * Examine the given sql script, figure out the delimiter
     */
    private void determineDelimiter(String aSQL) {

        // c stays ';' only for an empty script; for an all-whitespace script the loop never breaks
        // and c ends as the first character.
        char c = ';';
        int idx = aSQL.length();

        // find the last non-whitespace character
        for (; idx > 0; idx--) {
            // Scans backwards, e.g. for "select 1;\n\n" (length 11) idx 11 and 10 give newlines
            // and idx 9 gives ';', which stops the loop.
            c = aSQL.charAt(idx - 1);
            if (!Character.isWhitespace(c)) {
                break;
            }
        }
        
        // Quoted, so the guessed character splits only at itself.
        this.delimiter = Pattern.quote(Character.toString(c));
        
        dbg("Using delimiter '" + c + "'.");
    }
    
    /*
     * Run this task
     */
    public void execute() throws BuildException {
    	
        JDBCUtils ju = new JDBCUtils();
        
        try {
            // Load the jdbc driver to get database connections
            ju.loadDriverClass(this.drivers, this.driverclass.trim());
        } catch (Exception e) {
        	e.printStackTrace();
            reportFailure("Unable to load driver class from the following path(s): " + this.drivers, e);
        }
        
        Properties connProps = ju.parsePropertiesString(this.properties);
        
        // Added after parsing, so they replace same-named entries from the properties string;
        // empty values leave those entries as parsed.
        if (this.user != null && !this.user.equals("")) {
        	connProps.put("user", this.user);
        }
        
        if (this.password != null && !this.password.equals("")) {
        	connProps.put("password", this.password);
        }
        
        // Checked here as well so the property loop is skipped entirely when debugging is off.
        if (this.debug) {
            dbg("Attempting to connect using the following connection info: ");
            dbg("JDBC URL: " + this.url);
            dbg("JDBC Driver Class: " + this.driverclass);
            dbg("JDBC Driver File(s): " + this.drivers);

            dbg("JDBC Connection Properties: ");
            for (Iterator cpItr = connProps.entrySet().iterator(); cpItr.hasNext(); ) {
                Map.Entry cpe = (Map.Entry) cpItr.next();
                // never write the password to the log
                Object shownValue = "password".equalsIgnoreCase(String.valueOf(cpe.getKey())) ? "********" : cpe.getValue();
                dbg("\t" + cpe.getKey() + ": " + shownValue);
            }
        }
        
        // In file mode each statement's return value is discarded and no result property is set.
        if (this.file != null && this.file.length() > 0) {
            BufferedReader br = null;
            StringBuilder sb = new StringBuilder(4096);
            try {
                br = new BufferedReader(new FileReader(this.file));
                String line = null;
                // read everything, line breaks intact
                while ((line = br.readLine()) != null) {
                	// A newline is appended to every line, so statements that span lines keep
                	// their words separated.
                	sb.append(line).append("\n");
                }
            } catch (Exception e) {
                // in case of an exception, report it
                reportFailure("Unable to load SQL script: " + this.file, e);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (Exception e) {
                        // we just move on
                    }
                }
            }
            
            // If reading failed under continueonerror, this holds whatever was read before the
            // failure, possibly nothing.
            String sqlStmts = sb.toString();
            
            dbg("Load sql script '" + this.file + "'.");
            
            // A derived delimiter is stored in the field, so a later execute on the same instance
            // reuses it instead of deriving it again.
            if (this.delimiter == null || this.delimiter.equals("")) {
            	determineDelimiter(sqlStmts);
            }
           
            // For "a;\nb;\n" with ';' this yields "a", "\nb" and "\n"; the last piece is
            // whitespace only and is skipped below.
            String[] stmts = sqlStmts.split(this.delimiter);
            
            for (int i = 0; i < stmts.length; i++) {
            	
            	// Skip empty statements
            	if (stmts[i].trim().equals("")) {
            		continue;
            	}
            	
            	try {
            		dbg("Executing statement: " + stmts[i]);
                	ju.executeQuery(this.url, connProps, stmts[i], this.scalar);
                } catch (Exception e) {
                    // Under continueonerror the loop logs the failure and moves on to the next
                    // statement.
                    reportFailure("Unable to execute sql query: \n\t" + stmts[i], e);
                }
            }
        } else {

        	// Stays null if the query fails and continueonerror lets execution reach the property
        	// assignment.
        	String queryResult = null;
            
            try {
            	dbg("Executing statement: " + this.query);
        		queryResult = ju.executeQuery(this.url, connProps, this.query, this.scalar);
            } catch (Exception e) {
                // in case of an exception, report it
                reportFailure("Unable to execute sql query: \n\t" + this.query, e);
            }
            
            // setNewProperty leaves an existing property of that name unchanged, because Ant
            // properties are immutable once set.
            getProject().setNewProperty(this.result, queryResult);
        }
    }

}
