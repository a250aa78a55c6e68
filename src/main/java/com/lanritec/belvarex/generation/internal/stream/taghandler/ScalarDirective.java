/*
 * Maps a stream keyword to a fixed Java expression string that generated code evaluates at
 * runtime. Shared constants cover keywords that take no argument. The three factory methods build
 * a new instance for keywords that carry a name in parentheses. Because the constructor is
 * private, every instance comes from a constant or a factory, and getJava returns the stored text.
 */
package com.lanritec.belvarex.generation.internal.stream.taghandler;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Provides a Java expression when a tri-node wants to stringify a JSP elemet.
 * For example, $this-value becomes "tools.getActiveValue()"
 */
public class ScalarDirective implements IScalarPart
{
  /**
   * Version id.
   */
  private static final String VERSION = ModuleVersion.register("$Id: ScalarDirective.java 596 2009-10-05 15:57:42Z devb $"); //$NON-NLS-1$

  /**
   * Loghelper
   */
  private static final LogHelper oLog = new LogHelper(ScalarDirective.class);

  public static final ScalarDirective THIS_VALUE              = new ScalarDirective("tools.getActiveValue()");
  public static final ScalarDirective THIS_NAME               = new ScalarDirective("tools.getTargetName()");
  public static final ScalarDirective THIS_MESSAGE            = new ScalarDirective("tools.getActive().getMessages()");
  /**
   * The page-level expressions yield a single space instead of dereferencing a missing step page.
   */
  public static final ScalarDirective PAGE_ALL_MESSAGES       = new ScalarDirective("((tools.getStepPage() == null) ? \" \" : tools.getStepPage().getMessagesAll())");
  public static final ScalarDirective PAGE_CLASS              = new ScalarDirective("((tools.getStepPage() == null) ? \" \" : tools.getStepPage().getClassName())");
  public static final ScalarDirective PAGE_NAME               = new ScalarDirective("((tools.getStepPage() == null) ? \" \" : tools.getStepPage().getName())");
  public static final ScalarDirective PAGE_MESSAGE            = new ScalarDirective("((tools.getActive() == null) ? ((tools.getStepPage() == null) ? \" \" : tools.getStepPage().getMessagesObject()) : tools.getActive().getPageValue().getMessagesObject())");

  public static ScalarDirective createSaveDirective(String aInput)
  {
    // The name is the text between the first '(' and the first ')'. For "$save(myKey)" the indexes
    // are 5 and 11, giving "myKey" and the expression tools.getSaveValue("myKey"). Input without a
    // ')' makes substring throw.
    int nStartParen = aInput.indexOf('(');
    int nEndParen   = aInput.indexOf(')');
    String sLookupName  = aInput.substring(nStartParen + 1, nEndParen);
    return new ScalarDirective("tools.getSaveValue(\"" + sLookupName + "\")");    
  }
  
  /**
   * Parses the name the same way and passes it, with tools, to a lookupThisDefinition call.
   */
  public static ScalarDirective createThisDefinitionDirective(String aInput)
  {
    int nStartParen = aInput.indexOf('(');
    int nEndParen   = aInput.indexOf(')');
    String sLookupName  = aInput.substring(nStartParen + 1, nEndParen);
    return new ScalarDirective("lookupThisDefinition(tools, \"" + sLookupName + "\")");
  }

  public static ScalarDirective createPageDefinitionDirective(String aInput)
  {
    int nStartParen = aInput.indexOf('(');
    int nEndParen   = aInput.indexOf(')');
    String sLookupName  = aInput.substring(nStartParen + 1, nEndParen);
    return new ScalarDirective("(tools.getStepPage() == null) ? \" \" : tools.getDictionary().fromDefinition(tools.getStepPage(), \"" + sLookupName + "\")");
  }

  /**
   * Set once in the constructor, and returned as-is by getJava.
   */
  private final String mGeneratedJava;

  /**
   * Constructor.
   */
  private ScalarDirective(String aGeneratedJava)
  {
    mGeneratedJava = aGeneratedJava;
  }
  
  @Override
  public String getJava()
  {
    return mGeneratedJava;
  }  
}
