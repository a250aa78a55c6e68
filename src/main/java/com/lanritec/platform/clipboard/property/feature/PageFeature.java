/*
 * Pluggable behaviour for page properties, whose children are addressed by string key and may be
 * scalars, pages, or lists of either. Every read, write, creation and merge receives the page
 * together with its design-time and runtime feature trees, so an implementation can apply its
 * feature to each access. The defaults resolve a child's runtime tree, return the page's own data
 * provider, and compare pages by provider identity.
 */
package com.lanritec.platform.clipboard.property.feature;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.PropertyInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;
import com.lanritec.platform.clipboard.property.visitor.PropertyVisitor;

public interface PageFeature
{
  public final static String VERSION = ModuleVersion.register("$Id:$");
    
  <T> T getScalarValue(String aKey, PageInternal aPage, FeatureDataTree aDecClassTree, FeatureDataTree aRuntimeTree);
    
  PageInternal getPage(String aKey, PageInternal aPage, FeatureDataTree aDecClassTree, FeatureDataTree aRuntimeTree);
    
  <T> ScalarInternal<T> getScalar(String aKey, PageInternal aPage, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree);
    
  <T> ScalarInternal<T> putScalar(String aKey, ScalarInternal<T> aScalar, PageInternal aPage, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree);
    
  <T> T putScalarValue(String aKey, T aValue, PageInternal aPage, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree);
    
  <T> ListInternal<Scalar<T>> getScalarList(String aKey, PageInternal aPage, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree);
    
  ListInternal<Page> getPageList(String aKey, PageInternal aPage, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree);
    
  boolean containsKey(String aKey, PageInternal aPage, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree);
    
  boolean contains(PropertyInternal aProperty, PageInternal aPage, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree);
    
  PageInternal copy(PageInternal aPage, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree);
    
  int size(PageInternal aPage, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree);
    
  void clear(PageInternal aPage, FeatureDataTree aDecClassTree, FeatureDataTree aRuntimeTree);
    
  boolean isEmpty(PageInternal aPage, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree);
    
  void remove(String aKey, PageInternal aPage, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree);
    
  /**
   * The child page comes first and the containing page second, matching the argument order of the
   * other put methods.
   */
  PageInternal putPage(String aKey, PageInternal aChildPage, PageInternal aPage, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree);
    
  <T> ListInternal<Scalar<T>> putScalarList(String aKey, ListInternal<Scalar<T>> aScalarList, PageInternal aPage, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree);
    
  ListInternal<Page> putPageList(String aKey, ListInternal<Page> aPageList, PageInternal aPage, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree);

  /**
   * The argument order differs from the put methods: the target page comes first and the page
   * whose entries are merged into it comes second.
   */
  void putAll(PageInternal aPage, PageInternal aPageToMerge, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree);
    
  void accept(PropertyVisitor aVisitor, PageInternal aPage, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree);

  <T> T getFeature(Feature aFeature,PageInternal aPage);
    
  <T> ListInternal<Scalar<T>> createScalarList(String aKey, PageInternal aPage, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree);
    
  ListInternal<Page> createPageList(String aKey, PageInternal aPage, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree);
    
  PageInternal createPage(String aKey, PageInternal aPage, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree);
  
  /**
   * A blank reference, as judged by StringUtils.isBlank, yields the page's own runtime tree; any
   * other reference selects the child node under that key, so a reference of Address gives
   * getChildNodeInfo of Address.
   */
  default FeatureDataTree getRuntimeMetaDataTreeForChild(String aReference, FeatureDataTree aRuntimeFeatureTree) {
      return StringUtils.isBlank(aReference) ? aRuntimeFeatureTree : aRuntimeFeatureTree.getChildNodeInfo(aReference);
  }
  
  default PageDataProvider getCompositeDataProvider(PageInternal aPage, FeatureDataTree mDesignTree, FeatureDataTree mRuntimeTree) {
      // The default returns the page's own provider and ignores both trees; an implementation may
      // override it to supply a provider that reflects its feature.
      return aPage.getDataProvider();
  }
  
  default boolean isIdentical(PageInternal aPage, PropertyInternal aOther, FeatureDataTree aDesignTree, FeatureDataTree aRuntimeTree) {
    // Compares data providers by reference, so distinct page objects that share one provider count
    // as identical.
    return aPage.getDataProvider() == aOther.getDataProvider();
  }
}
