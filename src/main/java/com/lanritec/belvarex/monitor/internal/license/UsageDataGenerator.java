package com.lanritec.belvarex.monitor.internal.license;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

/**
 * Generates random hourly usage data for a measurement period, stores it in
 * pr_hourly_usage and lets the database aggregate it into a usage summary.
 * The expected summary, computed from the generated data and the license
 * parameters, is printed next to the summary read back from the database.
 */

public class UsageDataGenerator
{
 
  public static String[] users = {"User1", "User2", "User3", "User4", "User5",
  "User6", "User7", "User8", "User9", "User10", "User11", "User12", 
  "User13", "User14", "User15", "User16", "User17", "User18", "User19",
  "User20", "User21", "User22", "User23", "User24", "User25", "Service1", "Service2", 
  "Service3", "Service4", "WebUser"};

  public static int userCount = users.length;
  // Per-user event counts over the whole period, indexed by the column constants below
  public static int[][] operations = new  int[userCount][8];
  public static int userIndex = 0;
  public static int[] dailyUsageHours = new  int[userCount];
  
  // Column index for each operation count in operations
  
  public final static int MAY_CHECKOUT_RULES = 0;
  public final static int MODIFIED_RULES = 1;  
  public final static int INTERACTIONS = 2;
  public final static int INVOCATIONS = 3;
  public final static int USAGE_HOURS = 4;
  public final static int NO_INVOCATION_USER = 5;
  public final static int NO_INVOCATION_FLOW = 6;
  public final static int DAY_MAX_USAGE_HOURS = 7;
  
  public static int hourlyUsersCount = 0;
  public static int peakHour = 0;
  public static int peakHourUsers = 0;
  public static String dayOfPeakHour = null;
  // collects the named users seen during the current day
  public static HashMap dailyUsersList = new HashMap();
  public static int peakDayUsers = 0;
  public static String peakDay = null;
  public static long hourStart = 0;
  public static long hourEnd = 0;
  public static int periodStartDay = 0;
  public static int periodEndDay = 0;
  public static Date periodStartDate = null;
  public static Date periodEndDate = null;
  public static int month = 0;
  // hourly snapshots per user, written to pr_hourly_usage at the end of each hour
  
  public static HashMap hourlyUsageData = new HashMap();
  
  //daily, weekly, monthly, quarterly
  
  public static final String USAGE_DAILY = "D";
  public static final String USAGE_WEEKLY = "W";
  public static final String USAGE_MONTHLY = "M";
  public static final String USAGE_QUARTERLY = "Q";
  
  public static String usageDataGeneratingType = USAGE_WEEKLY;
  public static int accountingFirstDayOfWeek = 1;
  
  public static String olsok_dbDriverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
  public static String olsok_dbUrl = "jdbc:sqlserver://localhost\\sqlexpress:1433;SendStringParametersAsUnicode=false";
  public static String olsok_dbUserName =  "v0501dev";
  public static String olsok_dbPassword =  "DB_PASSWORD";
  
  public static String mssql_dbDriverClass = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
  public static String mssql_dbUrl = "jdbc:microsoft:sqlserver://localhost:1433;" + "SelectMethod=cursor;SendStringParametersAsUnicode=false";
  public static String mssql_dbUserName =  "pega";
  public static String mssql_dbPassword =  "DB_PASSWORD";
  
  public static String oracle_dbDriverClass = "oracle.jdbc.driver.OracleDriver";
  public static String oracle_dbUrl = "jdbc:oracle:thin:pega/DB_PASSWORD@//dbhost.example:1521/ORCL";
  public static String oracle_dbUserName =  "pega";
  public static String oracle_dbPassword =  "DB_PASSWORD";
  
  public static String dbDriverClass = oracle_dbDriverClass;
  public static String dbUrl = oracle_dbUrl;
  public static String dbUserName =  oracle_dbUserName;
  public static String dbPassword =  oracle_dbPassword;
 
  // Jdbc connection related parameters
  
  public static Connection con = null;
  public static PreparedStatement ps = null;
  public static Statement smt = null;
  public static CallableStatement cs = null;
  
  public static String HOURLY_USER="H";
  public static String SERVICE_USER="S";
  public static String WEB_USER="W";
  
  public static Calendar calendar = Calendar.getInstance();
  
  public static String[] Nodes = {"Node1","Node2"};
  /**
   * The fixed seed makes every run produce the same user picks, node choices and counts, so
   * expected and stored summaries can be compared across runs.
   */
  public static Random rand = new Random(1000);
  // formats dates as yyyy-MM-dd
  public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

  private static final String sLineSeparator = System.getProperty("line.separator");
  /**
   * Generates hourly usage data for every day of the measurement period,
   * aggregates it through the database and prints the expected and the
   * stored usage summaries. All usage tables are cleared before start.
   * Parameter 1 is the database type (mssql, oracle, olsok), parameter 2
   * the name of the license parameters ("default" when omitted).
   */
  
  public static void main(String[] args)
  {
    String dbtype = null;
    String lpname = null;
    if (args != null && args.length > 0)
    {
      dbtype = args[0].toLowerCase(); // database type
      if (args.length > 1)
      {
        lpname = args[1].toLowerCase(); // license parameters name
      }
    }
    // Arguments are lower-cased, so the database type is matched without regard to case.
    if ("mssql".equals(dbtype))
    {
      dbDriverClass = mssql_dbDriverClass;
      dbUrl = mssql_dbUrl;
      dbUserName = mssql_dbUserName;
      dbPassword = mssql_dbPassword;
    } 
    else 
      if ("oracle".equals(dbtype))
      {
      dbDriverClass = oracle_dbDriverClass;
      dbUrl = oracle_dbUrl;
      dbUserName = oracle_dbUserName;
      dbPassword = oracle_dbPassword;
      } 
      else 
        if ("udb".equals(dbtype))
        {
          System.out.println("No connection parameters for udb...");
          // Types without connection settings stop the run before any connection is opened.
          System.exit(1); 
        } 
        else 
          if ("db2".equals(dbtype))
          {
            System.out.println("No connection parameters for db2...");
            System.exit(1); 
          } 
          else
            if ("olsok".equals(dbtype))
          {
            dbDriverClass = olsok_dbDriverClass;
            dbUrl = olsok_dbUrl;
            dbUserName = olsok_dbUserName;
            dbPassword = olsok_dbPassword;
          } 
          else
          {
          // database type missing or unknown
          System.out.println("Specify dbtype: mssql, oracle, udb, db2 as parameter 1");
          System.exit(1);
          }
    if (lpname == null) 
    {
      System.out.println("Specify license parameters name as parameter 2, using \"default\"");
      lpname = "default";
    }
    // Opens the database connection
    setDBConnection();
    // Clean up all tables  related to usage reports  
    cleanUpUsageReportTables();
    //Stores license parameters in pr_license_parameters
    setLicenseParameters(lpname);
    // Determines the measurement period of the license 
    setUsagePeriod(usageDataGeneratingType);
    
    //The for loop goes over each day of the period 
    for(int day = periodStartDay;day <=periodEndDay;day++)
    {
      setDayOfHourlyPeriod(day);
      // Loops over 24 hours of each day
      for(int hr=1; hr <= 24; )
      { 
        //generates hourly Data for 5 users
        generateData(hr,day);
        // Each pass covers half an hour, so generateData runs twice per hour and up to 10 picks
        // land in one hour. For example, the hour is written after the second step, once hourEnd -
        // hourStart reaches 3,600,000 ms.
        hourEnd += 60*30*1000;
        
        // Data is generated per half hour; the hour advances once a full hour has passed
        
        if(((hourEnd-hourStart)/3600000) >= 1)
        {
        //inserts generated usage data into table pr_hourly_usage
          writeData(hr);
          hr++;
          hourStart = hourEnd; 
        }
      }
      
      // This runs once per day, before the daily aggregation, so the daily counters cover exactly
      // that day.
      setPeakDayAndPeakDayUsers();
      // Aggregates the usage data through sppr_aggregate_usage
      generateUsageReport();
    }
    
    //Computes the expected usage summary based on your license parameters
    //and generated usage data
    
    computeExpectedValues(lpname);
    
    //prints the usage summary stored in pr_usage_summary
    printUsageReport();
    
  }
  /*
   * Generates usage data for 5 randomly selected users from the list of
   * user names. A new user in the hour starts with 10 interactions and one
   * invocation; a user already seen in the hour gets its counts updated.
   * The data is kept in hourlyUsageData until writeData.
   */
  public static void generateData(int hour,int day)
  {
    String userId = null;
    String userType = null;
    boolean mayCheckOut = false;
    
    //generates hourly data for 5 users 
    
    for(int userCnt = 1; userCnt <=5 ; ++userCnt)
    {
      //returns a random name from the list of user names
      userId = getUserId();
      // the first 3 letters of the name determine the user type
      if(userId.substring(0,3).equals("Use")) userType = HOURLY_USER;
      else if(userId.substring(0,3).equals("Ser")) userType = SERVICE_USER;
      else if(userId.substring(0,3).equals("Web")) userType = "A";
      
      // The first pick of a user in an hour counts as one usage hour. Later picks in the same hour
      // only add events.
      if(!hourlyUsageData.containsKey(userId))
      {
        //Decides whether the user may check out rules
        mayCheckOut = getMayCheckOutRules(userType);    
        HourlySnapshot hs = new HourlySnapshot(userId,"",userType,mayCheckOut
            ,0,10,1);   
        hourlyUsageData.put(hs.getUserIdentifier(), hs);
        // Once the flag is 1 it stays 1 for the whole period, even if later hours draw false.
        if(operations[userIndex][MAY_CHECKOUT_RULES] == 0) operations[userIndex][MAY_CHECKOUT_RULES]=(mayCheckOut) ? 1 : 0; 
        operations[userIndex][INTERACTIONS] += 10;
        operations[userIndex][INVOCATIONS]++;
        operations[userIndex][USAGE_HOURS]++;
        dailyUsageHours[userIndex]++;
        if(userType.equals("H"))
        {
          hourlyUsersCount++;
          dailyUsersList.put(userId,userType);
        }
      }
      else // updates the event count information of user id
      {
        updateUserInfo(userId);
      }
    }
  }
  /*
   * Determines start and end date of the measurement
   *period according to daily, weekly, monthly or quarterly. 
   *Based on period type period start and end dates are set. 
   */


  public static void setUsagePeriod(String usageType)
  {
    // Daily type 
    if( usageType.equals(USAGE_DAILY) )
    {
      //Sets the start and end days of measurement period in the cal
      periodStartDay = calendar.get(Calendar.DATE) - 1;
      periodEndDay = periodStartDay;
      month = calendar.get(Calendar.MONTH);
    }
    //Weekly type
    else if( usageType.equals(USAGE_WEEKLY) )
    {
        
        // Weekly and monthly periods are placed in the month before the current one.
        month = calendar.get(Calendar.MONTH) - 1;
        calendar.setFirstDayOfWeek(accountingFirstDayOfWeek);
        calendar.set(Calendar.MONTH,month);
        calendar.set(Calendar.DATE,1);
        System.out.println("day of week "+calendar.getFirstDayOfWeek());
        System.out.println("day of week "+calendar.get(Calendar.DAY_OF_WEEK));
        if(calendar.get(Calendar.DAY_OF_WEEK) != calendar.getFirstDayOfWeek())
        {
          // This moves the date forward to the first accounting day of the week in the month. For
          // example, if the 1st is day 4 (Wednesday) and the first day of the week is 1 (Sunday),
          // the date becomes 1 + 3 + 1 = 5.
          calendar.set(Calendar.DATE,1 + (7-calendar.get(Calendar.DAY_OF_WEEK))+ calendar.getFirstDayOfWeek());
        }
          periodStartDay = calendar.get(Calendar.DATE);
          periodEndDay = periodStartDay + 6;
    }
    //Monthly type
    else if( usageType.equals(USAGE_MONTHLY) )
    {
        //set to start day and end day of monthly period
        month = calendar.get(Calendar.MONTH) - 1;
        periodStartDay = 1;
        calendar.set(Calendar.MONTH,month);
        //returns last day of the month
        periodEndDay = calendar.getActualMaximum(Calendar.DATE);
    }
    //Quarterly type
    else if( usageType.equals(USAGE_QUARTERLY) )
    {
        // Going back month % 3 + 3 months lands on the first month of the previous quarter. For
        // example, May (4) gives 4 % 3 + 3 = 4 months back, which is January.
        int monthsToBack = (calendar.get(Calendar.MONTH) % 3) + 3;
        calendar.add(Calendar.MONTH, -monthsToBack);
        month =  calendar.get(Calendar.MONTH);
        periodStartDay = 1;
        periodEndDay = calendar.getActualMaximum(Calendar.DATE);
    }
    calendar.set(calendar.get(Calendar.YEAR), month , periodStartDay,0,0,0);
    periodStartDate = calendar.getTime();
    if(usageType.equals(USAGE_QUARTERLY))
    {
        // The quarter end is the start date plus three months minus one day. For example, 1
        // January gives 31 March.
        calendar.add(Calendar.MONTH,3);
        calendar.add(Calendar.DATE,-1);
        periodEndDate = calendar.getTime();
    }
    else
    {
        calendar.set(calendar.get(Calendar.YEAR), month, periodEndDay,0,0,0);
        periodEndDate = calendar.getTime();
    }
  }
  /*
   *The date for each hourly data is set according to current day in the period 
   */
  
  public static void setDayOfHourlyPeriod(int currentDay)
  {
    calendar.set(calendar.get(Calendar.YEAR),month,currentDay,0,0,0);
    // each day starts at 0 hours, 0 minutes, 0 seconds
    hourStart = calendar.getTimeInMillis();
    hourEnd = hourStart;
  }

  /*
   * Inserts hourly usage records generated in generateData into database
   */
  

  public static void writeData(int hourNumber)
  {
    //Depending on current hour number this date is set
    GregorianCalendar periodEnd = new GregorianCalendar();
    // Hour number n is stamped at (n-1):59:59. For example, hour 1 gives 00:59:59 and hour 24
    // gives 23:59:59.
    periodEnd.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE)
        ,hourNumber - 1,59,59);
    //timestamp is generated for current hour
    Timestamp periodEndTime = new Timestamp(periodEnd.getTimeInMillis());
    // The new calendar keeps the current milliseconds because set() leaves them untouched.
    // Clearing the nanos makes every row of an hour carry the same whole-second time.
    periodEndTime.setNanos(0);
    HourlySnapshot hs = null; 
    try
    {
    // user entries from the hourlyUsageData stored into pr_hourly_usage.
      //Each row contains user information for an hour, hour number and node
      Set s = hourlyUsageData.entrySet();
      Iterator i = s.iterator();
      while(i.hasNext())
      {
        Map.Entry me = (Map.Entry)i.next();
        hs = (HourlySnapshot)me.getValue();
        ps.setTimestamp(1,periodEndTime);
        // The node is drawn at random for each row, so one user's rows within a day can be spread
        // over both nodes.
        ps.setString(2,Nodes[rand.nextInt(2)]);
        ps.setString(3,hs.getUserIdentifier());
        ps.setString(4,hs.getUserType());
        ps.setInt(5, (hs.getMayCheckOutRules()) ? 1 : 0);
        ps.setInt(6,hs.getModifiedRulesCount());
        ps.setInt(7,hs.getInteractionCount());
        ps.setInt(8,hs.getInvocationCount());
        ps.setInt(9,hs.getNoInvocationFlowCount());
        ps.setInt(10,hs.getNoInvocationUserCount());
        //Stores the additional user information
        ps.setString(11,hs.getAdditionalUserInfo());
        ps.execute();
      }
    }
    catch (SQLException se)
    {
      se.printStackTrace();
      ps = null;
      con = null;
     }
   // tracks the peak hour and its day
    if(hourlyUsersCount > peakHourUsers)
    {
      peakHourUsers = hourlyUsersCount;
      peakHour = hourNumber;
      dayOfPeakHour = dateFormat.format(calendar.getTime());
    }
    //clears the HashMap for the next hour
    hourlyUsageData.clear();
    hourlyUsersCount = 0;
  }
  
  // Picks a random user; picks beyond the list fall back to the first ten users
  
  public static String getUserId()
  {
    String userId = null;
    // The draw is in the range 0..userCount+99, which is 0..129. Every draw at or above 30 maps to
    // index % 10, so User1..User10 come up far more often than the other users. For example, 125
    // gives 5, which is User6.
    userIndex = rand.nextInt(userCount + 100);
    if(userIndex >= userCount)
    userIndex %= 10;
    // userIndex stays a shared field on purpose, because generateData and updateUserInfo index
    // operations with it after this call. A user must therefore be looked up here before their
    // counts are updated.
    userId = users[userIndex];
    return userId;
  }
  
  public static void updateUserInfo(String userId)
  {
    HourlySnapshot hs = (HourlySnapshot)hourlyUsageData.get(userId);
    hs.incrementInteractionCount();
    operations[userIndex][INTERACTIONS]++;
    // Each value 0..3 has a 1 in 4 chance. Value 0 adds only the interaction.
    int i = rand.nextInt(4);
    
    if(i==1)
    {
        hs.incrementInvocationCount();
        operations[userIndex][INVOCATIONS]++;
    }
    else if(i==2)
    {
        hs.incrementNoInvocationUserCount();
        operations[userIndex][NO_INVOCATION_USER]++;
    }
    else if(i==3)
    {
        hs.incrementNoInvocationFlowCount();
        operations[userIndex][NO_INVOCATION_FLOW]++;
    }
    
    // Web users get type "A" in generateData and never receive modified rules.
    if(hs.getUserType()!="A")// not a web user
    {
        // Each update adds 0 or 1 modified rules. Any named user with at least one modified rule
        // is counted as Regular in computeExpectedValues.
        int modifiedRules = rand.nextInt(2);
        hs.addModifiedRulesCount(modifiedRules);
        operations[userIndex][MODIFIED_RULES] += modifiedRules;
    }
  }
  
  //Returns true for 0.2% of hourly users and false for all other user types      
  public static boolean getMayCheckOutRules(String userType)
  {
    if(userType.equals(HOURLY_USER))  
      return (rand.nextInt(500) == 1);
    return false;         
  }

  /*
   * Creates connection to the database to perform jdbc method calls.
   * Oracle connections are opened with V8 compatibility and the credentials
   * in the URL; others with user name and password.
   */
  
  public static void setDBConnection()
  {
    try
    {
      Class.forName(dbDriverClass);
      // The Oracle URL already holds the user and password, so only the compatibility property is
      // passed.
      if(dbDriverClass.compareTo("oracle.jdbc.driver.OracleDriver")==0){
      Properties prop = new Properties();
      prop.put("oracle.jdbc.V8Compatible", "true");
      con = DriverManager.getConnection(dbUrl, prop);
      }
      else
        con = DriverManager.getConnection(dbUrl,dbUserName,dbPassword);
      // insert statement for hourly usage rows
      ps = con.prepareStatement("insert into pr_hourly_usage values(?,?,?,?,?,?,?,?,?,?,?)");
      
    }
    catch(ClassNotFoundException cnf)
    {
      System.out.println("database driver class not found");
    }
    catch(SQLException se)
    {
      se.printStackTrace();
    }
  }

  public static void cleanUpUsageReportTables()
  {
    try
    {
      smt = con.createStatement();
       smt.execute("truncate table pr_license_parameters");
       smt.execute("truncate table pr_hourly_usage");
       smt.execute("truncate table pr_daily_usage");
       smt.execute("truncate table pr_usage_summary");
       smt.close();
    }
    catch (SQLException se)
    {
      smt = null;
      con = null;
      se.printStackTrace();
    }
  }

  //stores the license parameters in pr_license_parameters and reads the measurement period

   public static void setLicenseParameters(String name)
   {
     try
     {
       LicenseParameters lp = LicenseParameters.getInstance(name);
       // The period must turn into one of "D", "W", "M" or "Q", or setUsagePeriod leaves the
       // period unset.
       usageDataGeneratingType = lp.getMeasurementPeriod() + "";
       accountingFirstDayOfWeek = lp.getAccountingFirstDayOfWeek();
       //gives 2dim array
       String[][] parameters = lp.generateParametersTableData();
       PreparedStatement insert = con.prepareStatement("insert into pr_license_parameters values(?,?,?)");
       for(int idx = 0; idx<parameters.length;idx++)
       {
         // The first two entries of each parameter row are swapped when written to the table's
         // first two columns.
         insert.setString(1, parameters[idx][1]);
         insert.setString(2, parameters[idx][0]);
         insert.setString(3, parameters[idx][2]);
         insert.execute();
       }
       insert.close();
     }
     catch (SQLException se)
         {
         smt = null;
         con = null;
         se.printStackTrace();
         }
   
   }
   /*
   * Tracks the peak day and each user's maximum daily usage hours,
   * then resets the daily counters.
   */
  public static void setPeakDayAndPeakDayUsers()
  {
    if(dailyUsersList.size() > peakDayUsers)
    { 
      peakDayUsers = dailyUsersList.size();
      peakDay = dateFormat.format(calendar.getTime());
    }
    dailyUsersList.clear();
    for(int userCnt = 0; userCnt < userCount; ++userCnt)
    {
      // The stored value keeps each user's highest single-day usage-hour count across the period.
      if(dailyUsageHours[userCnt] > operations[userCnt][DAY_MAX_USAGE_HOURS])
      {
        operations[userCnt][DAY_MAX_USAGE_HOURS] = dailyUsageHours[userCnt];
      }
      dailyUsageHours[userCnt] = 0;
    }
  }
   /*
   * Description:This method calls a stored procedure sppr_aggregate_usage 
   * which generates usage summary for the specified period and stores information
   * in pr_daily_usage and pr_usage_summary
   */
  
  public static void generateUsageReport()
  {
    try
    {
      cs = con.prepareCall("{call sppr_aggregate_usage }");
      cs.execute();
    }
    catch (SQLException se)
    {
      cs = null;
      con = null;
      se.printStackTrace();
    }
  }
  /*
   * Description: This method prints usage summary generated for the period
   */
  
  public static void printUsageReport()
  {

    ResultSet rs = null;
    StringBuffer sb = new StringBuffer(256);
    sb.append("                                   Usage Report").append(sLineSeparator);
    sb.append("------------------------------------------------------------------------------").append(sLineSeparator);
    sb.append("                                 Usage type : ");
    try
    {
      smt = con.createStatement();
      // Only the first summary row is read.
      rs = smt.executeQuery("select *from pr_usage_summary");
      if(rs.next())
      {
        String usageType = rs.getString(1);
        if( usageType.equals(USAGE_DAILY) )  sb.append("Daily");
        else if( usageType.equals(USAGE_WEEKLY) )  sb.append("Weekly");
        else if( usageType.equals(USAGE_MONTHLY) ) sb.append("Monthly");
        else if( usageType.equals(USAGE_QUARTERLY) )  sb.append("Quarterly");
        sb.append(sLineSeparator);
        sb.append("                         Usage Period Start : ").append(rs.getDate(2)).append(sLineSeparator);
        sb.append("                           Usage Period End : ").append(rs.getDate(3)).append(sLineSeparator);
        sb.append("                        Report Generated On : ").append(rs.getDate(4)).append(sLineSeparator);
        sb.append("                           Peak Hour Of Use : ");
      // hour of the peak timestamp, numbered from 1

       calendar.setTimeInMillis((rs.getTimestamp(5)).getTime());
       // One is added so the number matches the hour numbering in writeData, where hour n is
       // stored as n-1.
       sb.append(calendar.get(Calendar.HOUR)+1).append(sLineSeparator);
       sb.append("                            Peak Hour Users : ").append(rs.getInt(6)).append(sLineSeparator);
       sb.append("                           Day Of Peak Hour : ").append(dateFormat.format(calendar.getTime())).append(sLineSeparator);
       sb.append("                            Peak Day Of Use : ").append(rs.getDate(7)).append(sLineSeparator);
       sb.append("                             Peak Day Users : ").append(rs.getInt(8)).append(sLineSeparator);
       sb.append("                       Total Distinct Users : ").append(rs.getInt(9)).append(sLineSeparator);
       sb.append("                    Distinct Sporadic Users : ").append(rs.getInt(10)).append(sLineSeparator);
       sb.append("                  Distinct Occasional Users : ").append(rs.getInt(11)).append(sLineSeparator);
       sb.append("                     Distinct Regular Users : ").append(rs.getInt(12)).append(sLineSeparator);
       sb.append("                   Named Users Interactions : ").append(rs.getInt(13)).append(sLineSeparator);
       sb.append("                     Web Users Interactions : ").append(rs.getInt(14)).append(sLineSeparator);
       sb.append("                 Service Users Interactions : ").append(rs.getInt(15)).append(sLineSeparator);
       sb.append("                    Named Users Invocations : ").append(rs.getInt(16)).append(sLineSeparator);
       sb.append("                      Web Users Invocations : ").append(rs.getInt(17)).append(sLineSeparator);
       sb.append("                  Service Users Invocations : ").append(rs.getInt(18)).append(sLineSeparator);
       sb.append("NoInvocation assertion - flow - named users : ").append(rs.getInt(19)).append(sLineSeparator);
       sb.append("NoInvocation assertion - user - named users : ").append(rs.getInt(20)).append(sLineSeparator);
       sb.append("  NoInvocation assertion - flow - web users : ").append(rs.getInt(21)).append(sLineSeparator);
       sb.append("  NoInvocation assertion - user - web users : ").append(rs.getInt(22)).append(sLineSeparator);
       sb.append("   NoInvocation assertion - flow - services : ").append(rs.getInt(23)).append(sLineSeparator);
       sb.append("   NoInvocation assertion - user - services : ").append(rs.getInt(24)).append(sLineSeparator);
      }
      System.out.println(sb);
    }
    catch (SQLException se)
    {
      smt = null;
      con = null;
      se.printStackTrace();
    }
  }
  
  /*
   * Description: This method computes the expected usage summary based on the
                  license parameters and usage data generated 
   */

  
  public static void computeExpectedValues(String name){
    LicenseParameters lp = LicenseParameters.getInstance(name);
    LicenseParameters.MeasuredUserType userTypes[] = lp.getUserTypes();
    boolean ruleUseForcesRegular = lp.isRuleUseForcesRegular();
    int regularUsers = 0;
    int occasionalUsers = 0;
    int sporadicUsers = 0;
    int totalDistinctUsers = 0;
    int namedUsersInteractions = 0;
    int namedUsersInvocations = 0;
    int noNamedUserInvocations = 0;
    int noNamedFlowInvocations = 0;
    int webUsersInteractions = 0;
    int webUsersInvocations = 0;
    int noWebUserInvocations = 0;
    int noWebFlowInvocations = 0;
    int serviceUsersInteractions = 0;
    int serviceUsersInvocations = 0;
    int noServiceUserInvocations = 0;
    int noServiceFlowInvocations = 0;
    int occMinHoursPerDay = 0;
    int occMaxHoursPerDay = 0;
    int occMinHoursPerPeriod = 0;
    int regMinHoursPerDay = 0;
    int regMaxHoursPerDay = 0;
    int regMinHoursPerPeriod = 0;
    for(int i=0;i<userTypes.length;i++){
      if(userTypes[i].mTypeName.equals("Regular")){
        regMaxHoursPerDay = userTypes[i].mMaxHoursPerDay;
        regMinHoursPerDay = userTypes[i].mMinHoursPerDay;
        regMinHoursPerPeriod = userTypes[i].mMinHoursPerPeriod;
      }
      else if(userTypes[i].mTypeName.equals("Occasional")){
        occMaxHoursPerDay = userTypes[i].mMaxHoursPerDay;
        occMinHoursPerDay = userTypes[i].mMinHoursPerDay;
        occMinHoursPerPeriod = userTypes[i].mMinHoursPerPeriod;
      }
    }
    // for each users.
    for(int idx = 0;idx < userCount;++idx)
    {
      // User type comes from the name prefix, the same way generateData assigns it.
      if(users[idx].substring(0,3).equals("Use"))
      {
        // A user who may check out rules counts as Regular regardless of hours, but only when the
        // license says rule use forces Regular.
        if(ruleUseForcesRegular   && operations[idx][MAY_CHECKOUT_RULES]==1)
        {
          regularUsers++;
        }
        else if(operations[idx][MODIFIED_RULES] > 0)
        {
          regularUsers++;
        }
        else if(operations[idx][USAGE_HOURS] > 0 ){
          // When no per-period minimums are set, users are classified by their busiest day.
          // Otherwise they are classified by their total hours in the period.
          if(regMinHoursPerPeriod == 0 && occMinHoursPerPeriod == 0)
          {
              if(operations[idx][DAY_MAX_USAGE_HOURS]>=regMinHoursPerDay && operations[idx][DAY_MAX_USAGE_HOURS]<=regMaxHoursPerDay)
              {
                  regularUsers++;
              }
              else if(operations[idx][DAY_MAX_USAGE_HOURS] >occMinHoursPerDay && operations[idx][DAY_MAX_USAGE_HOURS] <= occMaxHoursPerDay)
              {
                  occasionalUsers++;
              }
              
          }
          else{
              // The Regular check comes first, so a user who meets both minimums counts as
              // Regular.
              if(operations[idx][USAGE_HOURS]>=regMinHoursPerPeriod)
              {
                  regularUsers++;
              }
              else if(operations[idx][USAGE_HOURS]>=occMinHoursPerPeriod)
              {
                  occasionalUsers++;
              }
              else
              {
                  sporadicUsers++;
              }
          }
        }
        namedUsersInteractions += operations[idx][INTERACTIONS];
        namedUsersInvocations += operations[idx][INVOCATIONS];
        noNamedUserInvocations += operations[idx][NO_INVOCATION_USER];
        noNamedFlowInvocations += operations[idx][NO_INVOCATION_FLOW];
       }
      else if(users[idx].substring(0,3).equals("Ser"))
      {
        serviceUsersInteractions += operations[idx][INTERACTIONS];
        serviceUsersInvocations += operations[idx][INVOCATIONS];
        noServiceUserInvocations += operations[idx][NO_INVOCATION_USER];
        noServiceFlowInvocations += operations[idx][NO_INVOCATION_FLOW];
      }
      else if(users[idx].substring(0,3).equals("Web"))
      {
        webUsersInteractions += operations[idx][INTERACTIONS];
        webUsersInvocations += operations[idx][INVOCATIONS];
        noWebUserInvocations += operations[idx][NO_INVOCATION_USER];
        noWebFlowInvocations += operations[idx][NO_INVOCATION_FLOW];
      }
    }
    
    // Only named users are counted in the distinct totals. Service and web users are left out.
    totalDistinctUsers = regularUsers + occasionalUsers + sporadicUsers;
        
    StringBuffer sb = new StringBuffer(256);
    sb.append("                             Expected Usage Report ").append(sLineSeparator);
    sb.append("-------------------------------------------------------------------------").append(sLineSeparator);
    sb.append("                                 Usage type : ");
    if( usageDataGeneratingType.equals(USAGE_DAILY) )  sb.append("Daily");
    else if( usageDataGeneratingType.equals(USAGE_WEEKLY) )  sb.append("Weekly");
    else if( usageDataGeneratingType.equals(USAGE_MONTHLY) ) sb.append("Monthly");
    else if( usageDataGeneratingType.equals(USAGE_QUARTERLY) )  sb.append("Quarterly");
    sb.append(sLineSeparator);
    sb.append("                         Usage Period Start : ").append(dateFormat.format(periodStartDate)).append(sLineSeparator);
    sb.append("                           Usage Period End : ").append(dateFormat.format(periodEndDate)).append(sLineSeparator);
    sb.append("                        Report Generated On : ").append(dateFormat.format(new Date())).append(sLineSeparator);
    sb.append("                           Peak Hour Of Use : ").append(peakHour).append(sLineSeparator);
    sb.append("                            Peak Hour Users : ").append(peakHourUsers).append(sLineSeparator);
    sb.append("                           Day Of Peak Hour : ").append(dayOfPeakHour).append(sLineSeparator);
    sb.append("                            Peak Day Of Use : ").append(peakDay).append(sLineSeparator);
    sb.append("                             Peak Day Users : ").append(peakDayUsers).append(sLineSeparator);
    sb.append("                       Total Distinct Users : ").append(totalDistinctUsers).append(sLineSeparator);
    sb.append("                    Distinct Sporadic Users : ").append(sporadicUsers).append(sLineSeparator);
    sb.append("                  Distinct Occasional Users : ").append(occasionalUsers).append(sLineSeparator);
    sb.append("                     Distinct Regular Users : ").append(regularUsers).append(sLineSeparator);
    sb.append("                   Named Users Interactions : ").append(namedUsersInteractions).append(sLineSeparator);
    sb.append("                     Web Users Interactions : ").append(webUsersInteractions).append(sLineSeparator);
    sb.append("                 Service Users Interactions : ").append(serviceUsersInteractions).append(sLineSeparator);
    sb.append("                    Named Users Invocations : ").append(namedUsersInvocations).append(sLineSeparator);
    sb.append("                      Web Users Invocations : ").append(webUsersInvocations).append(sLineSeparator);
    sb.append("                  Service Users Invocations : ").append(serviceUsersInvocations).append(sLineSeparator);
    sb.append("NoInvocation assertion - flow - named users : ").append(noNamedFlowInvocations).append(sLineSeparator);
    sb.append("NoInvocation assertion - user - named users : ").append(noNamedUserInvocations).append(sLineSeparator);
    sb.append("  NoInvocation assertion - flow - web users : ").append(noWebFlowInvocations).append(sLineSeparator);
    sb.append("  NoInvocation assertion - user - web users : ").append(noWebUserInvocations).append(sLineSeparator);
    sb.append("   NoInvocation assertion - flow - services : ").append(noServiceFlowInvocations).append(sLineSeparator);
    sb.append("   NoInvocation assertion - user - services : ").append(noServiceUserInvocations).append(sLineSeparator);
    System.out.println(sb);
    sb = null;

  }
}
