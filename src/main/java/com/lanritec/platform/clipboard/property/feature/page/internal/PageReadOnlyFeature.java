/*
 * Guards a page against change by sitting in a chain of page features. Lookups such as getScalar
 * pass straight to the next feature. Every other overridden operation (put, remove, clear and
 * create) throws ReadOnlyException before the next feature is reached, so nothing further down the
 * chain sees the change. Most of these exceptions carry a reference built by getReference, this
 * class's name and the operation's name, so a caller can tell which property and which layer
 * refused the write.
 */
package com.lanritec.platform.clipboard.property.feature.page.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ReadOnlyException;
import com.lanritec.platform.clipboard.feature.AncestorLinkFeature;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.PageFeature;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

/**
 * A type of PageFeature that will throw exceptions for any operation that changes this Page object.
 */
public class PageReadOnlyFeature extends AbstractPageFeature
{
  @SuppressWarnings("unused")
  private static final String VERSION = ModuleVersion.register("$Id:$"); //$NON-NLS-1$

  /**
   * aNext is the feature that lookups are handed to; the write and create methods below never
   * reach it.
   */
  public PageReadOnlyFeature(PageFeature aNext)
  {
    super(aNext);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> ScalarInternal<T> getScalar(String aKey, PageInternal aListener, FeatureDataTree ddt, FeatureDataTree rdt)
  {
    // Lookups are allowed: the call is forwarded with the same key, listener and both data trees.
    return next().getScalar(aKey, aListener, ddt, rdt);
  }

  @Override
  public <T> T putScalarValue(String aKey,
                              T aValue,
                              PageInternal aListener,
                              FeatureDataTree ddt,
                              FeatureDataTree rdt)
  {
    // Throws before anything is touched, so the value and the trees are left as they were; the
    // reference comes from aListener's ancestor link when it has one, otherwise it is aKey.
    throw new ReadOnlyException(getReference(aKey, aListener), getClass().getName(), "putScalarValue( ... )");
  }

  @Override
  public <T> ScalarInternal<T> putScalar(String aKey,
                                         ScalarInternal<T> aValue,
                                         PageInternal aListener,
                                         FeatureDataTree ddt,
                                         FeatureDataTree rdt)
  {
    throw new ReadOnlyException(getReference(aKey, aListener), getClass().getName(), "putScalar( ... )");
  }

  @Override
  public void putAll(PageInternal aValue,
                     PageInternal aListener,
                     FeatureDataTree ddt,
                     FeatureDataTree rdt)
  {
    // Unlike the other refused operations, this exception is built with no reference, class name
    // or operation name.
    throw new ReadOnlyException();
  }

  @Override
  public ListInternal<Page> putPageList(String aKey,
                                        ListInternal<Page> aValue,
                                        PageInternal aListener,
                                        FeatureDataTree ddt,
                                        FeatureDataTree rdt)
  {
    throw new ReadOnlyException(getReference(aKey, aListener), getClass().getName(), "putPageList( ... )");
  }

  @Override
  public <T> ListInternal<Scalar<T>> putScalarList(String aKey,
                                                   ListInternal<Scalar<T>> aValue,
                                                   PageInternal aListener,
                                                   FeatureDataTree ddt,
                                                   FeatureDataTree rdt)
  {
    throw new ReadOnlyException(getReference(aKey, aListener), getClass().getName(), "putScalarList( ... )");
  }

  @Override
  public void remove(String aKey, PageInternal aListener, FeatureDataTree ddt, FeatureDataTree rdt)
  {
    throw new ReadOnlyException(getReference(aKey, aListener), getClass().getName(), "remove( ... )");
  }

  @Override
  public void clear(PageInternal aListener, FeatureDataTree ddt, FeatureDataTree rdt)
  {
    // Clearing has no key, so getReference gets null and returns null unless aListener has an
    // ancestor link.
    throw new ReadOnlyException(getReference(null, aListener), getClass().getName(), "putPage( ... )");
  }

  @Override
  public PageInternal putPage(String aKey,
                              PageInternal aValue,
                              PageInternal aListener,
                              FeatureDataTree ddt,
                              FeatureDataTree rdt)
  {
    throw new ReadOnlyException(getReference(aKey, aListener), getClass().getName(), "putPage( ... )");
  }

  @Override
  public <T> ListInternal<Scalar<T>> createScalarList(String aKey,
                                                      PageInternal aListener,
                                                      FeatureDataTree ddt,
                                                      FeatureDataTree rdt)
  {
    // Creation is refused like any other write, whether or not something already exists under
    // aKey.
    throw new ReadOnlyException(getReference(aKey, aListener), getClass().getName(), "createScalarList( ... )");
  }

  @Override
  public ListInternal<Page> createPageList(String aKey,
                                           PageInternal aListener,
                                           FeatureDataTree ddt,
                                           FeatureDataTree rdt)
  {
    throw new ReadOnlyException(getReference(aKey, aListener), getClass().getName(), "createPageList( ... )");
  }

  @Override
  public PageInternal createPage(String aKey,
                                 PageInternal aListener,
                                 FeatureDataTree ddt,
                                 FeatureDataTree rdt)
  {
    throw new ReadOnlyException(getReference(aKey, aListener), getClass().getName(), "createPage( ... )");
  }

  /**
   * Builds the reference used in ReadOnlyException. For example, with "Amount" and a page whose
   * ANCESTORLINK feature reports a reference, that reference is returned and "Amount" is ignored;
   * on a page without the feature, "Amount" comes back as given. property must not be null,
   * because hasFeature is called on it first.
   */
  public static String getReference(String propertyName, Property property)
  {
    // If the property has an AncestorLinkFeature then return the original reference.
    if (property.hasFeature(Feature.ANCESTORLINK))
    {
      // The cast relies on the object stored under ANCESTORLINK being an AncestorLinkFeature.
      return ((AncestorLinkFeature) property.getFeature(Feature.ANCESTORLINK)).getReference();
    }

    // Otherwise just use the reference that was passed in.
    return propertyName;
  }
}
