package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.DeclarativeSupport;
import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoPublicAPI;
import com.lanritec.belvarex.exec.external.basic.RulesetList;
import com.lanritec.belvarex.exec.external.declare.infengine.cbi.AtomicChangeReference;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.LibraryMetadata;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.RuleSetSpecification;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Executable implements IExecutable, MapSerializer, com.lanritec.platform.executionengine.runtime.Runtime {
  protected static final LogHelper oLog = new LogHelper(Executable.class);
  protected final IPRThread mThread;
  private boolean mIsBackwardChaining;
  private boolean mIsPreventMissingPropertyException = false;
  private boolean mLastBooleanInterpretation = true;
  private static boolean gPerfLabETagsEnabled;

  /**
   * Used by HTTP services to check the caching headers (If-None-Match and If-
   * Modified-Since) and update the corresponding outgoing response headers (
   * ETag & LastModified). This method checks for the applicability of the
   * caching header and sees if the request was cacheable, based on the various
   * elements in that header.
   * <p>
   * Return value is dependent on whether the file should be treated as cached.
   * This is a TRUE of FALSE value. A result of TRUE implies that the file
   * should be treated as cached (exactly what the developer will do would
   * depend upon their requirements; most will return a stock "304 Not Modified"
   * response to the HTTP requestor). A result of FALSE implies that the calling
   * logic should continue to act as this file isn't cached by the user and the
   * request has been setup to send a new (fresh) version of the file (again,
   * the developer can decide how to customize this if they have special
   * requirements).
   * <p>
   * The users can, and should, generate and work with the caching headers
   * themselves if they want to. You only need to use this method if all of the
   * following are true:
   * <ul>
   * <li>You're handling a request from an HTTP service (and thus have access to
   * the pxRequest).
   * <li>Your rulesets are using the default method for generating the ETag HTTP
   * response header; this is the encoded ruleset list and the file's last
   * modified date.
   * </ul>
   * 
   * @param aLastModifiedDate The date value (as a long value) of when the file
   *          in question was last modified. It is written to the outgoing
   *          "LastModified" header and is part of the "ETag" header.
   * @param aFileLength The length of the file in question. The length of a
   *          file is used as an additional element when considering if a local
   *          browser's cache is still valid.
   * @return The Boolean result of whether this file should be considered cached
   *         by the browser.
   */
  @Override
  public boolean checkCachingHeaders(long aLastModifiedDate, long aFileLength) {
    IPRRequestor req = mThread.getRequestor();
    String sLastModifiedDate = Long.toString(aLastModifiedDate);
    // Create a new ETag string, a concatenation of the encoded ruleset list
    // and the lastModifiedDate parameter
    String sCalculatedETag = StringUtils.concat(0,req.getEncodedRuleSetList(), sLastModifiedDate);
    ClipboardProperty propIfNoneMatch = getIfPresent("pxRequestor.pxReqIfNoneMatch");
    ClipboardProperty propIfModifiedSince = getIfPresent("pxRequestor.pxReqIfModifiedSince");
    boolean bETagMatches = true; // TRUE if the cached etag matches; assume it
                                 // matches.
    boolean bFileMatches = true; // Boolean result; TRUE if file still considered
                                 // cached by user

    if (propIfNoneMatch == null && propIfModifiedSince == null)
      return false; // a safe bet

    String sETagValue = (propIfNoneMatch == null ? "" : propIfNoneMatch.getStringValue().trim());
    String sFileInfo = (propIfModifiedSince == null ? "" : propIfModifiedSince.getStringValue().trim());
    // Headers that are present but blank after trimming are treated the same as absent. No ETag or
    // LastModified header is written on this path either.
    if (sETagValue.length() == 0 && sFileInfo.length() == 0)
      return false; // we have neither of these values, so we
                    // shouldn't
                    // feel safe.

    // Only compare the ETag if the agent sent one
    if (sETagValue.length() != 0) {
      bETagMatches = sCalculatedETag.equals(sETagValue);
    }

    // Only compare the date/time values of the file (and not setup for ranges)
    // if there is date/time header value specified by the agent
    if (sFileInfo.length() != 0) {
      int nFileLength = -1; // Unknown file length (0 length is a valid measure)
      // If-Modified-Since may carry options after a ';', e.g. "date; length=1024". Only the part
      // before the first ';' is parsed as the date.
      int nOptionIndex = sFileInfo.indexOf(';');
      if (nOptionIndex != -1) {
        String sOptionString = sFileInfo.substring(nOptionIndex + 1);
        sFileInfo = sFileInfo.substring(0, nOptionIndex);

        // we have options, see if 'length' exists
        int nLengthStart = sOptionString.indexOf("length=");
        if (nLengthStart != -1) {
          // Skips the seven characters of "length=" so the index points at the first digit.
          nLengthStart += 7; // move index to point after '='
          int nSemiSep = sOptionString.indexOf(';', nLengthStart);
          int nCommaSep = sOptionString.indexOf(',', nLengthStart);
          String sNumericalLength = null;
          if (nSemiSep == -1 && nCommaSep == -1)
            sNumericalLength = sOptionString.substring(nLengthStart);
          else {
            // The length value ends at the nearer of the next ';' or ','. With neither present it
            // runs to the end of the option string, e.g. "length=1024, x" gives "1024".
            int nEndingPoint = -1;
            if (nSemiSep != -1 && nCommaSep != -1)
              nEndingPoint = (nSemiSep < nCommaSep ? nSemiSep : nCommaSep);
            else
              nEndingPoint = (nSemiSep != -1 ? nSemiSep : nCommaSep);

            sNumericalLength = sOptionString.substring(nLengthStart, nEndingPoint);
          }

          try {
            // A length that does not parse leaves nFileLength at -1 but still marks the file as
            // not matching. The date check below is still made, though its result cannot restore a
            // match.
            nFileLength = Integer.parseInt(sNumericalLength);
          } catch (NumberFormatException nfEx) {
            oLog.error("Internal Error: Problems encountered while parsing length element of If-Modified-Since: "
                + propIfModifiedSince.getStringValue());
            bFileMatches = false;
          }
        }
      }

      // now, we have the date portion
      Date dateReqHeader = PRDateFormat.parseHTTPDateTime(sFileInfo);
      if (dateReqHeader != null) {
        long lNormalizedFileTime = aLastModifiedDate;
        // Drops the sub-second part so the file time can be compared with an HTTP date, which
        // carries whole seconds only; e.g. 1700000000123 becomes 1700000000000.
        lNormalizedFileTime -= (lNormalizedFileTime % 1000);
        if (dateReqHeader.getTime() == lNormalizedFileTime) {
          // The length is compared only when the header supplied one. A date match with a
          // different length counts as changed.
          if (nFileLength != -1 && aFileLength != nFileLength)
            bFileMatches = false;
        } else {
          bFileMatches = false;
        }
      } else {
        oLog.error("Internal Error: Problems encountered while parsing date element of If-Modified-Since: "
            + propIfModifiedSince.getStringValue());
        bFileMatches = false;
      }
    }

    // Always write the ETag and LastModified response headers
    ClipboardPage responseHeaders = getProperty("pxRequestor.pyHTTPResponseHeaders").getPageValue();
    responseHeaders.putString("ETag", sCalculatedETag);
    responseHeaders.putString("LastModified", sLastModifiedDate);
    // When this static flag is set, every request that reaches here is reported as cached,
    // whatever the comparisons found. The response headers are still written first.
    if (gPerfLabETagsEnabled) {
      return true;
    }
    // Both checks must pass. A check whose header was absent stays true, so one matching header is
    // enough when the other was not sent.
    return (bETagMatches && bFileMatches);
  }

  /**
   * Returns the last recorded boolean interpretation.
   * 
   * @return The last recorded boolean interpretation; true until one is
   *         recorded.
   */
  @Override
  public boolean getLastBooleanInterpretation() {
    return mLastBooleanInterpretation;
  }

  /**
   * Sets up a page alias to reference a clipboard page, then returns an object
   * that can later be used to restore the original condition. See {@link #resetPageAlias(Object)} for
   * more information on usage.
   * 
   * @param aPageName The alias to use.
   * @param aPageReference The page it should reference.
   * @return The object reference for the old alias.
   */
  @Override
  public Object setPageAlias(String aPageName, String aPageReference) {
    if (aPageName == null || aPageName.length() == 0)
      throw new PRRuntimeError("Executable.setPageAlias-NameMissing");
    ClipboardPage thePage = null;
    // A null or empty reference leaves thePage null, so the alias is set to no page. A reference
    // that cannot be resolved throws instead.
    if ((aPageReference != null) && (aPageReference.length() > 0)) {
      thePage = findPage(aPageReference);
      if (thePage == null)
        throw new PRRuntimeError("Executable.setPageAlias-BadRef\t" + aPageReference);
    }
    return setPageAlias(aPageName, thePage);
  }

  /**
   * Sets up a page alias to reference a clipboard page, then returns an object
   * that can later be used to restore the original condition. See {@link #resetPageAlias(Object)} for
   * more information on usage.
   * 
   * @param aPageName The alias to use.
   * @param aPage The page it should reference.
   * @return The object reference for the old alias.
   */
  @Override
  public Object setPageAlias(String aPageName, ClipboardPage aPage) {
    if (aPageName == null || aPageName.length() == 0)
      throw new PRRuntimeError("Executable.setPageAlias-NameMissing");

    // The returned PageAlias holds the page that the alias named before this call. Passing it to
    // resetPageAlias restores that page.
    PageAlias result = new PageAlias();
    result.mName = aPageName;
    result.mPage = (ClipboardPage) mThread.changePageAlias(aPageName, aPage);
    return result;
  }

  /**
   * Restore a page alias to one set up by a setPageAlias method.
   * 
   * @param aPrevious The object that describes the old alias.
   */
  @Override
  public void resetPageAlias(Object aPrevious) {
    // Accepts a single PageAlias, an array or a Collection of them. Null elements are skipped, and
    // any other element type throws after the earlier elements have already been restored.
    if (aPrevious == null)
      return;
    if (aPrevious instanceof PageAlias) {
      mThread.changePageAlias(((PageAlias) aPrevious).mName, ((PageAlias) aPrevious).mPage);
    } else if (aPrevious instanceof Object[]) {
      Object[] array = (Object[]) aPrevious;
      // Entries are restored in array order. When the same name appears more than once, the last
      // entry wins.
      for (int idx = 0; idx < array.length; ++idx) {
        Object alias = array[idx];
        if (alias instanceof PageAlias) {
          mThread.changePageAlias(((PageAlias) alias).mName, ((PageAlias) alias).mPage);
        } else if (alias != null) {
          throw new PRRuntimeError("Executable.resetPageAlias-BadArgument\t" + alias.getClass().getName());
        }
      }
    } else if (aPrevious instanceof Collection) {
      Iterator iter = ((Collection) aPrevious).iterator();
      Object alias;
      while (iter.hasNext()) {
        alias = iter.next();
        if (alias instanceof PageAlias) {
          mThread.changePageAlias(((PageAlias) alias).mName, ((PageAlias) alias).mPage);
        } else if (alias != null) {
          throw new PRRuntimeError("Executable.resetPageAlias-BadArgument\t" + alias.getClass().getName());
        }
      }
    } else {
      throw new PRRuntimeError("Executable.resetPageAlias-BadArgument\t" + aPrevious.getClass().getName());
    }
  }

  /**
   * Tests to see if a string is potentially a valid property name. This method
   * returns TRUE if the expected identifier is a syntactically valid property
   * identifier.
   * 
   * @param aPropID The property identifier to be validated.
   * @return TRUE if the passed string is a valid property identifier based
   *         upon its syntax; FALSE otherwise.
   * 
   */
  @Override
  public boolean isValidPropertyIdentifier(String aPropID) {
    return PropertyReference.isValidIdentifier(aPropID);
  }

  /**
   * Tests to see whether an expected page name is a syntactically valid page
   * name.
   * 
   * @param aPageName
   * @return TRUE if the passed String is syntactically valid; FALSE otherwise.
   */
  @Override
  public boolean isValidPageIdentifier(String aPageName) {
    return PropertyReference.validPageName(aPageName);
  }

  /**
   * Tests to see if a string is potentially a valid dictionary property
   * identifier. This method returns TRUE if the expected identifier is a
   * syntactically valid dictionary identifier.
   * 
   * @param aDicIdentifier The property identifier under consideration.
   * @return TRUE if the passed string is a valid property identifier based upon
   *         its syntax; FALSE otherwise.
   */
  @Override
  public boolean isValidDictionaryIdentifier(String aDicIdentifier) {
    return (PropertyInfoPublicAPI.isValidDictionaryIdentifier(aDicIdentifier));
  }

  /**
   * Gets whether we are running in a declarative backward chaining context
   * 
   * @return TRUE if in declarative backward chaining mode
   */
  @Override
  public final boolean isBackwardChaining() {
    return mIsBackwardChaining;
  }

  /**
   * Gets whether the value fetch methods in this class should skip throwing
   * an exception for missing properties
   * 
   * @return TRUE if missing property exceptions are prevented
   */
  @Override
  public final boolean isPreventMissingPropertyException() {
    return mIsPreventMissingPropertyException;
  }

  /**
   * Gets the string value intended for use by the inference runtime,
   * performing backward chaining as appropriate.
   * 
   * @param aProperty The property to be processed
   * @return The string value of the property
   */
  @Override
  public String getStringValueForChaining(ClipboardProperty aProperty) {
    // When missing-property exceptions are prevented, a null property is not rejected here and
    // reaches the cast and call below.
    if ((aProperty == null) && !isPreventMissingPropertyException())
      throw new MissingPropertyException(getStepPage(), null);

    // Outside backward chaining, an unset property yields a type default ("" here) rather than its
    // stored value. No chaining is attempted.
    if (!isBackwardChaining()) {
      if (((ClipboardPropertyAPI) aProperty).hasValueBeenSet())
        return aProperty.getStringValue();
      else
        return "";
    }

    // Chaining runs for its side effect of seeking a value. Its boolean result is ignored, and the
    // raw value is read afterwards.
    if (!onlyNeedRawValue(aProperty))
      isValidForChaining(aProperty); // Do backward chain if appropriate
    return ((ClipboardPropertyAPI) aProperty).getRawStringValue();
  }

  /**
   * Gets the boolean value intended for use by the inference runtime,
   * performing backward chaining as appropriate.
   * 
   * @param aProperty The property to be processed
   * @return The boolean value of the property
   */
  @Override
  public boolean getBooleanValueForChaining(ClipboardProperty aProperty) {
    if ((aProperty == null) && !isPreventMissingPropertyException())
      throw new MissingPropertyException(getStepPage(), null);

    if (!isBackwardChaining()) {
      if (((ClipboardPropertyAPI) aProperty).hasValueBeenSet())
        return (aProperty.toBoolean());
      else
        return false;
    }

    if (!onlyNeedRawValue(aProperty))
      isValidForChaining(aProperty); // Do backward chain if appropriate
    String value = ((ClipboardPropertyAPI) aProperty).getRawStringValue();
    // The raw string is converted using the property's own type, so the same text may convert
    // differently for different property types.
    return PRStringFormat.pegaToBoolean(aProperty.getType(), value, false, null);
  }

  /**
   * Gets the date value intended for use by the inference runtime,
   * performing backward chaining as appropriate.
   * 
   * @param aProperty The property to be processed
   * @return The date value of the property
   */
  @Override
  public Date getDateValueForChaining(ClipboardProperty aProperty) {
    if ((aProperty == null) && !isPreventMissingPropertyException())
      throw new MissingPropertyException(getStepPage(), null);

    if (!isBackwardChaining()) {
      if (((ClipboardPropertyAPI) aProperty).hasValueBeenSet())
        return aProperty.toDate();
      else
        return ClipboardPropertyAPI.oFallbackDate;
    }

    if (!onlyNeedRawValue(aProperty))
      isValidForChaining(aProperty); // Do backward chain if appropriate
    return (Date) ((ClipboardPropertyAPI) aProperty).getNativeValue(true, ClipboardObject.DefaultValueForType.DATE);
  }

  /**
   * Gets the double value intended for use by the inference runtime,
   * performing backward chaining as appropriate.
   * 
   * @param aProperty The property to be processed
   * @return The double value of the property
   */
  @Override
  public double getDoubleValueForChaining(ClipboardProperty aProperty) {
    if ((aProperty == null) && !isPreventMissingPropertyException())
      throw new MissingPropertyException(getStepPage(), null);

    if (!isBackwardChaining()) {
      if (((ClipboardPropertyAPI) aProperty).hasValueBeenSet())
        return aProperty.toDouble();
      else
        return 0.0;
    }

    if (!onlyNeedRawValue(aProperty))
      isValidForChaining(aProperty); // Do backward chain if appropriate
    String value = ((ClipboardPropertyAPI) aProperty).getRawStringValue();
    return PRStringFormat.pegaToDouble(aProperty.getType(), value, null);
  }

  /**
   * Gets the BigDecimal value intended for use by the inference runtime,
   * performing backward chaining as appropriate.
   * 
   * @param aProperty The property to be processed
   * @return The BigDecimal value of the property
   */
  @Override
  public BigDecimal getBigDecimalValueForChaining(ClipboardProperty aProperty) {
    if ((aProperty == null) && !isPreventMissingPropertyException())
      throw new MissingPropertyException(getStepPage(), null);

    if (!isBackwardChaining()) {
      if (((ClipboardPropertyAPI) aProperty).hasValueBeenSet())
        return aProperty.toBigDecimal();
      else
        return BigDecimal.ZERO;
    }

    if (!onlyNeedRawValue(aProperty))
      isValidForChaining(aProperty); // Do backward chain if appropriate
    String value = ((ClipboardPropertyAPI) aProperty).getRawStringValue();
    return PRStringFormat.pegaToBigDecimal(aProperty.getType(), value, null);
  }

  /**
   * Gets the integer value intended for use by the inference runtime,
   * performing backward chaining as appropriate.
   * 
   * @param aProperty The property to be processed
   * @return The integer value of the property
   */
  @Override
  public int getIntegerValueForChaining(ClipboardProperty aProperty) {
    if ((aProperty == null) && !isPreventMissingPropertyException())
      throw new MissingPropertyException(getStepPage(), null);

    if (!isBackwardChaining()) {
      if (((ClipboardPropertyAPI) aProperty).hasValueBeenSet())
        return aProperty.toInteger();
      else
        return 0;
    }

    if (!onlyNeedRawValue(aProperty))
      isValidForChaining(aProperty); // Do backward chain if appropriate
    String value = ((ClipboardPropertyAPI) aProperty).getRawStringValue();
    return PRStringFormat.pegaToInteger(aProperty.getType(), value, null);
  }

  /**
   * This is called to verify that a property is valid for use as part of
   * declarative goal-seeking, performing backward chaining
   * 
   * @param aProperty The property being evaluated
   * @return TRUE if the property is usable
   */
  public final boolean isValidForChaining(ClipboardProperty aProperty) {
    if (!isBackwardChaining())
      return true; // Always OK if not backward chaining

    if (aProperty == null) // In backward chaining mode, a null property
      throw new MissingPropertyException("null property reference", null, null); // is
                                                                                 // always
                                                                                 // an
                                                                                 // error
    boolean isVirtual = aProperty.getMode() == 's' || aProperty.getMode() == 'r';
    if (!isVirtual) {
      if (aProperty.hasGoodValue()) {
        // A good, non-empty value is always accepted. An empty good value is accepted only while
        // missing-property exceptions are prevented.
        if (!(aProperty.isEmpty() && !isPreventMissingPropertyException()))
          return true; // Property value is acceptable; emptiness only matters
                       // when missing property exceptions are not prevented
      }

      // Property is not acceptable; generate an error
      String reference = aProperty.getReference();
      ClipboardPage topLevelPage = ((ClipboardPropertyAPI) aProperty).getTopLevelPage("Code-");
      throw new MissingPropertyException(topLevelPage, reference);
    } else {
      // Only an empty virtual value triggers goal seeking. A virtual property that already has a
      // value is accepted as is.
      if (aProperty.getStringValue().equals("")) {
        // Virtual property not yet validated; go do so
        ClipboardPropertyAPI propImpl = (ClipboardPropertyAPI) aProperty;
        // Walks the property and each of its parent properties. Any of them tracked in change list
        // 1 is removed from that list and untracked, so the evaluation done here is not recorded
        // as a change.
        for (ClipboardPropertyAPI currentProp = propImpl; currentProp != null; currentProp = (ClipboardPropertyAPI) currentProp.getParentProperty()) {
          // since its evaluation is encountered in autochaining, do
          // not log it as a potentially changed property
          if (currentProp.alreadyTracked(1)) {
            PREngineProvider.getData().invokeChangedPropertyListsRemoveFromChangeList(currentProp);
            currentProp.clearTracked(1);
          }
        }

        ClipboardPage topLevelPage = ((ClipboardPropertyAPI) aProperty).getTopLevelPage("Code-");
        String reference = null;
        List lstCandidates = DeclarativeSupport.getAutoChainCandidates(mThread, aProperty.getParentPage().getClassName(), aProperty
            .getName());
        if (lstCandidates != null) {
          for (int i = 0; i < lstCandidates.size(); i++) {
            AtomicChangeReference acrEntry = (AtomicChangeReference) lstCandidates.get(i);
            // Goal seeking runs once for each candidate that targets this property, except
            // candidates with invocation mode 'p'.
            if (DeclarativeSupport.isExpressionTarget(mThread, topLevelPage, aProperty, acrEntry)) {
              if (acrEntry.getBackwardChainingInvocationMode() != 'p')// skip
                                                                      // post-set
                                                                      // evaluation
                PREngineProvider.getExec().getInferenceEngine().seekGoalValue(this, aProperty);
            }
          }
        }
        // If the value is still empty after backward chaining, raise a
        // missing property exception.
        if (aProperty.getStringValue().equals("") && !(isPreventMissingPropertyException())) {
          if (reference == null) {
            reference = aProperty.getReference();
          }
          throw new MissingPropertyException(topLevelPage, reference);
        }
      }
    }
    return true;
  }

  /**
   * Returns the entry of aVersionList closest to the user's version of the
   * named ruleset.
   */
  @Override
  public String getClosestRulesetVersion(String aRulesetName, String[] aVersionList) {
    String closestVersion = null;
    String aRulesetVersion = null;
    RuleSetSpecification rssEntry;
    // The first ruleset in the authorization list whose name matches supplies the version. If none
    // matches, the version stays null and getClosestVersion returns the last entry of
    // aVersionList.
    RulesetList rslUserAvailable = ((IAuthorization) getAuthorizationHandle()).getRuleSets();
    if (oLog.isDebugEnabled()) {
      oLog.debug("----- Start of iteration ------ ");
      for (int i = 0; i < rslUserAvailable.size(); i++) {
        rssEntry = (RuleSetSpecification) rslUserAvailable.get(i);
        if (aRulesetName.equals(rssEntry.getName())) {
          aRulesetVersion = rssEntry.getVersionString();
          oLog.debug(aRulesetVersion);
          break;
        }
      }
      oLog.debug("----- End of iteration ------  ");
    } else {
      for (int i = 0; i < rslUserAvailable.size(); i++) {
        rssEntry = rslUserAvailable.get(i);
        if (aRulesetName.equals(rssEntry.getName())) {
          aRulesetVersion = rssEntry.getVersionString();
          break;
        }
      }
    }

    closestVersion = getClosestVersion(aRulesetVersion, aVersionList);
    if (oLog.isDebugEnabled())
      oLog.debug("Closest version    " + closestVersion);
    return closestVersion;
  }

  /**
   * Returns the entry of aStringArray closest to the ruleset version,
   * searching from the end of the list and comparing the major, minor and
   * revision digits in turn. With no ruleset version the last entry is
   * returned; with no match an empty string.
   */
  private String getClosestVersion(String aRuleSetVersion, String[] aStringArray) {
    if (aStringArray == null)
      return "";

    int funcVerSize = aStringArray.length;
    // An empty or null version selects the last entry. An empty, non-null array would throw here
    // on index -1.
    if ((aRuleSetVersion == null) || (aRuleSetVersion.length() == 0)) {
      return aStringArray[funcVerSize - 1];
    }
    int ruleSetVerSize = aRuleSetVersion.length();
    boolean hasMinor = false, hasRev = false;
    // The version is assumed to be dotted two-digit fields, e.g. "01-12-03": major at offset 0,
    // minor at 3 and revision at 6. A length of at least 5 implies a minor part, and a length of
    // exactly 8 implies a revision.
    if (ruleSetVerSize >= 5)
      hasMinor = true;
    if (ruleSetVerSize == 8)
      hasRev = true;
    int compareVal = 1000; // Any value greater than 999
    // Entries are scanned from last to first. The first entry that is equal in all present fields,
    // or lower at the first field that differs, is returned, so the list is expected in ascending
    // order. For "01-12-03" against ["01-10-00","01-12-05"], 01-12-05 is higher in the revision
    // and is skipped, and 01-10-00 is returned.
    for (int i = funcVerSize - 1; i >= 0; i--) {
      compareVal = compareVersionDigits(aRuleSetVersion, aStringArray[i], 0); // Major
      if (compareVal == 0) {
        if (!hasMinor)
          return aStringArray[i];
        compareVal = compareVersionDigits(aRuleSetVersion, aStringArray[i], 3); // Minor
        if (compareVal == 0) {
          if (!hasRev)
            return aStringArray[i];
          compareVal = compareVersionDigits(aRuleSetVersion, aStringArray[i], 6); // Rev
          if (compareVal == 0) {
            return aStringArray[i];
          } else if (compareVal < 0) {
            continue;
          } else if (compareVal > 0) {
            return aStringArray[i];
          }
        } else if (compareVal < 0) {
          continue;
        } else if (compareVal > 0) {
          return aStringArray[i];
        }
      }
      // Reached when the major digits differ. A higher candidate is skipped and a lower one is
      // returned.
      if (compareVal < 0) {
        continue;
      } else if (compareVal > 0) {
        return aStringArray[i];
      }
    }
    return "";
  }

  /**
   * Given an assumed sequence of 01.12.03 version strings, get the closest
   * version from a list of triplets.
   * 
   * @param rulesetList from rule context
   * @param aTriplets The triplets to use
   * 
   * @return The <b>index</b> of the most appropriate version, or -1 if none is
   *         found.
   */
  @Override
  public int getClosestRulesetVersion(RulesetList rulesetList, LibraryMetadata.TripletMetadata[] aTriplets) {
    int closestDefinedVersion = -1;
    // Returns -1 for null or empty triplets, before the ruleset list is read.
    if ((aTriplets == null) || (aTriplets.length <= 0))
      return closestDefinedVersion;

    boolean haveExactlyOneTriplet = aTriplets.length == 1;
    RuleSetSpecification rssEntry;
    String rulesetVersion = null;
    boolean doDebug = oLog.isDebugEnabled();

    // Strip any branch or project suffix from the first triplet's ruleset
    String baseRuleset = aTriplets[0].getRuleset();
    if (baseRuleset.length() > 0) {
      // "_Branch_" is stripped in preference to "_PROJ"; only one of the two suffixes is removed.
      // For example, "App_Branch_x" becomes "App".
      int idx = baseRuleset.indexOf("_Branch_");
      if (idx < 0) {
        idx = baseRuleset.indexOf("_PROJ");
      }
      if (idx >= 0) {
        baseRuleset = baseRuleset.substring(0, idx);
      }
    }
    // Get the list of rulesets which will be used by the users
    RulesetList rslUserAvailable = rulesetList;

    boolean isPersonal = false;
    // Only the first ruleset in the list is checked for '@'. With exactly one triplet every
    // ruleset is searched anyway, so the check is skipped.
    if (!haveExactlyOneTriplet && (rslUserAvailable.size() > 0)) {
      // If it is personalised the very first ruleset will be the
      // personal ruleset.
      rssEntry = (RuleSetSpecification) rslUserAvailable.get(0);
      String rslRulesetName = rssEntry.getName();

      if (rslRulesetName.indexOf('@') >= 0) {
        isPersonal = true;
      }
    }

    if (doDebug) {
      oLog.debug("----- Start of new iterations ------ ");
    }

    // Only rulesets starting with the base ruleset name are searched, unless
    // there is exactly one triplet or the current entry is a personal ruleset.
search_library:
    for (int i = 0; i < rslUserAvailable.size(); i++) {
      rssEntry = rslUserAvailable.get(i);
      String rslRulesetName = rssEntry.getName();

      // A personal first entry lets its own name be compared even though it does not start with
      // the base name. The flag is cleared after the first entry that is examined.
      if (haveExactlyOneTriplet || rslRulesetName.startsWith(baseRuleset) || isPersonal) {
        for (int j = 0; j < aTriplets.length; j++) {
          LibraryMetadata.TripletMetadata rxassetTriplet = aTriplets[j];
          String candidate = rxassetTriplet.getRuleset();
          if (rslRulesetName.equals(candidate)) {
            rulesetVersion = rssEntry.getVersionString();
            // A name match whose version yields no triplet index does not stop the search. The
            // remaining triplets and later rulesets are still tried, and the first index found
            // wins.
            closestDefinedVersion = getClosestVersion(rulesetVersion, aTriplets, j);
            if (closestDefinedVersion >= 0) {
              break search_library;
            }
          }

        } // closes defined rule triple loop

        /*
         * The personal ruleset only applies to the first matching entry; after
         * it has been checked, the personal flag is cleared and the search
         * continues with the base ruleset name.
         */

        isPersonal = false;

      }
    }
    if (doDebug) {
      oLog.debug("----- End of new iterations ------  ");
      oLog.debug("Closest version    " + closestDefinedVersion);
    }

    return closestDefinedVersion;
  }

  /**
   * Given an assumed sequence of 01.12.03 version strings, get the closest
   * version from a list of triplets, using the rulesets of the current
   * authorization.
   * 
   * @param aTriplets The triplets to use
   * 
   * @return The <b>index</b> of the most appropriate version, or -1 if none is
   *         found.
   */
  @Override
  public int getClosestRulesetVersion(LibraryMetadata.TripletMetadata[] aTriplets) {
    // Get the list of rulesets which will be used by the users
    RulesetList rslUserAvailable = ((IAuthorization) this.getAuthorizationHandle()).getRuleSets();
    // Uses the current authorization's rulesets in place of a list supplied by the caller.
    return getClosestRulesetVersion(rslUserAvailable, aTriplets);
  }
}
