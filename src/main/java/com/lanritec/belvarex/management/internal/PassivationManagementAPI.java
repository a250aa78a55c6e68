package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.session.internal.mgmt.PREnvironment;
import com.lanritec.belvarex.session.internal.mgmt.PRNodeImpl;
import com.lanritec.belvarex.session.internal.mgmt.PRThreadImpl;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;

import java.util.Iterator;

/**
 * Provides methods to perform passivation management tasks
 */
public class PassivationManagementAPI extends ManagementAPIHelper 
{
  public static final String COPYRIGHT = "Copyright (c) 2005 Pegasystems Inc.";

  public static final String VERSION = ModuleVersion.register("$Id: PassivationManagementAPI.java,v 1.4 2006/04/26 21:10:09 devuser5 Exp $");
  private static final LogHelper oLog = new LogHelper(PassivationManagementAPI.class);


  // RETURNED XML TAGS, ATTRIBUTES 
  private static final String PASSIVATION_DETAILS = "PassivationDetails";
  private static final String PASSIVATED_REQUESTORS = "PassivatedRequestors";
  private static final String REQUESTOR = "Requestor";
  private static final String OPERATOR = "Operator";
  private static final String REQUESTOR_ID = "RequestorID";
  private static final String LABEL = "Label";
  private static final String CREATED = "Created";
  private static final String EXPIRES = "Expires";
  private static final String SAVED_THREADS = "SavedThreads";
  private static final String THREAD = "Thread";
  private static final String SYSTEM = "System";
  private static final String THREAD_NAME = "ThreadName";
  
  // Obtain the node container
  private static final PRNodeImpl oNode = (PRNodeImpl)PRNodeImpl.getInstance();

  /**
   * Lists the requestors having passivation records in the database.<br>
   * The optional parameter <emph>aOperator</emph> is a substring
   * pattern to filter the operators.
   * "%" and "_" can be used to specify wildcard characters, as in the SQL "like" clause.
   * The optional parameter <emph>aRequestor</emph> is a substring to filter
   * the requestor string; it is converted to upper case.
   * Up to <emph>aMaxRecords</emph> results are returned (100 when it is not given).
   * The passivation records hold no thread or page, so a thread or page filter cannot be met.
   * 
   * @ param String aOperator
   * @ param String aRequestor
   * @return String
   */
  public static String ListPassivatedRequestors(String aOperator, String aRequestor, String aThread, String aPage, String aMaxRecords) {
    if ((aThread != null && aThread.trim().length() > 0) || (aPage != null && aPage.trim().length() > 0)) {
      throw new UnsupportedOperationException("ListPassivatedRequestors: System-Requestor-Context records hold no thread or page to filter on");
    }
    StringBuffer sb = StringBufferFactory.acquire(3000);
    PRThreadImpl theThread;
    
    // The opening elements are written before the try block, so an error reply is appended after
    // them in the same buffer.
    initialize(sb, PASSIVATION_DETAILS);
    appendElementStart(sb, PASSIVATED_REQUESTORS);

    theThread = (PRThreadImpl )ThreadContainer.get();

    try {

      // Null or blank filters mean no filter, and the matching LIKE clause is left out of the
      // query.
      if ( aOperator == null ) aOperator = "";
      aOperator = aOperator.trim();
      
      if ( aRequestor == null ) aRequestor = "";
      // The requestor filter is upper-cased before matching; the operator filter keeps its case.
      aRequestor = aRequestor.trim().toUpperCase();

      ClipboardPage resultsPage;
      DatabaseImpl database = (DatabaseImpl)theThread.getDatabase();
      resultsPage = theThread.createPage("Code-Pega-List", "passivatedRequestors");

      int maxRecords = (aMaxRecords == null || aMaxRecords.trim().length() == 0) ? 100 : Integer.parseInt(aMaxRecords.trim());

      resultsPage.putString("pyMaxRecords", String.valueOf(maxRecords));

      if ( ! aOperator.equals("") ) {
        // Wrapping in % turns the input into a substring match. For example, "adm" becomes
        // "%adm%". Any % or _ the user enters still acts as a wildcard.
        resultsPage.putString("filterOperatorID", "%"+aOperator+"%");
      }

      if ( ! aRequestor.equals("") ) {
        resultsPage.putString("filterRequestor", "%"+aRequestor+"%");
      }

      // Filters are passed through clipboard properties referenced as {page.property} rather than
      // joined into the SQL text; the page names must match createPage.
      String query = 
          "SELECT pxOperator AS \"pxOperator\", pxRequestorId AS \"pxRequestorId\", pxLabel AS \"pxLabel\", "
        + "pxCreateDateTime AS \"pxCreateDateTime\", pxContextExpires AS \"pxContextExpires\" "
        + "FROM {Class: System-Requestor-Context} "
        + "WHERE pxObjClass='System-Requestor-Context' "
        + "" + ( aOperator.equals("") ? "" : "AND pxOperator LIKE {passivatedRequestors.filterOperatorID} " )
        + "" + ( aRequestor.equals("") ? "" : "AND pxRequestorId LIKE {passivatedRequestors.filterRequestor} " )
        + "ORDER BY pxCreateDateTime DESC";

      // The query is expected to cap rows at pyMaxRecords, which is 100.
      database.executeRDB(query, resultsPage);

      ClipboardProperty oResults;

      oResults = resultsPage.getProperty("pxResults");
      for (Iterator i = oResults.iterator(); i.hasNext();) {
        ClipboardPage oneRequestor = ((ClipboardProperty)i.next()).getPageValue();
        appendElementWithAtts(sb,REQUESTOR);

        appendAttribute(sb,OPERATOR, oneRequestor.getString("pxOperator"));
        appendAttribute(sb,REQUESTOR_ID, oneRequestor.getString("pxRequestorId"));
        appendAttribute(sb,LABEL, oneRequestor.getString("pxLabel"));
        appendAttribute(sb,CREATED, formatDate(oneRequestor.getDate("pxCreateDateTime")));
        appendAttribute(sb,EXPIRES, formatDate(oneRequestor.getDate("pxContextExpires")));
        appendElementWithAttsEnd(sb);
      }

      appendElementEnd(sb, PASSIVATED_REQUESTORS);
      finish(sb, PASSIVATION_DETAILS);

    } catch (DatabaseException dbe) {
      // Only DatabaseException is caught; other failures propagate to MB2EngineAccess, which turns
      // them into a fatal-error reply.
      String msg = "Exception occurred getting list of passivated requestors: " + dbe.getMessage();
      processException(sb, PASSIVATION_DETAILS, msg);
    }

    return(StringBufferFactory.exchangeForString(sb));
  }


  /**
   * Lists the saved thread records in the database.<br>
   * The optional parameter <emph>aOperator</emph> is a substring
   * pattern to filter the operators.
   * "%" and "_" can be used to specify wildcard characters, as in the SQL "like" clause.
   * The optional parameter <emph>aRequestor</emph> is a substring to filter
   * the requestor string; it is converted to upper case.
   * Up to 100 results are returned.
   * 
   * @ param String aOperator
   * @ param String aRequestor
   * @return String
   */
  public static String ListSavedThreads(String aOperator, String aRequestor) {
    StringBuffer sb = StringBufferFactory.acquire(3000);
    PRThreadImpl theThread;
    
    initialize(sb, PASSIVATION_DETAILS);
    appendElementStart(sb, SAVED_THREADS);

    theThread = (PRThreadImpl )ThreadContainer.get();

    try {

      if ( aOperator == null ) aOperator = "";
      aOperator = aOperator.trim();
      
      if ( aRequestor == null ) aRequestor = "";
      aRequestor = aRequestor.trim().toUpperCase();

      ClipboardPage resultsPage;
      DatabaseImpl database = (DatabaseImpl)theThread.getDatabase();
      resultsPage = theThread.createPage("Code-Pega-List", "savedThreads");

      int maxRecords = 100;

      resultsPage.putString("pyMaxRecords", String.valueOf(maxRecords));

      if ( ! aOperator.equals("") ) {
        resultsPage.putString("filterOperatorID", "%"+aOperator+"%");
      }

      if ( ! aRequestor.equals("") ) {
        // The pattern also requires at least two '!' after the requestor. For example, "ABC"
        // becomes "%ABC%!%!%".
        resultsPage.putString("filterRequestor", "%"+aRequestor+"%!%!%");	// Saved thread keys hold the requestor and thread name separated by '!'
      }

      String query = 
          "SELECT pxCreateOpName AS \"pxCreateOpName\", pxCreateOperator AS \"pxCreateOperator\", "
        + "pxCreateSystemID AS \"pxCreateSystemID\", pxInsName AS \"pxInsName\", "
        + "pxCreateDateTime AS \"pxCreateDateTime\" "
        + "FROM {Class: System-SavedPages} "
        + "WHERE pxObjClass = 'System-SavedPages' "
        + "" + ( aOperator.equals("") ? "" : "AND pxCreateOperator LIKE {savedThreads.filterOperatorID} " )
        + "" + ( aRequestor.equals("") ? "" : "AND pxInsName LIKE {savedThreads.filterRequestor} " )
        + "ORDER BY pxCreateDateTime DESC";

      database.executeRDB(query, resultsPage);

      ClipboardProperty oResults;

      oResults = resultsPage.getProperty("pxResults");
      for (Iterator i = oResults.iterator(); i.hasNext();) {
        ClipboardPage oneSavedThreadInfo = ((ClipboardProperty)i.next()).getPageValue();

		String insKey = oneSavedThreadInfo.getString("pxInsName");
		// The key is split as requestor!thread!rest. For example, "R1!T2!X" gives requestor "R1"
		// and thread name "T2". With no '!' both are "".
		int firstBangPos = insKey.indexOf('!');
		String requestor = ( firstBangPos >= 0 )	 ? insKey.substring(0, firstBangPos) : "";
		// When firstBangPos is -1 the search starts at 0, so a key without any '!' gives an empty
		// thread name.
		int secondBangPos = insKey.indexOf('!', firstBangPos+1);
		String threadName = ( secondBangPos >= 0 ) ? insKey.substring(firstBangPos+1, secondBangPos) : "";

        appendElementWithAtts(sb,THREAD);

        appendAttribute(sb,OPERATOR, oneSavedThreadInfo.getString("pxCreateOpName")+" "+oneSavedThreadInfo.getString("pxCreateOperator"));
        appendAttribute(sb,SYSTEM, oneSavedThreadInfo.getString("pxCreateSystemID"));
        appendAttribute(sb,REQUESTOR, requestor);
        appendAttribute(sb,THREAD_NAME, threadName);
        appendAttribute(sb,CREATED, formatDate(oneSavedThreadInfo.getDate("pxCreateDateTime")));
        appendElementWithAttsEnd(sb);
      }

      appendElementEnd(sb, SAVED_THREADS);
      finish(sb, PASSIVATION_DETAILS);

    } catch (DatabaseException dbe) {
      String msg = "Exception occurred getting list of saved threads: " + dbe.getMessage();
      processException(sb, PASSIVATION_DETAILS, msg);
    }

    return(StringBufferFactory.exchangeForString(sb));
  }


}
