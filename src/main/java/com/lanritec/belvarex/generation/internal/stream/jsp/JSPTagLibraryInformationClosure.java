/*
 * Captures a tag library descriptor, a parser and an input stream so the parse can run later, as
 * one call to run(). The constructor only stores the three references; run is what reads the
 * descriptor.
 */
package com.lanritec.belvarex.generation.internal.stream.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.InputStream;
import java.security.PrivilegedExceptionAction;

/**
 * Parses a tag library descriptor inside doPrivileged when a security manager is installed; the
 * JSPException of the parse comes back wrapped in a PrivilegedActionException.
 */
final class JSPTagLibraryInformationClosure implements PrivilegedExceptionAction
{
  static final String VERSION = ModuleVersion.register("$Id: JSPTagLibraryInformationClosure.java $");

  private final JSPTagLibraryInformation mInfo;
  private final JSPParserUtilities mParserUtils;
  private final InputStream mIn;

  JSPTagLibraryInformationClosure(JSPTagLibraryInformation aInfo, JSPParserUtilities aParserUtils, InputStream aIn)
  {
    mInfo = aInfo;
    mParserUtils = aParserUtils;
    mIn = aIn;
  }

  public Object run() throws Exception
  {
    // The descriptor's URI goes to the parser along with the stream. This class never closes mIn
    // itself.
    return mParserUtils.parseXMLDocument(mInfo.getURI(), mIn);
  }
}
