package com.lanritec.belvarex.exec.internal.basic.staticcontent.cssparser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StateMachineParserTest
{
  /** In right-to-left mode a rule marked rtl:ignore inside a media block stays inside that block. */
  @Test
  public void ignoredRuleStaysInsideMediaBlock()
  {
    StateMachineParser parser = new StateMachineParser();
    parser.setMode("rtl");
    parser.setContent("@media print{/*rtl:ignore*/.a{float:left;}}");
    assertEquals("/*AUTOGEN:RTLSTART*/@media print{.a{float:left}}/*AUTOGEN:RTLEND*/", parser.parse());
  }

  /** In right-to-left mode an rtl:ignore before a block's last property without ';' still lets the block close. */
  @Test
  public void ignoredLastPropertyClosesItsBlock()
  {
    StateMachineParser parser = new StateMachineParser();
    parser.setMode("rtl");
    parser.setContent(".a{/*rtl:ignore*/float:left}.b{float:left}");
    assertEquals("/*AUTOGEN:RTLSTART*/.a{float:left}.b{float:right}/*AUTOGEN:RTLEND*/", parser.parse());
  }
}
