/*
 * Registers one REST rule in a resource tree rooted at a URLTemplateNode, then looks it up again
 * both by its template and by a concrete path.
 */
package com.lanritec.belvarex.integration.engine.internal.services.http;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

/**
 * Lookups in the resource tree of the REST service rules.
 */
public class URLTemplateNodeUtilsTest
{
  @Test
  public void findsARuleWhosePathIsGivenWithALeadingSlash() {
    URLTemplateNode root = new URLTemplateNode("orders#api#orders");
    URLTemplateNodeUtils.updateNode(root, "orders/{id}", "RULE-SERVICE-REST ORDERS API GETORDER", false, "getorder");
    assertEquals(Collections.singleton("getorder"), URLTemplateNodeUtils.findMatchingResource(root, "/orders/{id}", true));
    // The concrete path, doubled slash and all, still resolves to the resource name of the {id}
    // template.
    assertEquals("getorder", URLTemplateNodeUtils.findBestMatchingResource(root, "orders//17", false));
  }
}
