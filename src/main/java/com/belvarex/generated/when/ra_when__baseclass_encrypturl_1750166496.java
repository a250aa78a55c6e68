/*
 * Reports whether URL encryption is on. It reads pxUrlEncryption from the pxRequestor page (class
 * Code-Pega-Requestor) and checks that its text equals "true". The property query is built once in
 * the constructor from the load-time query factory and reused on each evaluate call, while the
 * requestor page is looked up anew every time.
 */
package com.belvarex.generated.when;

import com.lanritec.belvarex.priv.FUAUtil;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.when.AbstractWhen;
import com.lanritec.platform.executionengine.runtime.Loadtime;

//
// class ra_when__baseclass_encrypturl_1750166496
//
//   This class represents a Pega Rule
//     Rule-Obj-When  @baseclass  EncryptURL
//
// Implements a when rule:
//     @baseclass


/*  -----  START AUTO SECTION  -----  IMPLEMENTATION  @baseclass  EncryptURL  ----- */
public class ra_when__baseclass_encrypturl_1750166496 extends AbstractWhen {
  /**
   * Set once in the constructor. It holds only the property name; the page is given at evaluate
   * time.
   */
  private final ScalarValueQuery urlEncryptionQuery;


  // Constructor
  public ra_when__baseclass_encrypturl_1750166496 (Loadtime loadtime){

    // ruleTracer is static, so it is set before any instance is built even though it is declared
    // below.
    super(ruleTracer);
    QueryBuilderFactory queryBuilderFactory = loadtime.get(QueryBuilderFactory.class);
    urlEncryptionQuery = queryBuilderFactory.create().allowMissingPropertyException().scalarProperty("pxUrlEncryption").buildScalarValueQuery();

  }   // end constructor

  // when method
  @Override
  protected boolean evaluate(com.lanritec.platform.executionengine.runtime.Runtime ruleContext ,
                                       ClipboardPage myStepPage,
                                       ParameterPage params){
    PegaAPI pega = ruleContext.getPega();
    PublicAPI tools = ruleContext.getTools();


    // The property is compared as text with String.valueOf(true), that is "true". Example: a
    // property reading "true" returns true; "false" or any other text returns false.
    return FUAUtil.compareTwoValues(String.valueOf(true), FUAUtil.C2VOp.EQ, urlEncryptionQuery.resolveToString(tools, (pega.findPageWithException("pxRequestor", "Code-Pega-Requestor")), 'S'));
  }  // end evaluate

  // trace
  private static final RuleTraceInfo ruleTracer = new RuleTraceInfo(
            "RULE-OBJ-WHEN @BASECLASS ENCRYPTURL #20200718T052508.707 GMT",
            "@baseclass EncryptURL",
            "Pega-RULES",
            "08-05-01",
            "20200718T052508.707 GMT");
}   //  end class ra_when__baseclass_encrypturl_1750166496
/*  -----  END AUTO SECTION  -----  IMPLEMENTATION  @baseclass  EncryptURL  ----- */
