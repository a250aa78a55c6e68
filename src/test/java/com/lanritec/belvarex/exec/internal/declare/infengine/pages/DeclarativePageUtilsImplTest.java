/*
 * Checks how DeclarativePageUtilsImpl resolves data page names and scopes.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import static org.junit.Assert.assertEquals;

import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;

import org.junit.Test;

/**
 * Data page names and scopes as the directory and the definitions read them: a decorated name
 * gives back its definition's name, a definition's pyScope its scope.
 */
public class DeclarativePageUtilsImplTest
{
  /**
   * Built with null; the calls below do not touch what the constructor takes.
   */
  private final DeclarativePageUtilsImpl utils = new DeclarativePageUtilsImpl(null);

  @Test
  public void decoratedNamesGiveTheirDefinitionAndScopesTheirNames()
  {
    // The part after the hash delimiter is dropped, and an undecorated name comes back unchanged.
    assertEquals("D_Order", utils.getDefNameIfNameIsDecorated("D_Order" + DeclarativePageConstantsAPI.pzHashDelim + "12ab"));
    assertEquals("D_Order", utils.getDefNameIfNameIsDecorated("D_Order"));
    assertEquals(DeclarativePageConstantsAPI.Scope.node, DeclarativePageUtilsImpl.getScopeofDP("Node"));
    // An empty pyScope resolves to the thread scope.
    assertEquals(DeclarativePageConstantsAPI.Scope.thread, DeclarativePageUtilsImpl.getScopeofDP(""));
  }
}
