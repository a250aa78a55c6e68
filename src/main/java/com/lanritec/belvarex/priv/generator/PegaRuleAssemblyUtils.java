/*
 * Declares an interface for priming the cache after a ruleset list changes, reporting an assembler
 * version hash, and tokenizing an expression into a clipboard page according to a token type code.
 */
package com.lanritec.belvarex.priv.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.BadRulesetException;

import java.util.List;

public interface PegaRuleAssemblyUtils {

  public static final String VERSION=ModuleVersion.register("$Id: PegaRuleAssemblyUtils.java 9414 2011-03-16 21:18:12Z ExampleAuthor $");

  public int primeCacheForUpdatedRulesetList 
    (PRThread aPRThread, 
     List aRulesetList, 
     List aUpdatedRulesetList) 
    throws BadRulesetException;
    
  public String getAssemblerVersionHash();
    
  /**
   * The only token type code declared here; it is meant to be passed as the tokenType argument of
   * tokenizeExpression.
   */
  public final static int TOKEN_TYPE_PAGE_NAME = 0;
  
  public void tokenizeExpression(ClipboardPage resultPage, String expression, int tokenType);
    
}
