package com.lanritec.belvarex.priv.updatemanager;

import com.google.common.base.Strings;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * A simple object representing a Product and a Version
 *
 */
public class ProductReleasePair implements Serializable {

  /** Unique ID */
  private static final long serialVersionUID = 6718400542266820583L;

  /** Name of the product */
  public final String  productName;

  /** Name of the release */
  public final String  releaseName;

  /** Register this module with the version of this file */
  private static final String VERSION = ModuleVersion.register("$Id: ProductReleasePair.java 131147 2015-04-08 19:54:54Z JaneDoe $");
  
  /** Maximum length of a product name */
  protected static final int TRUNCATED_LENGTH = 32;

  /**
   * Creates a Product and Release pairing.
   * @param productName the name of the product
   * @param releaseName the name of the release
   */
  public ProductReleasePair(String productName, String releaseName) {
    // Both names are required, so equals and hashCode can dereference them without null checks.
    // Null and empty input is rejected as IllegalStateException, not IllegalArgumentException, so
    // callers that catch a specific type must catch this one.
    if (Strings.isNullOrEmpty(productName)) throw new IllegalStateException("productName cannot be null or empty");
    if (Strings.isNullOrEmpty(releaseName)) throw new IllegalStateException("releaseName cannot be null or empty");
    this.productName = productName;
    this.releaseName = releaseName;
  }

  /**
   * Two pairs are equal when their releases match exactly and their product names match once
   * catalog truncation is allowed for. This lets a full name and its stored 32-character form
   * compare equal.
   */
  @Override
  public boolean equals
  (Object that) {
    if (that instanceof ProductReleasePair) {
      ProductReleasePair pair = (ProductReleasePair) that;
      return isProductNameEqualIgnoringTruncation(pair) &&
          this.releaseName.equals(pair.releaseName);
    }
    return false;
  }

  /** All pairs with product names > {@link #TRUNCATED_LENGTH} are truncated during serialization in Catalog. <br>
   * This method ignores truncation when comparing product names of the two pairs.
   * @param other pair to whose product name 'this' pair's product name is compared
   * @return true if product names : a) equal, or b) equal at first {@value #TRUNCATED_LENGTH} characters, if any one of two names is truncated
   */
  private boolean isProductNameEqualIgnoringTruncation(@Nonnull final ProductReleasePair other) {
    // XOR is true only when exactly one name is in truncated form. The full name is then cut down
    // so both sides are compared in the stored 32-character form.
    if(this.isTruncated() ^ other.isTruncated()){
      //only one on the two is truncated
      final String thisTruncated = truncateName(this.productName);
      // truncateName leaves a name of 32 characters or fewer unchanged, so the side that is
      // already truncated compares as it is.
      final String otherTruncated = truncateName(other.productName);
      return thisTruncated.equals(otherTruncated);
    } else {
      // both are either truncated, or none on them
      return this.productName.equals(other.productName);
    }
  }

  /**
   * {@inheritDoc}
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode
  () {
    // Hashing the truncated product name keeps hashCode consistent with equals: a long name and
    // its truncated form give the same hash. The null checks never fire, because the constructor
    // rejects null names.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((productName == null) ? 0 : truncateName(productName).hashCode());
    result = prime * result + ((releaseName == null) ? 0 : releaseName.hashCode());
    return result;
  }

  @Override
  public String toString() {
    return productName + " " + releaseName;
  }

  /** Method that specifies if product name is truncated (longer then {@link #TRUNCATED_LENGTH}) and appended with '+' sign
   * @return true if the name is truncated
   */
  private boolean isTruncated(){
    // A name counts as truncated only when it is exactly 32 characters long and ends in '+'. A
    // name that is naturally 32 characters and ends in '+' is therefore treated as truncated too.
    return productName.length() == TRUNCATED_LENGTH && productName.charAt(TRUNCATED_LENGTH-1) == '+';
  }

  /** The product name gets truncated when serialized in catalog (to firstly {@value #TRUNCATED_LENGTH} characters);<br>
   * If the length of the passed name is longer than {@value #TRUNCATED_LENGTH}, the name will be truncated and '+' sign added to the end.
   * @param name to truncate
   * @return {@link #TRUNCATED_LENGTH} length name, where character on 31st position is '+' sign
   */
  @Nonnull
  public static String truncateName(@Nonnull String name) {
    // Example: a 40-character name keeps its first 31 characters and gains '+', giving exactly 32.
    // A name of 32 characters or fewer is returned unchanged.
    if(name.length() > TRUNCATED_LENGTH){
      return name.substring(0, TRUNCATED_LENGTH-1) + '+';
    }
    return name;
  }
}
