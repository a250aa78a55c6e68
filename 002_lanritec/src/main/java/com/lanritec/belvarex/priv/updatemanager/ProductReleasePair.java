/*
 * Holds a product and release name pair, both required to be non-empty, and compares pairs so that
 * a product name cut to 32 characters ending in '+' matches the full name it came from.
 */
package com.lanritec.belvarex.priv.updatemanager;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

import javax.annotation.Nonnull;

public class ProductReleasePair implements Serializable
{
  private static final long serialVersionUID = 6718400542266820583L;
  public final String productName;
  public final String releaseName;

  public static final String COPYRIGHT = "Copyright (c) 2014  Example Vendor Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: ProductReleasePair.java 0 2019-10-10 14:59:52Z - $");

  protected static final int TRUNCATED_LENGTH = 32;

  public ProductReleasePair(String aProductName, String aReleaseName)
  {
    // Both checks throw IllegalStateException, so every pair that gets built has non-null,
    // non-empty names.
    if (Strings.isNullOrEmpty(aProductName)) {
      throw new IllegalStateException("productName cannot be null or empty");
    }
    if (Strings.isNullOrEmpty(aReleaseName)) {
      throw new IllegalStateException("releaseName cannot be null or empty");
    }
    this.productName = aProductName;
    this.releaseName = aReleaseName;
  }

  @Override
  public boolean equals(Object o)
  {
    if (o instanceof ProductReleasePair) {
      ProductReleasePair oPR = (ProductReleasePair) o;
      return isProductNameEqualIgnoringTruncation(oPR) && releaseName.equals(oPR.releaseName);
    }
    return false;
  }

  private boolean isProductNameEqualIgnoringTruncation(@Nonnull ProductReleasePair other) {
    // since either can be truncated, we may need to trim before compare
    if (this.isTruncated() ^ other.isTruncated()) {
      return truncateName(productName).equals(truncateName(other.productName));
    } else {
      return productName.equals(other.productName);
    }
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Hashing the truncated name puts a full name and its truncated form in the same bucket, which
    // keeps hashCode consistent with equals.
    result = prime * result + ((productName == null) ? 0 : truncateName(productName).hashCode());
    result = prime * result + ((releaseName == null) ? 0 : releaseName.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return this.productName + " " + this.releaseName;
  }

  private boolean isTruncated() {
    // Any product name exactly 32 characters long whose last character is '+' counts as truncated.
    return this.productName.length() == TRUNCATED_LENGTH && this.productName.charAt(TRUNCATED_LENGTH - 1) == '+';
  }

  @Nonnull
  public static String truncateName(@Nonnull String name) {
    if (name.length() > TRUNCATED_LENGTH) {
      return name.substring(0, TRUNCATED_LENGTH - 1) + '+';
    } else {
      return name;
    }
  }
}
