/*
 * Decides whether the page with the given identifier counts as static.
 */
package com.lanritec.belvarex.session.internal.mgmt.autostreams.packaging.il.reference.staticpage;

public interface StaticPagesDefinition
{
  boolean isPageStatic(InsID id);
}
