/*
 * Walks chains of IL field accesses to find the page pair that a field access lands on. An access
 * whose record is a page directory becomes an identifier of class name and field name, which the
 * provider resolves. A deeper access first resolves its record recursively, then derives a child
 * pair from that parent's packaging JSON and value page. packageStaticValue uses the same walk to
 * mark one property on its containing page for packaging.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.staticpage;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.ConstantILEvaluator;
import com.lanritec.platform.codegeneration.il.EmptyILVisitor;
import com.lanritec.platform.codegeneration.il.nodes.ILFieldAccess;

import org.json.simple.JSONObject;

public class StaticPageReferenceVisitor extends EmptyILVisitor<PagePair>
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final PagePairProvider provider;
  private final PageResolutionVisitor pageResolutionVisitor;
  private final TypeClassNameEvaluator typeClassNameEvaluator;
  private final ConstantILEvaluator constantILEvaluator;

  public StaticPageReferenceVisitor(PagePairProvider provider)
  {
    this.provider = provider;
    typeClassNameEvaluator = new TypeClassNameEvaluator();
    constantILEvaluator = new ConstantILEvaluator();
    pageResolutionVisitor = new PageResolutionVisitor();
  }

  public void packageStaticValue(ILFieldAccess fieldAccess)
  {
    // Only field names that evaluate to a constant string can be followed; if there is no such
    // name, nothing is packaged.
    String fieldName = fieldAccess.getName().accept(constantILEvaluator);
    if (fieldName != null)
    {
      // Visits the record that holds the field, so the container page is resolved rather than the
      // field itself.
      PagePair callerPage = fieldAccess.getRecord().accept(this);
      if (callerPage != null && callerPage.isValid())
      {
        // For example, an access to field X on a resolved static page P records X on P's pair.
        callerPage.packageProperty(fieldName);
      }
    }
  }

  public void cleanup()
  {
    provider.cleanup();
  }

  public PagePair visit(ILFieldAccess fieldAccess)
  {
    PagePair targetPage = null;
    String fieldName = fieldAccess.getName().accept(constantILEvaluator);
    if (fieldName != null)
    {
      // The identifier is non-null only when the record is a page directory, which is the top
      // level of a chain.
      InsID callerId = fieldAccess.getRecord().accept(pageResolutionVisitor);
      if (callerId != null)
      {
        // For example, a field "Rates" whose type is a page record of class C yields the
        // identifier (C, "Rates") for the provider lookup.
        callerId.init(fieldAccess.getType().accept(typeClassNameEvaluator), fieldName);
        targetPage = provider.getPagePair(callerId);
      }
      else
      {
        // For a nested access, the parent is resolved first by recursion, and then the walk steps
        // down one field.
        PagePair callerPage = fieldAccess.getRecord().accept(this);
        if (callerPage != null && callerPage.isValid())
        {
          JSONObject packagingPage = callerPage.generatePageJSON(fieldName);
          ClipboardPage valuePage = callerPage.getValuePage().getPage(fieldName);
          // A new pair is built on each visit from the parent's generated JSON and its child value
          // page.
          targetPage = new PagePair(packagingPage, valuePage);
        }
      }
    }

    // The result is null when the name is not constant, the record cannot be resolved, or the
    // parent pair is invalid.
    return targetPage;
  }
}
