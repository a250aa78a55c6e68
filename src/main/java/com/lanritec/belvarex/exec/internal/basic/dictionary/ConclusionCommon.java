/*
 * Checks one in-memory conclusion against the database by counting matching rule records and
 * comparing that count with the expected number of entries. validate maps the conclusion's kind to
 * a rule class and a pxInsId LIKE pattern, then runs a lightweight list query. It writes one line
 * to the writer when the counts differ or the database fails. While it runs, property-info lookup,
 * auto-chaining and the inference engine are switched off on the thread and then reset in nested
 * finally blocks.
 */
package com.lanritec.belvarex.exec.internal.basic.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.BasicListSpecification;
import com.lanritec.belvarex.data.external.access.ListCondition;
import com.lanritec.belvarex.data.external.dictionary.PropertyAliasInfoConclusion;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoConclusion;
import com.lanritec.belvarex.exec.external.basic.dictionary.RuleFileConclusion;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.PegaDatabase;
import com.lanritec.belvarex.priv.database.ResultIteratorResultPackager;
import com.lanritec.belvarex.priv.database.ResultPageIterator;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.io.PrintWriter;

public class ConclusionCommon
{
  public static final String COPYRIGHT = "Copyright (c) 2006  Example Vendor";

  public static final String VERSION = ModuleVersion.register("$Id: ConclusionCommon.java 0 2019-10-10 14:58:59Z - $");

  private static final LogHelper oLog = new LogHelper(ConclusionCommon.class);

  /**
   * Validate the integrity of a conclusion. This examines an in-memory conclusion regarding
   * a record in the database.
   * @param aThread Current thread
   * @param aWriter Output writer for result messages
   * @param aName Instance name
   * @param aNumEntries number of entries expected
   * @param aConclusion Conclusion to validate
   * @return true if validation succeeds
   */
  public static boolean validate(PRThread aThread, PrintWriter aWriter, String aName,
		  int aNumEntries, Conclusion aConclusion) {
		  // success turns false only on a count mismatch or a database error; unsupported
		  // conclusion kinds leave it true.
		  boolean success = true;
		  IPRThread thread = (IPRThread) aThread;
		  // Switched back on in the outermost finally, whatever the earlier setting was.
		  thread.setPropertyInfoLookupEnabled(false);
		  try {
		  boolean previousAutoChainSetting = false;
		  // Saved so the matching finally can restore the caller's setting.
		  previousAutoChainSetting = thread.getDisableAutoChaining();
		  thread.setDisableAutoChaining(true);
		  try {
			  boolean previousInfEngineEnabled = thread.getInferenceEngineEnabled();
			  thread.setInferenceEngineEnabled(false);
			  try {
      String className = null;
      StringBuilder insId = StringBuilderFactory.acquire();
      if (aConclusion instanceof PropertyAliasInfoConclusion.I)
      {
        className = "Rule-Obj-Property-Alias";
        // For example, aName "MYPROP" gives the pattern "!MYPROP".
        insId.append('!').append(aName);
      }
      else if (aConclusion instanceof PropertyInfoConclusion.I)
      {
        className = "Rule-Obj-Property";
        insId.append('!').append(aName);
      }
      else if (aConclusion instanceof FieldValueConclusion)
      {
        className = "Rule-Obj-FieldValue";
        // The "%" matches any middle key segment, so aName "ABC" gives "!%!ABC".
        insId.append("!%!").append(aName);
      }
      else if (aConclusion instanceof RuleFileConclusion)
      {
        className = ((RuleFileConclusion)aConclusion).getClassName();
        // The split is at the last dot, so "logo.min.png" gives file "logo.min" and type "png"; a
        // name without a dot makes substring(0, -1) throw.
        int nDotIndex = aName.lastIndexOf('.');
        String sFileName = aName.substring(0, nDotIndex);
        String sFileType = aName.substring(nDotIndex + 1);
        // Non-bundle file keys get a leading wildcard segment, e.g. "style.css" gives
        // "%!style!css", while a bundle gives "style!css".
        if (!"Rule-File-Bundle".equals(className))
        {
          insId.append("%!");
        }
        insId.append(sFileName).append('!').append(sFileType);
      }
      else
      {
        // can't do anything
        return true;
      }

      String insIdString = StringBuilderFactory.exchangeForString(insId);
      try
      {
        BasicListSpecification spec = PREngineProvider.getData().ctorBasicListSpecification(className, null, false, false, thread.getDatabase());
        spec.setMaxResultCount(0);
        spec.addCondition("pxInsId", ListCondition.Operator.LIKE, insIdString);
        // Instances whose pyRuleAvailable is like "No" are not counted.
        spec.addCondition("pyRuleAvailable", ListCondition.Operator.NOT_LIKE, "No");
        spec.setIsLightweightList(true);

        // Passing null as output properties to set; we would now want all of the intrinsic and record class
        // properties in every instance.
        spec.setOutputProperties(null);

        ResultIteratorResultPackager packager = spec.getResultIteratorPackager();
        try 
        {
          ((PegaDatabase)aThread.getDatabase()).list(spec, packager);
          // Only the number of rows matters, so each result is stepped over without being read.
          ResultPageIterator i = packager.getResultIter();
          int resultCount = 0;
          while (i.hasNext())
          {
            resultCount++;
            i.next();
          }
          // For example, an expected count of 2 with 3 rows found prints "...mismatch in entry
          // count: Found 3 expected 2".
          if (resultCount != aNumEntries)
          {
            aWriter.println(insIdString+ ',' + "mismatch in entry count: Found " + resultCount + " expected " + aNumEntries);
            success = false;
          }
        }
        finally 
        {
          // Closed even when the listing or the iteration throws.
          packager.close();
        }
      }
      catch (DatabaseException ex)
      {
        // Database errors are reported to the writer and the log and mark failure instead of
        // propagating; other exceptions still propagate once the finally blocks have reset the
        // thread.
        aWriter.println(insIdString + ',' + "caught database exception: " + ex.getMessage());
        oLog.error(insIdString + " caught database exception", ex);
        success = false;
      }
			  } finally {
				  thread.setInferenceEngineEnabled(previousInfEngineEnabled);
			  }
		  } finally {
			  thread.setDisableAutoChaining(previousAutoChainSetting);
		  }
		  } finally {
			  thread.setPropertyInfoLookupEnabled(true);
		  }
  	return success;
  }
}
