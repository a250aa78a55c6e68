/*
 * Reads an XML performance-test script into a TestSuite and then runs it from the command line.
 * The constructor builds a DOM parser once. parseScript copies header attributes into the suite's
 * settings and turns each test element into a TestElement, keeping only those that pass isValid.
 * main calls parseScript before it reads any option, so command-line values overwrite header
 * values, and the -s selection is applied to the parsed tests last, just before runSuite. The
 * suite object is the state that all of these steps share.
 */
package com.lanritec.belvarex.perftest;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.XMLUtils;

import java.io.File;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScriptRunner
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: ScriptRunner.java,v 1.5 2006/04/26 21:11:03 builder Exp $");

  /**
   * Gates the diagnostic notes and configuration dumps in parseScript; nothing in this class ever
   * sets it to true.
   */
  private static boolean doDiag = false;
    
  /**
   * Built once in the constructor and reused by parseScript; if it cannot be built, the process
   * has already exited.
   */
  private DocumentBuilder mDocBuilder = null;
  /**
   * Receives header settings and valid tests during parseScript; main then overrides some of its
   * fields and runs it.
   */
  private TestSuite mSuite;

  /**
   * Constructor -- initializes XML parser, instantiates test suite
   */
  public ScriptRunner() {
    try {
      DocumentBuilderFactory dbf =
	DocumentBuilderFactory.newInstance();
      // external entities are not resolved in script files
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      mDocBuilder = dbf.newDocumentBuilder();
    } catch (Exception e) {
      // If the factory rejects either feature or cannot build a parser, control lands here and the
      // process exits with status 1 instead of continuing without a parser.
      System.err.println("Unable to initialize xml parser DocumentBuilder");
      System.exit(1);
    }

    mSuite = new TestSuite();
  }

  /**
   * Parse the file and create an internal representation
   * @param filename  spec for the XML script file
   * @param out       stream for error/diagnostic output
   * @return true if parsing was successful, false if fatal errors
   */
  public boolean parseScript(String filename, PrintStream out)
    throws Exception
    {
      // Parse and I/O errors are not caught here; they propagate to the caller, and in main they
      // end in the stack trace print.
      Document doc = mDocBuilder.parse(new File(filename));
      Element root = doc.getDocumentElement();

      // Every header part is optional: a missing element leaves the suite's current values
      // untouched and only prints a note when diagnostics are on.
      Element header = XMLUtils.getChildElement(root,"header");
      if (header == null) {
	if (doDiag)
	  out.println("No header specified");
      }
      else {
	mSuite.mDescription = header.getAttribute("description");

	Element headurl = XMLUtils.getChildElement(header,"url");
	if (headurl == null) {
	  if (doDiag)
	    out.println("No url information in header");
	}
	else {
	  mSuite.mServerURL = headurl.getAttribute("host");
	}

	Element headlog = XMLUtils.getChildElement(header,"log");
	if (headlog == null) {
	  if (doDiag)
	    out.println("No log information in header");
	}
	else {
	  // getAttribute returns an empty string for a missing attribute, so an absent or unrecognized
	  // value matches no case and the setting stays; true maps to +1, false to 0 and once to -1.
	  String theValue = headlog.getAttribute("output");
	  if (theValue.equals("true"))
	    mSuite.mShowOutput = +1;
	  else
	    if (theValue.equals("false"))
	      mSuite.mShowOutput = 0;
	    else
	      if (theValue.equals("once"))
		mSuite.mShowOutput = -1;

	  theValue = headlog.getAttribute("errors");
	  if (theValue.equals("true"))
	    mSuite.mShowErrors = true;
	  else
	    if (theValue.equals("false"))
	      mSuite.mShowErrors = false;

	  theValue = headlog.getAttribute("results");
	  if (theValue.equals("true"))
	    mSuite.mShowResults = true;
	  else
	    if (theValue.equals("false"))
	      mSuite.mShowResults = false;
	}

	Element headrun = XMLUtils.getChildElement(header,"run");
	if (headrun == null) {
	  if (doDiag)
	    out.println("No run information in header");
	}
	else {
	  // Only repeat or duration switch the mode; any other value, including none, keeps the
	  // current one.
	  String theValue = headrun.getAttribute("use");
	  if (theValue.equals("repeat"))
	    mSuite.mTimed = false;
	  else
	    if (theValue.equals("duration"))
	      mSuite.mTimed = true;

	  // A missing attribute gives an empty string, which parseInt rejects, so the default
	  // survives; values such as 0 or -5 are stored as given, unlike the -r, -d and -t options,
	  // which reject values below 1.
	  theValue = headrun.getAttribute("repeat");
	  try {
	    int intValue = Integer.parseInt(theValue);
	    mSuite.mRepeatCount = intValue;
	  }
	  catch (NumberFormatException ex) {
	    // just use the default value
	  }

	  theValue = headrun.getAttribute("duration");
	  try {
	    int intValue = Integer.parseInt(theValue);
	    mSuite.mRunTime = intValue;
	  }
	  catch (NumberFormatException ex) {
	    // just use the default value
	  }

	  theValue = headrun.getAttribute("threads");
	  try {
	    int intValue = Integer.parseInt(theValue);
	    mSuite.mNumThreads = intValue;
	  }
	  catch (NumberFormatException ex) {
	    // ignore -- use the default value
	  }
	}
	if (doDiag)
	  mSuite.showConfiguration(out);
      }

      // at this point, we collect the array of tests to be run
      int numTest = 0;
      // getElementsByTagName matches test elements at any depth below the root, in document order,
      // not only direct children.
      NodeList allTests = root.getElementsByTagName("test");
      if (allTests.getLength() == 0) {
	out.println("No tests specified -- script cannot be run");
	return false;
      }
      for (int i = 0; i < allTests.getLength(); i++) {
	// Every test element is counted, valid or not, so messages refer to its position in the file;
	// if the second of three is rejected, the third is still reported as test 3.
	numTest++; // ordinal number of test element within script
	Element oneTest = (Element) allTests.item(i);
	TestElement theTest = new TestElement();
	// Any value other than true or false keeps the TestElement default, which is enabled.
	String theValue = oneTest.getAttribute("enable");
	if (theValue.equals("true"))
	  theTest.mEnabled = true;
	else
	  if (theValue.equals("false"))
	    theTest.mEnabled = false;

	// A missing or unrecognized score keeps the constructor default, TEST_ADDSCORE.
	theValue = oneTest.getAttribute("score");
	if (theValue.equals("base"))
	  theTest.mScoreType = TestElement.TEST_BASELINE;
	else
	  if (theValue.equals("omit"))
	    theTest.mScoreType = TestElement.TEST_OMITSCORE;
	  else
	    if (theValue.equals("add"))
	      theTest.mScoreType = TestElement.TEST_ADDSCORE;

	theTest.mTestId =
	  oneTest.getAttribute("id");
	theTest.mDescription =
	  oneTest.getAttribute("description");
	theTest.mDocument =
	  oneTest.getAttribute("document");
	theTest.mMethod =
	  oneTest.getAttribute("method");

	// Like the test lookup, this finds property elements nested anywhere inside the test.
	NodeList allHeaderData =
	  oneTest.getElementsByTagName("property");
	// NodeList.item returns null once the index reaches the list length, which is what ends this
	// open loop; a repeated name overwrites the earlier value in the map.
	for (int hIdx = 0; ; hIdx++) {
	  Element oneDatum =
	    (Element) allHeaderData.item(hIdx);
	  if (oneDatum == null)
	    break;
	  theTest.mHeaders.put(oneDatum.getAttribute("name"),
			       oneDatum.getAttribute("value"));
	}

	NodeList allPostData =
	  oneTest.getElementsByTagName("post");
	// Post elements are gathered the same way, and a duplicate name keeps the last value.
	for (int pIdx = 0; ; pIdx++) {
	  Element onePost =
	    (Element) allPostData.item(pIdx);
	  if (onePost == null)
	    break;
	  theTest.mPostValues.put(onePost.getAttribute("name"),
				  onePost.getAttribute("value"));
	}

	// Only the first direct postdata child is read; its first child that is not blank whitespace
	// is taken as the text, whether a CDATA section or a plain text node.
	Element postData = XMLUtils.getChildElement(oneTest,"postdata");
	if (postData != null) {
	  String elemData = null;
	  if (postData.hasChildNodes()) {
	    Node maybeCDATA = postData.getFirstChild();
	    // Blank text nodes are skipped, but the last sibling is kept even if it is blank. A
	    // newline, a CDATA section and another newline stop on the CDATA; a postdata holding only
	    // spaces ends on that text, which trims to an empty string that isValid later turns into
	    // null.
	    while (maybeCDATA != null && maybeCDATA.getNodeType() == Node.TEXT_NODE
		   && maybeCDATA.getNodeValue().trim().length() == 0
		   && maybeCDATA.getNextSibling() != null)
	      maybeCDATA = maybeCDATA.getNextSibling();
	    if (maybeCDATA != null)
	      elemData = maybeCDATA.getNodeValue();
	  }
	  else {
	    // Under DOM an element node's value is null, so an empty postdata leaves mPostData unset.
	    elemData = postData.getNodeValue();
	  }
	  if (elemData != null)
	    theTest.mPostData = elemData.trim();
	}

	// only tests that pass the consistency check are added to the suite
	if (theTest.isValid(numTest, out, mSuite)) {

	  mSuite.mTests.add(theTest);

	  if (doDiag)
	    theTest.showConfiguration(numTest,out);
	}
      }
      // Rejected tests were reported by isValid and dropped; if every test was rejected, the
      // script cannot run.
      if (mSuite.mTests.size() == 0) {
	out.println("No valid tests found -- script cannot be run");
	return false;
      }
      // isValid registers the first test scored as base on the suite as a side effect; these
      // messages are only warnings, and parsing still succeeds.
      if (mSuite.mBaselineTest == null)
	out.println("No baseline test found, performance ratios not meaningful");
      else
	if (!mSuite.mBaselineTest.mEnabled)
	  out.println("Baseline test disabled, performance ratios not meaningful");

      return true;
    }

  /**
   * Expects the script path first, then options as flag and value pairs; the script is parsed
   * before any option is read.
   */
  public static void main(String args[]) {
    if (args.length < 1) {
      usage();
      return;
    }
    try {
      String filename = args[0];
      String selectIDs = null;

      ScriptRunner runner = new ScriptRunner();
      runner.parseScript(filename, System.out);

      int numArgs = args.length;
      for (int curArg = 1; curArg < numArgs; curArg++) {
	// Only the second character of each flag is examined, so -host behaves like -h, and every flag
	// consumes the argument after it as its value.
	if (args[curArg].charAt(0) != '-') {
	  System.err.println("Invalid option " + args[curArg]);
	  usage();
	  return;
	}
	char option = args[curArg].charAt(1);
	// Steps past the flag to its value; when the flag is the last argument, args[curArg-1] names
	// it in the message.
	if (++curArg >= numArgs) {
	  System.err.println("Missing value for option " + args[curArg-1]);
	  usage();
	  return;
	}
	int iValue;
	String oValue;
	switch(option) {

	case 'h' : // this url (host) overrides header spec
	  runner.mSuite.mServerURL = args[curArg];
	  break;

	case 'f' : // filename for output in CSV format
	  runner.mSuite.mCsvFileSpec = args[curArg];
	  break;

	case 'p' : // DB properties file
	  runner.mSuite.mDBPropFile = args[curArg];
	  break;

	case 's' : // select which tests to run
	  selectIDs = args[curArg];
	  break;

	case 'o' : // display output
	  // Accepts the same three words as the header's log output attribute; any other word leaves
	  // the setting as it is.
	  oValue = args[curArg];
	  if (oValue.equals("true")) {
	    runner.mSuite.mShowOutput = +1;
	  }
	  else
	    if (oValue.equals("false")) {
	      runner.mSuite.mShowOutput = 0;
	    }
	    else
	      if (oValue.equals("once")) {
		runner.mSuite.mShowOutput = -1;
	      }
	  break;

	case 't' : // number of threads to run the suite
	  // getInteger yields -1 for non-numeric text, so the check below rejects both bad text and
	  // numbers below 1.
	  iValue = getInteger(args[curArg]);
	  if (iValue <= 0) {
	    System.err.println("Invalid value for -t: " + args[curArg]);
	    usage();
	    return;
	  }
	  runner.mSuite.mNumThreads = iValue;
	  if (iValue != 1)
	    System.err.println("Warning -- only single thread logic currently implemented");
	  break;

	case 'r' : // repeat count overrides header spec
	  iValue = getInteger(args[curArg]);
	  if (iValue <= 0) {
	    System.err.println("Invalid value for -r: " + args[curArg]);
	    usage();
	    return;
	  }
	  runner.mSuite.mRepeatCount = iValue;
	  // Both -r and -d also set the run mode, so when both are given the later one decides it; for
	  // example, -r 10 -d 60 ends up as a timed run of 60.
	  runner.mSuite.mTimed = false;
	  break;

	case 'd' : // duration overrides header spec
	  iValue = getInteger(args[curArg]);
	  if (iValue <= 0) {
	    System.err.println("Invalid value for -d: " + args[curArg]);
	    usage();
	    return;
	  }
	  runner.mSuite.mRunTime = iValue;
	  runner.mSuite.mTimed = true;
	  break;

	default :
	  System.err.println("Unrecognized option " + args[curArg-1]);
	  usage();
	  return;

	}
      }

      // Selection runs after all options are read, so a single -s list decides which tests run,
      // even re-enabling tests the script marked disabled.
      if (selectIDs != null) {
	// first disable all the tests
	Iterator iTests = runner.mSuite.mTests.iterator();
	while (iTests.hasNext()) {
	  TestElement oneTest = (TestElement) iTests.next();
	  oneTest.mEnabled = false;
	}
	// next enable just the tests we want
	StringTokenizer st = new StringTokenizer(selectIDs,",");
	while (st.hasMoreTokens()) {
	  String oneID = st.nextToken();
	  TestElement oneTest = runner.mSuite.findTestById(oneID);
	  if (oneTest != null) {
	    oneTest.mEnabled = true;
	  }
	  else {
	    System.err.println("Unknown test id \"" + oneID + "\" ignored");
	  }
	}
      }

      runner.mSuite.runSuite(System.out);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns -1 for text that does not parse; callers treat any value below 1 as invalid, so an
   * explicit -1 is rejected the same way.
   */
  private static int getInteger(String aValue) {
    try {
      int intValue = Integer.parseInt(aValue);
      return intValue;
    }
    catch (NumberFormatException ex) {
      return -1;
    }
  }
   
  /**
   * Printed to standard error whenever main rejects its arguments, after which main returns
   * without running the suite.
   */
  private static void usage() {
    System.err.println("Usage: " + 
		       "com.lanritec.belvarex.perftest.ScriptRunner script.xml");
    System.err.println("    " + 
		       "[-h hosturl] [-r repeatcount] [-d seconds] [-t threads]");
    System.err.println("    " + 
		       "[-f csvfile] [-p dbpropfile] [-s listofIDs] [-o true|false|once]");
    System.err.println("    specify either repeat count OR duration in seconds");
    System.err.println("    multiple threads not yet implemented");
  }

}
