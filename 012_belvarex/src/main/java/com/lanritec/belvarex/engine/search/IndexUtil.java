/*
 * Holds one shared table of stop words for the search package. The table covers common English
 * words, single letters, HTML tag names, Java keywords and the ten digits 0 through 9.
 */
package com.lanritec.belvarex.engine.search;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Holds the stop words that are left out when indexing.
 */
public class IndexUtil {

  public static final String VERSION =
    ModuleVersion.register("$Id: IndexUtil.java,v 1.3 2006/06/09 15:11:55 builduser Exp $");

  /**
   * Every entry is a lowercase single token, so terms must be lowercased before they are compared
   * with it. The order is mostly alphabetical but not strict; for example "transient" comes before
   * "throw", so code must not assume sorted order.
   */
  public static final String[] PEGA_STOP_WORDS = {"a", "abstract", "and", "are", "as", "at", "b", "be", "body", "boolean",
    "break", "but", "by", "byte", "call", "case", "catch", "char", "class", "com", "const", "continue", "default",
    "div", "do", "double", "else", "embed", "extends", "false", "final", "finally", "float", "for", "form", "gmt",
    "goto", "head", "html", "i", "id", "if", "implements", "import", "in", "instanceof", "int", "interface", "into",
    "is", "it", "java", "javascript", "label", "lang", "language", "link", "local", "long", "n", "native", "new", "no", "not", "obj",
    "object", "of", "on", "or", "org", "package", "page", "param", "pega", "belvarex", "pegasystems", "primary", "private", "property", "protected", "public",
    "return", "rule", "rules", "s", "script", "short", "static", "strictfp", "string", "such", "super", "switch", "synchronized", "t",
    "table", "tbody", "td", "tempplaceholder", "textarea", "that", "the", "their", "then", "there", "these", "they",
    "this", "tr", "transient", "throw", "throws", "title", "to", "try", "true", "util", "void", "volatile", "was", "wfe", "while", "will", "with", "y", "yes", "0", "1", "2", "3",
    "4", "5", "6", "7", "8", "9"};
};
