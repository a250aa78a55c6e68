package com.lanritec.platform.search.internal.saas;

import com.google.common.base.Splitter;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.search.saas.ClassNameNormalizer;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringEscapeUtils;

public final class ClassNameNormalizerImpl implements ClassNameNormalizer {
  private static final String VERSION = ModuleVersion.register("$Id:$");
  /**
   * Splitting keeps empty pieces, so adjacent or trailing underscores still give one piece per
   * separator; the piece count check in hasMetadata relies on this.
   */
  private static final Splitter sasNameSplitter = Splitter.on("_");

  /**
   * Gives ability to have all Belvarex classes which contains one of this signs:
   * <ul>
   * <li>‑ (dash)</li>
   * <li>_ (underscore)</li>
   * <li>@ (at)</li>
   * <li>/uXXXX (utf-8 chars)</li>
   * </ul>
   */
  @Override
  public String convertToSAS(String value) {
    StringBuilder metadata = new StringBuilder();
    StringBuilder convertedName = new StringBuilder();

    for (char c : value.toCharArray()) {
      String convertedSign = convertAndAppendMetadata(String.valueOf(c), metadata);
      convertedName.append(convertedSign);
    }
    // The separator and metadata are appended even when nothing was replaced, e.g. "abc" becomes
    // "abc_" and "a-b" becomes "a_b_d".
    return convertedName.append('_').append(metadata).toString();
  }

  /**
   * Gives ability to have all Belvarex classes which contains one of this signs:
   * <ul>
   * <li>‑ (dash)</li>
   * <li>_ (underscore)</li>
   * <li>@ (at)</li>
   * <li>/uXXXX (utf-8 chars)</li>
   * </ul>
   */
  @Override
  public String convertToPega(String value) {
    List<String> data = sasNameSplitter.splitToList(value);
    // A name whose last piece is not valid metadata is returned as it is.
    if (!hasMetadata(data)) {
      return value;
    }
    return convertFromMetadata(data);
  }

  private String convertAndAppendMetadata(String sign, StringBuilder metadata) {
    String escapedSign = StringEscapeUtils.escapeJava(sign);

    if (escapedSign.startsWith("\\u")) {
      metadata.append("t");
      return escapedSign.replaceFirst(Matcher.quoteReplacement("\\u"), "_");
    }

    if ("-".equals(escapedSign)) {
      metadata.append("d");
      return "_";
    }

    if ("_".equals(escapedSign)) {
      metadata.append("u");
      return "_";
    }

    if ("@".equals(escapedSign)) {
      metadata.append("a");
      return "_";
    }

    return escapedSign;
  }

  private boolean hasMetadata(List<String> data) {
    if (data.size() < 2) {
      return false;
    }

    String metadata = data.get(data.size() - 1);
    // Each recorded sign adds one underscore, plus one for the metadata separator, so n pieces
    // must carry n - 2 letters; "a_b_d" has 3 pieces and 1 letter.
    final int numberOfSigns = data.size() - 2;

    if (numberOfSigns != metadata.length()) {
      return false;
    }

    return metadata.matches("^[udta]*$");
  }

  private String convertFromMetadata(List<String> data) {
    String metadata = data.get(data.size() - 1);
    StringBuilder convertedName = new StringBuilder(data.get(0));

    Iterator<String> iterator = data.iterator();
    // Skips the first piece, already in the builder, so each letter is followed by the next piece:
    // for [a, b, d] the letter d gives "a-b".
    iterator.next();

    for (char c : metadata.toCharArray()) {
      if ('d' == c) {
        convertedName.append("-");
      }
      if ('u' == c) {
        convertedName.append("_");
      }
      if ('t' == c) {
        convertedName.append("\\u");
      }
      if ('a' == c) {
        convertedName.append("@");
      }
      if (iterator.hasNext()) {
        convertedName.append(iterator.next());
      }
    }

    return StringEscapeUtils.unescapeJava(convertedName.toString());
  }
}
