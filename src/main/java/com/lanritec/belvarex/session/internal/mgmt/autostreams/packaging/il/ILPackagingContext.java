/*
 * Holds the static page state that packagers share. One definition, one provider built on it and
 * one reference visitor built on the provider are created in that order. Every resolver handed out
 * works through that one visitor, so static pages reached while resolving references go through
 * the same provider whose map forEachStaticPage walks. cleanup releases the provider through the
 * visitor.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.RuleReferenceResolver;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.RuleReferenceResolverImpl;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.staticpage.InsID;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.staticpage.PagePairProvider;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.staticpage.StaticPageReferenceVisitor;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.staticpage.StaticPagesDefinition;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.staticpage.SimpleStaticPagesDefinition;
import com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.staticpage.StaticPageProvider;
import com.lanritec.platform.codegeneration.generator.Generator;
import com.lanritec.platform.codegeneration.il.internal.generator.json.JSONILGenerator;

import java.util.function.BiConsumer;

public class ILPackagingContext
{
  private static final String VERSION = ModuleVersion.register("$Id:$");
  private final StaticPageReferenceVisitor staticPageReferenceVisitor;
  private final StaticPagesDefinition staticPagesDefinition = new SimpleStaticPagesDefinition();
  /**
   * Field initialisers run in textual order before the constructor body, so staticPagesDefinition
   * is already set here, and the provider exists before the constructor builds the visitor.
   */
  private final PagePairProvider pagePairProvider = new StaticPageProvider(staticPagesDefinition);

  public StaticPageReferenceVisitor getStaticPageReferenceVisitor()
  {
    return staticPageReferenceVisitor;
  }

  public ILPackagingContext()
  {
    staticPageReferenceVisitor = new StaticPageReferenceVisitor(pagePairProvider);
  }

  public Generator getCodeGenerator()
  {
    // Returns the same default generator on every call instead of creating a new one.
    return JSONILGenerator.DEFAULT;
  }

  public RuleReferenceResolver getRuleReferenceResolver()
  {
    // Each call creates a new resolver, but all of them share the single visitor and therefore the
    // same provider.
    return new RuleReferenceResolverImpl(staticPageReferenceVisitor);
  }

  public void forEachStaticPage(BiConsumer<InsID, String> consumer)
  {
    // Passes each entry as its identifier plus the packaging page serialized to a JSON string; the
    // value page is not passed.
    pagePairProvider.getStaticPagesMap().forEach((key, value) -> consumer.accept(key, value.getPackagingPage().toJSONString()));
  }

  public void cleanup()
  {
    // Cleans up through the visitor, which in turn cleans up the provider.
    staticPageReferenceVisitor.cleanup();
  }
}
