/*
 * Declares an interface that analyzes an expression of a given type against a clipboard page,
 * giving a boolean result, and lists the named page references of an expression page.
 */
package com.lanritec.belvarex.priv.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

import java.util.List;

public interface PegaTranslatorUtils 
{
  public static final String VERSION = ModuleVersion.register("$Id: PegaTranslatorUtils.java 42526 2012-12-28 11:28:00Z ExampleAuthor $");
  public boolean analyzeExpression(ClipboardPage identifierPage, String expression, String expressionType);
  public List<String> getNamedPageRefs(ClipboardPage expressionPage);
}
