/*
 * Holds one token's type code, its text, and its line and position in the input. set overwrites
 * all four in one call, so a single instance can be refilled, and subclasses supply getTokenDesc.
 */
package com.lanritec.belvarex.exec.internal.util.gc;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Base token element from which standard tokens are built.
 * 
 */
abstract public class Token {

  public static final String COPYRIGHT = "Copyright (c) 2007  Example Software Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: Token.java 0 2019-10-10 14:59:04Z - $");
  
  protected String text;
  /**
   * Numeric code for the token kind; the IBM parser treats 0 as the end of a line.
   */
  protected int type;
  protected int lineNo;
  protected int pos;
  
  public void set(int type, String text, int lineNo, int pos) {
    this.type = type;
    this.text = text;
    this.lineNo = lineNo;
    this.pos = pos;
  }

  public String getText() {
    return text;
  }
  
  public void setText(String text) {
    this.text = text;
  }
  
  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }
  
  abstract public String getTokenDesc();
  
  public int getLineNo() {
    return lineNo;
  }

  public int getPos() {
    return pos;
  }
}
