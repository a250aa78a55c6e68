package com.lanritec.belvarex.data.internal.access;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.database.RuleCharacteristics;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * This implementation contains all methods necessary to <ol>
 * <li> Run the doAction call on the thread, and pick up the results of the Decision Rule found
 * <li> Determine if a newly encountered candidate should be chosen instead of the current result based on date range, and
 * circumstancing result.
 * </ol>
 *
 */
public class TemplateRuleChooserImpl extends RuleDateRangeChooser {

  private static final String VERSION = ModuleVersion.register("$Id: TemplateRuleChooserImpl.java 183948 2016-03-28 08:56:19Z cbrown $");

  /**
   * logging
   */
  private static final LogHelper oLog = new LogHelper(TemplateRuleChooserImpl.class);

  /**
   * The chosen result
   */
  private String mResult;

  /**
   * @param aTemplateKeys -- Client properties that are the input to the doAction call.
   * @param aThread -- Current thread
   */
  TemplateRuleChooserImpl(StringMap aTemplateKeys, PRThread aThread) {
    super(((IPRThread) aThread).getRuleDateOverride());

    PegaAPI pegaAPI = (PegaAPI) aThread.getPublicAPI();
    ClipboardPage primaryPage = (ClipboardPageAPI) pegaAPI.getPrimaryPage();
    // doAction needs a primary page, so one is created on demand when the thread has none.
    if (primaryPage == null) {
      /*
       * There must be a primary page. Create one of the class given
       * in the template keys, or of @baseclass if none is given.
       */
      String appliesTo = aTemplateKeys.getString("pyClassName");
      // A null or empty class name falls back to @baseclass.
      if (appliesTo == null || appliesTo.length() == 0) {
        appliesTo = "@baseclass";
      }

      primaryPage = pegaAPI.createPage(appliesTo, "" );
    }
    ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();
    // Lets the decision run even when properties it refers to are absent from the page.
    paramPage.putString( "AllowMissingProperties", "true");
    try {
      /*
       * When the action cannot be found, a RuleNotFoundException is
       * thrown. In that case we back out the last problem on the
       * processing step status so that up the call stack it does not
       * get displayed as a problem to the developer.
       */
      aThread.getPublicAPI().doAction( aTemplateKeys, primaryPage, paramPage);
      // The parampage will contain either a DecisionResult or no key at all.
      mResult = paramPage.getString("DecisionResult");
    } catch (RuleNotFoundException rne) {
      // Backing out the worst step status stops the missing rule from being shown as an error
      // higher up the call stack; a null result then means no decision was made.
      ProcessingStatus ps = aThread.getPublicAPI().getStepStatus();

      if (ps != null) {
        ps.backoutWorst();
      }
      mResult = null;
    }
  }

  /**
   * A rule applies when its date range matches and its circumstance
   * value matches the template result.
   */
  public boolean ruleApplies(RuleCharacteristics aRuleInfo) {
    // The parent class handles the date effective range check.
    return ( dateRangeMatches( aRuleInfo )
        && templateResultMatchesCircumstanceValue( aRuleInfo ) );
  }

  /**
   * See if the current candidate rule's circumstance value matches the one we received from this templatized
   * rule result.
   * 
   * @return True if results match, false if they do not.
   */
  private boolean templateResultMatchesCircumstanceValue(RuleCharacteristics aRuleInfo) {

    // Let this check pass if the candidate rule has no circumstance property
    String ruleCircumstanceProperty = aRuleInfo.getCircumstanceProperty();
    // A candidate with no circumstance property always passes the circumstance check.
    if (ruleCircumstanceProperty == null) {
      return true;
    }

    // This is the circumstance value that we wish to match
    String thisCandidateCircumstanceValue = aRuleInfo.getCircumstanceVal();

    // A null result and an empty result are treated alike as no result.
    final boolean noResult = mResult == null || mResult.length() == 0;
    if (noResult) {
      // We have no result.  If this candidate is ALSO circumstanced on no value, then match, otherwise, fail.
      return (thisCandidateCircumstanceValue == null ? true : false);
    } else {
      // Given result, candidate is also circumstanced on no value.  Match.
      if(thisCandidateCircumstanceValue == null) {
        // A candidate with no circumstance value matches any result.
        return true;
      }
      else {
        // We have a result and have a candidate that's circumstanced on precisely the same value
        return mResult.equals(thisCandidateCircumstanceValue);
      }
    }    
  }

}
