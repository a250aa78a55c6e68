/*
 * Holds one scripted request (HTTP method, target document, header properties, post values or raw
 * post text, and scoring role) along with the TestResult that records its run. ScriptRunner fills
 * the package-private fields straight from the XML and then calls isValid. isValid checks and
 * normalizes those fields and also writes to the suite: it fixes the result URL and claims the
 * suite's baseline slot.
 */
package com.lanritec.belvarex.perftest;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TestElement
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: TestElement.java,v 1.5 2006/04/26 21:11:03 builder Exp $");

  /**
   * Score roles; ADDSCORE is the constructor default, and showConfiguration treats any unknown
   * value like it.
   */
  public static final int TEST_BASELINE = 0;
  public static final int TEST_OMITSCORE = 1;
  public static final int TEST_ADDSCORE = 2;

  boolean  mEnabled = true;
  int      mScoreType;
  String   mTestId = "";
  String   mDescription = "";
  String   mDocument = "";
  /**
   * Has no default; ScriptRunner sets it from the method attribute, which is an empty string when
   * absent and then fails the check in isValid.
   */
  String   mMethod;
  Map      mHeaders = new HashMap();
  Map      mPostValues = new HashMap();
  String   mPostData = null;

  TestResult mResult;

  /**
   * Constructor 
   */
  public TestElement() {
    mScoreType = TEST_ADDSCORE;   // set a default value
    mResult = new TestResult();
  }

  /**
   * Check the internal data for consistency -- but insist only
   * on what clashes with implementation -- not what's questionable
   * (like script content based on ordinal number of test in test suite)
   */
  public boolean isValid(int aTestNum, PrintStream out, TestSuite aSuite) {
    boolean okay = true;
    // The comparison is case-sensitive, so get or Post is rejected.
    if (!mMethod.equals("GET") && !mMethod.equals("POST")) {
      out.println("Configuration problem for test " + aTestNum +
		  ": unsupported HTTP method");
      okay = false;
    }
    // Blank post text is treated as none, so later code can rely on null meaning there is no text.
    if (mPostData != null && mPostData.length() == 0)
      mPostData = null;
    if (mPostData != null && !mPostValues.isEmpty()) {
      out.println("Configuration problem for test " + aTestNum +
		  ": postdata text will override post values");
      // but it's not enough to stop it from running
    }
    // The URL is fixed now from the suite's server URL as it stands at this moment; a server value
    // H and document a/b give H/a/b.
    mResult.mUrlUsed = aSuite.mServerURL + "/" + mDocument;
    // Only the first baseline test takes the slot; a second one fails validation.
    if (mScoreType == TEST_BASELINE) {
      if (aSuite.mBaselineTest == null) {
	aSuite.mBaselineTest = this;
      }
      else {
	out.println("Configuration problem for test " + aTestNum +
		    ": duplicate baseline test specified");
	okay = false;
      }
    }
    return okay;
  }

  /**
   * Show the test element's configuration in a readable form
   * Presented with the test number for descriptive purposes
   */
  public void showConfiguration(int aTestNum, PrintStream out) {
    out.println("========== Test number " + aTestNum);
    out.println("    enabled = " + (mEnabled ? "true" : "false"));
    out.println("description = " + mDescription);
    out.println("   document = " + mDocument);
    out.println("     method = " + mMethod);

    switch(mScoreType) {
    case TEST_BASELINE:
      out.println("test score is baseline for comparison");
      break;
    case TEST_OMITSCORE:
      out.println("test score omitted from overall computation");
      break;
    default:
      out.println("test score contributes to overall computation");
    }

    // HashMap iteration order is unspecified, so these entries may print in any order.
    if (!mHeaders.isEmpty()) {
      Set valSet = mHeaders.entrySet();
      Iterator ihd = valSet.iterator();
      out.println("Header properties to set:");
      while (ihd.hasNext()) {
	Map.Entry oneDatum = (Map.Entry) ihd.next();
	out.println("\t" + oneDatum.getKey() + " = " +
		    oneDatum.getValue());
      }
    }
    if (!mPostValues.isEmpty()) {
      Set valSet = mPostValues.entrySet();
      Iterator ipd = valSet.iterator();
      out.println("Post data values to set:");
      while (ipd.hasNext()) {
	Map.Entry oneDatum = (Map.Entry) ipd.next();
	out.println("\t" + oneDatum.getKey() + " = " +
		    oneDatum.getValue());
      }
    }
    if (mPostData != null) {
      out.println("Post data text ====== begin ======");
      out.println(mPostData);
      out.println("Post data text ======  end  ======");
    }
  }
}
