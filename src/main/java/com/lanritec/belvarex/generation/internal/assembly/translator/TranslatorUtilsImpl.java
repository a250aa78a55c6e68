/*
 * Runs rule-form expression analysis through a single shared instance. analyzeExpression clears
 * the identifier page's analysis list and gets the assembler for the page's rule and aspect from
 * the public API. The edit-mode translation then fills that list. getNamedPageRefs reads the same
 * list back and collects the page prefixes of its reference nodes. The list property is the only
 * state the two calls share, so getNamedPageRefs reflects only the last analyzeExpression run on
 * that page.
 */
package com.lanritec.belvarex.generation.internal.assembly.translator;

import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.generator.PegaTranslatorUtils;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Expression analysis for rule forms: an expression is translated in edit mode in the context of
 * the rule its identifier page describes, and the analysis of its nodes (references, functions,
 * operators, constants) is written to the identifier page's .pyExpressionAST list; the named
 * pages the expression references are then read back from that list.
 */
public class TranslatorUtilsImpl implements PegaTranslatorUtils
{
  private static final String VERSION = ModuleVersion.register("$Id: TranslatorUtilsImpl.java $");

  private static final LogHelper oLog = new LogHelper(TranslatorUtilsImpl.class);

  /** The page list the analysis pages are written to. */
  static final String ANALYSIS_PROPERTY = ".pyExpressionAST";

  /**
   * Only analysis pages of this class are read as references. Function, operator and constant
   * nodes are skipped.
   */
  private static final String REFERENCE_CLASS = "Embed-Translation-Reference";

  /**
   * Created eagerly when the class loads. The constructor is private, so getInstance always
   * returns this one object.
   */
  private static final TranslatorUtilsImpl oInstance = new TranslatorUtilsImpl();

  private TranslatorUtilsImpl()
  {
  }

  public static TranslatorUtilsImpl getInstance()
  {
    return oInstance;
  }

  /**
   * Translates the expression (without generating code) for the rule of the identifier page,
   * with the expression type naming the rule aspect to assemble in ("" or null for the class's
   * default). Errors are reported on the page's .pyExpression property.
   *
   * @return true when the expression translated without errors
   */
  public boolean analyzeExpression(ClipboardPage identifierPage, String expression, String expressionType)
  {
    ClipboardProperty target = identifierPage.getProperty(ANALYSIS_PROPERTY);
    // Cleared before anything can fail, so an early return leaves an empty list rather than the
    // nodes of an earlier expression.
    target.clearValue();
    PegaAPI pega = (PegaAPI) ThreadContainer.get().getPublicAPI();
    // An empty type is treated like null, so both select the default aspect.
    String aspect = (expressionType == null || expressionType.length() == 0) ? null : expressionType;
    ClipboardPage fuaPage = pega.getExpressionFUA(identifierPage, aspect, false);
    Assembler fua = (Assembler) fuaPage.getObject(".pyFUAInstance");
    // When the returned page holds no assembler instance, the page's messages are logged and the
    // expression counts as not analysed.
    if (fua == null)
    {
      oLog.warn("No assembler for " + identifierPage.getClassName() + " to analyze \"" + expression + "\": " + fuaPage.getMessagesAll());
      return false;
    }
    GeneratedCodeImpl result = FUAJavaGenerateHelper.editExpression(expression, identifierPage.getProperty(".pyExpression"),
        null, fua, false, target, false);
    List errors = result.getErrorMessages();
    // A null error list counts as success, the same as an empty one.
    return errors == null || errors.isEmpty();
  }

  /**
   * The page names that the analysed expression's references start with, once each, in name
   * order: "Customer" for Customer.Name; references to the step page (".Name") and keywords such
   * as param, local or primary are not named pages.
   */
  public List<String> getNamedPageRefs(ClipboardPage expressionPage)
  {
    // Case-insensitive ordering both sorts and removes duplicates. For example, customer.Name seen
    // after Customer.Age adds nothing, and the first spelling seen is kept.
    Set<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    ClipboardProperty analysis = expressionPage.getProperty(ANALYSIS_PROPERTY);
    for (Iterator it = analysis.iterator(); it.hasNext();)
    {
      ClipboardPage node = ((ClipboardProperty) it.next()).getPageValue();
      if (!REFERENCE_CLASS.equals(node.getString("pxObjClass")))
        continue;
      String reference = node.getString("pyReferencePart");
      int dot = reference.indexOf('.');
      // A dot at position 0 is a step-page reference such as .Name. No dot at all means there is
      // no page prefix.
      if (dot <= 0)
        continue;
      String page = reference.substring(0, dot);
      // Example: Customer(2).Name gives the prefix Customer(2), and the parenthesis at index 8
      // cuts it to Customer.
      int subscript = page.indexOf('(');
      if (subscript > 0)
        page = page.substring(0, subscript);
      if (!isKeyword(page))
        names.add(page);
    }
    return new ArrayList<String>(names);
  }

  private static boolean isKeyword(String aPrefix)
  {
    // Keywords compare without regard to case, except <current>, which must match exactly.
    return "param".equalsIgnoreCase(aPrefix) || "local".equalsIgnoreCase(aPrefix) || "primary".equalsIgnoreCase(aPrefix)
        || "mysteppage".equalsIgnoreCase(aPrefix) || "steppage".equalsIgnoreCase(aPrefix) || "top".equalsIgnoreCase(aPrefix)
        || "parent".equalsIgnoreCase(aPrefix) || "<current>".equals(aPrefix);
  }
}
