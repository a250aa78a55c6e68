/*
 * Waits until a database accepts connections before the build goes on. execute first tries to add
 * the driver jar to the system class loader and loads the driver class. It then calls
 * DriverManager.getConnection and runs the optional query, retrying once a second until an attempt
 * succeeds or maxwait seconds have passed since the first try. The finally block closes each
 * attempt's statement, result set and connection, so success only shows the database was
 * reachable. A driver that cannot be loaded, or no connection in time, ends the build with a
 * BuildException.
 */
package com.lanritec.belvarex.util.anttasks;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class IsDBAvailable extends Task
{
  private static final String VERSION =
      "$Id: IsDBAvailable.java 69730 2013-09-24 20:45:58Z ChrisExample $";

  private String driverclass;
  private String url;
  private String user;
  private String pw;
  private String query;
  /**
   * Seconds to keep retrying. The constructor sets 60, and a zero or negative value makes execute
   * fail without making any attempt.
   */
  private int maxwait;
  private String driverpath;

  public IsDBAvailable()
  {
    this.maxwait = 60;
  }

  /**
   * Adds the jar by calling the class loader's non-public addURL through reflection. A null or
   * empty path, or one not ending in .jar, is ignored. Any failure is only printed, so whether the
   * task can go on is decided when the driver class is loaded below.
   */
  private void addJar(String driver) {
    if ((driver != null) && !("".equals(driver))) {
      if (driver.endsWith(".jar")) {
        File file = new File(driver);
        Class[] parameters = new Class[] {URL.class};
        Class sysclass = URLClassLoader.class;
        try {
          // Since Java 9 the system class loader is no URLClassLoader; the cast then fails here
          // and is reported like any other failure to add the jar.
          URLClassLoader sysloader = (URLClassLoader)ClassLoader.getSystemClassLoader() ;
          URL url = file.toURL();
          Method method = sysclass.getDeclaredMethod("addURL",parameters);
          method.setAccessible(true);
          method.invoke(sysloader,new Object[]{url});
        } catch (Throwable t) {
          System.out.println("Error, could not add URL to system classloader");
        }
      }
    }
  }


  /**
   * True once more than aIntervalSecs seconds have passed since aStartTime. For example, a start
   * of 10,000 ms and 60 s gives true only when the clock is past 70,000 ms.
   */
  private boolean hasItBeen(long aStartTime, int aIntervalSecs) {
    if ((aStartTime + (aIntervalSecs * 1000)) < System.currentTimeMillis()) {
      return true;
    }
    return false;
  }

  public void execute()  throws BuildException
  {
    boolean bResult = false;
    addJar(this.driverpath);
    try {
      // Creating an instance makes the driver class initialise, and JDBC drivers register with
      // DriverManager when they initialise.
      Class.forName(this.driverclass).newInstance();
    }
    catch(Exception e) {
      throw new BuildException("Unable to load driver class '" + this.driverclass + "' -- please make sure that it is in the class path.", e);
    }

    long start_time = System.currentTimeMillis();
    Properties p = new java.util.Properties();
    p.put("user", this.user);
    p.put("password", this.pw);
    Connection c=null;
    Statement s=null;
    boolean bReturnedRS=false;
    // A failed connect or query is printed, then goes through the finally cleanup and the
    // one-second sleep. A success breaks out before the sleep, though finally still closes
    // everything.
    while (!hasItBeen(start_time, this.maxwait)) {
      try {
            c = DriverManager.getConnection(url, p);
            if (query != null && !query.equals("")) {
              s = c.createStatement();
              bReturnedRS = s.execute(query);
            }
            bResult = true;
            // if successful, break out of loop
            break;
        }
        catch(Exception e) {
          System.out.println("Unable to connect to database -- will retry in 1 second...");
        }
        finally {
          try {
            if (s != null) {
              // The result set is closed only when execute reported one, meaning the query
              // produced rows rather than an update count.
              if (bReturnedRS) {
                ResultSet rs = s.getResultSet();
                if (rs != null)
                  rs.close();
              }
              s.close();
            }
            if (c != null) {
              c.close();
            }
          } catch (Exception e) {
            System.out.println("Encountered an issue cleaning up connection/statement object: ");
            e.printStackTrace();
         }
      }
      try {
        Thread.sleep(1000);
        }
      catch(InterruptedException e) {}
    }
    // if we didn't come up for air w/a  connection object, throw exception fo' real.
    if (!bResult) {
      // bResult stays false when every attempt failed or the loop never ran.
      throw new BuildException("Unable to connect to database within " + this.maxwait + " seconds.");
    }
  }

  public String getDriverclass() {
    return driverclass;
  }

  public void setDriverclass(String aDriverclass) {
    this.driverclass = aDriverclass;
  }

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

  public String getPw() {
    return pw;
  }

  public void setPw(String aPw) {
    this.pw = aPw;
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String aQuery) {
    this.query = aQuery;
  }

  public int getMaxwait() {
    return maxwait;
  }

  public void setMaxwait(int aMaxwait) {
    this.maxwait = aMaxwait;
  }

  public String getDriverpath() {
    return driverpath;
  }

  public void setDriverpath(String aDriverpath) {
    this.driverpath = aDriverpath;
  }
}
