/*
 * Builds access group info for two applications, one entry of which has no alias, and checks
 * lookups by alias and by application name.
 */
package com.lanritec.belvarex.session.internal.authorization;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The access groups of a session looked up by their alias. */
public class SessionAccessgroupInfoTest
{
  @Test
  public void anAccessGroupWithoutAnExplicitAliasIsFoundByItsApplicationName() {
    SessionAccessgroupInfo info = new SessionAccessgroupInfoBuilder()
        .addEntry("Sales:Users", null, "Sales")
        .addEntry("Claims:Users", "ClaimsDesk", "Claims")
        .setDefaultEntry("Sales:Users")
        .build();

    // The Claims entry has the alias ClaimsDesk, yet its application name Claims finds it as well.
    assertEquals("Claims:Users", info.getAccessgroupForAlias("Claims"));
    assertEquals("Sales:Users", info.getAccessgroupForAlias("Sales"));
    assertEquals("Claims:Users", info.getAccessgroupForAlias("ClaimsDesk"));
  }
}
