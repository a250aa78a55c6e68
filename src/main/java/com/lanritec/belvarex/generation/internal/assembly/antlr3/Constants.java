/*
 * Shared operator codes, operator spellings and an indentation helper for building code and
 * descriptions, plus a per-thread switch that records which expression assembly version is
 * selected. setExpressionAssemblyVersion writes the switch and usingV3ExpressionAssembly reads it
 * on the same thread, and a thread that never sets it reads as not v3.
 */
package com.lanritec.belvarex.generation.internal.assembly.antlr3;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class contains utility methods and static fields used by several JIT
 * classes.
 */
public class Constants {
  private static final String VERSION = ModuleVersion.register("$Id: Constants.java 40725 2012-12-04 04:00:32Z DeveloperOne $");

  /* Operators */
  public static final int OP_PLUS  = 43;
  public static final int OP_MINUS = 44;
  public static final int OP_STAR  = 45;
  public static final int OP_DIV   = 46;
  public static final int OP_MOD   = 47;

  public static final int PREPEND_CODE        = 0; // code was insert before parent code
  public static final int APPEND_CODE         = 1; // apend a blank line
  
  public static final String QUESTION    = "?";
  public static final String LPAREN      = "(";
  public static final String RPAREN      = ")";
  public static final String COLON       = ":";
  public static final String COMMA       = ",";
  public static final String EQUAL       = "==";
  public static final String NOT_EQUAL   = "!=";
  public static final String EQUAL_IGNORE_CASE   = "~=";
  public static final String LNOT        = "!";
  public static final String DIV         = "/";
  public static final String PLUS        = "+";
  public static final String MINUS       = "-";
  public static final String STAR        = "*";
  public static final String MOD	     = "%";
  public static final String GE 	     = ">=";
  public static final String GT   	     = ">";
  public static final String LE  	     = "<=";
  public static final String LT  	     = "<";
  public static final String LOR         = "||";
  public static final String LAND        = "&&";
  public static final String AT 		 = "@";

  // JIT Optimizations
  /*
   * Page Group Marker to indicate its a group subscript expression. e.g.
   * ${aPage.aListOfGroups(!4).Pages(1)?}
   * 
   * Generate Java code as
   * aPage.aListOfGroups.getPage(4).getListOf('pxResults').get(1)
   */
  public static final String sGroupSubscriptMarker = "pzPRNodeUtil_IsGroupSubscript"; 

  /**
   * Appends three spaces per level and returns the same buffer so calls can chain; a level of zero
   * or less appends nothing, while level 2 adds six spaces.
   */
  public static StringBuffer tabs(StringBuffer buf, int aLevel) {
    int i;

    for (i = 0; i < aLevel; i++) {
      buf.append("   ");
    }

    return buf;
  }

  /**
   * StringBuilder form of the method above with the same three-spaces-per-level rule; the node
   * describe methods call this one.
   */
  public static StringBuilder tabs(StringBuilder buf, int aLevel) {
    int i;

    for (i = 0; i < aLevel; i++) {
      buf.append("   ");
    }

    return buf;
  }
  
  /**
   * Holds only "v3", "v2" or null, because the setter below stores null for anything else; each
   * thread sees its own value.
   */
  private static ThreadLocal mAssemblyVersion = new ThreadLocal();
  /**
   * Returns true only when this thread last set "v3"; null, "v2" and any other value give false.
   */
  public static boolean usingV3ExpressionAssembly() {
     String value = (String)mAssemblyVersion.get();
     if ( value == null ) {
        return false;
     }
     else if ( "v3".equals(value) ) {
        return true;
     }
     else if ( "v2".equals(value) ) {
        return false;
     }
     else {
        // unknown value, go to the default
        return false;
     }     
  }
  /**
   * Accepts exactly "v3" or "v2"; any other argument, null included, clears this thread's setting
   * so later reads give false.
   */
  public static void setExpressionAssemblyVersion(String aValue) {
     if ( "v3".equals(aValue) || "v2".equals(aValue) ) {
        mAssemblyVersion.set(aValue);
     }
     else {
        mAssemblyVersion.set(null);
     }
  }
}
