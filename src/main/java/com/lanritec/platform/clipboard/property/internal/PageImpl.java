package com.lanritec.platform.clipboard.property.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.factories.internal.Values;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.AbstractFeatureSupport;
import com.lanritec.platform.clipboard.feature.infrastructure.internal.FeatureFactory;
import com.lanritec.platform.clipboard.feature.internal.AncestorLinkInfo;
import com.lanritec.platform.clipboard.functions.ComputePropertyFunction;
import com.lanritec.platform.clipboard.property.List;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Property;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.PageFeature;
import com.lanritec.platform.clipboard.property.visitor.AbstractPropertyVisitor;
import com.lanritec.platform.clipboard.property.visitor.PropertyVisitor;
import com.lanritec.platform.clipboard.types.ValueType;

/**
 * The {@code PageImpl} is an implementation of {@link PageInternal} whose behaviour is delegated
 * to the {@link PageFeature} selected by the feature factory.
 */
public class PageImpl extends AbstractFeatureSupport implements PageInternal {
  /**
   * Module version
   */
  private static final String                       VERSION =
      ModuleVersion.register("$Id:$"); //$NON-NLS-1$

  /**
   * Data Provider for this {@link Page}
   */
  private final PageDataProvider                    mDataProvider;
  /**
   * The active features for this {@link Page} instance
   */
  private PageFeature                               mFeature;

  /**
   * Construct a default instance of a {@link Page}
   * @param aProvider {@link PageDataProvider} for this {@link Page}
   * @param aFactory Feature Factory for acquiring feature definitions.
   */
  public PageImpl(PageDataProvider aProvider, FeatureFactory aFactory) {
    // The empty class name and page name make this an un-named page with design metadata for the
    // empty class name.
    this(aProvider, "", "", aFactory); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Construct a named or un-named instance of a {@link Page}
   * @param aProvider {@link PageDataProvider} for this {@link Page}
   * @param aClassName the class name for this {@link Page}
   * @param aPageName the name for this {@link Page} or null if un-named.
   * @param aFeatureFactory Feature Factory for acquiring feature definitions.
   * @param aRuntimeFeatures runtime features provided by the implementation layer. 
   */
  public PageImpl(PageDataProvider aProvider, String aClassName,
      String aPageName, FeatureFactory aFeatureFactory,
      Feature... aRuntimeFeatures) {
    // A blank or null page name gives no ancestor link, so the page is treated as un-named; any
    // other name becomes an AncestorLinkInfo with a null parent.
    this(aProvider, aFeatureFactory.getDesignTimeFeatureMetaData(aClassName),
        Values.createRuntimeTreeWithFeatures(aRuntimeFeatures),
        aFeatureFactory,
        isNamed(aPageName) ? new AncestorLinkInfo(aPageName, null) : null);
  }

  /**
   * Construct an instance of a {@link Page}
   * @param aProvider {@link PageDataProvider} for this {@link Page}
   * @param aDesignFeatureData Design time feature data for this Page.
   * @param aRuntimeFeatureData Runtime feature data for this Page.
   * @param aFactory Feature factory to be used by the page. 
   * @param aInfo link information to the ancestor, or null if there is none
   */
  public PageImpl(PageDataProvider aProvider, FeatureDataTree aDesignFeatureData,
      FeatureDataTree aRuntimeFeatureData, FeatureFactory aFactory,
      AncestorLinkInfo aInfo) {
    // The design tree is checked against the provider before super stores it, so the stored tree
    // may be a different one than the caller passed in. A page is marked immutable only when a
    // non-null provider reports itself immutable.
    super(validateDesignTree(aDesignFeatureData, aProvider, aFactory),
        aRuntimeFeatureData, aFactory, aInfo,
        aProvider != null && aProvider.isImmutable());
    // Features are resolved before mDataProvider is assigned, so getPageFeatures must not reach
    // back into this page's data provider; the constructor chain only guarantees the design and
    // runtime trees set by super at this point.
    initializeFeatures();
    mDataProvider = aProvider;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void initializeFeatures() {
    // Reselects the feature implementation from the current feature combination; callers re-run
    // this after the combination changes.
    mFeature = mFeatureFactory.getPageFeatures(getFeaturesCombination());
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public PageInternal getPage(String aKey) {
    return mFeature.getPage(aKey, this, mDesignTree, mRuntimeTree);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <T> ListInternal<Scalar<T>> getScalarList(String aKey) {
    return mFeature.getScalarList(aKey, this, mDesignTree, mRuntimeTree);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ListInternal<Page> getPageList(String aKey) {
    return mFeature.getPageList(aKey, this, mDesignTree, mRuntimeTree);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <T> ScalarInternal<T> getScalar(String aKey) {
    return mFeature.getScalar(aKey, this, mDesignTree, mRuntimeTree);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <T> T getScalarValue(String aKey) {
    return mFeature.getScalarValue(aKey, this, mDesignTree, mRuntimeTree);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <T> T putScalarValue(String aKey, T aValue) {
    return mFeature.putScalarValue(aKey, aValue, this, mDesignTree, mRuntimeTree);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean containsKey(String aKey) {
    return mFeature.containsKey(aKey, this, mDesignTree, mRuntimeTree);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int size() {
    return mFeature.size(this, mDesignTree, mRuntimeTree);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean contains(Property aValue) {
    return mFeature.contains((PropertyInternal)aValue, this, mDesignTree, mRuntimeTree);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public PageInternal copy() {
    return mFeature.copy(this, mDesignTree, mRuntimeTree);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public <T> ListInternal<Scalar<T>> createScalarList(String aKey) {
    return mFeature.createScalarList(aKey, this, mDesignTree, mRuntimeTree);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ListInternal<Page> createPageList(String aKey) {
    return mFeature.createPageList(aKey, this, mDesignTree, mRuntimeTree);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PageInternal createPage(String aKey) {
    return mFeature.createPage(aKey, this, mDesignTree, mRuntimeTree);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public ValueType type() {
    return ValueType.PAGE;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void clear() {
    mFeature.clear(this, mDesignTree, mRuntimeTree);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEmpty() {
    return mFeature.isEmpty(this, mDesignTree, mRuntimeTree);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void remove(String aKey) {
    // These delegates pass the trees through their getters while others pass the fields directly;
    // both forms are used for the same trees here.
    mFeature.remove(aKey, this, getDesignTimeTree(), getRuntimeTree());
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public PageInternal putPage(String aKey, Page aValue) {
    return mFeature.putPage(aKey, (PageInternal)aValue, this, getDesignTimeTree(), getRuntimeTree());
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public <T> ListInternal<Scalar<T>> putScalarList(String aKey,
      List<Scalar<T>> aValue) {
    return mFeature.putScalarList(aKey, (ListInternal)aValue, this, getDesignTimeTree(), getRuntimeTree());
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public ListInternal<Page> putPageList(String aKey, List<Page> aValue) {
    return mFeature.putPageList(aKey, (ListInternal)aValue, this, getDesignTimeTree(), getRuntimeTree());
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public <T> ScalarInternal<T> putScalar(String aKey, Scalar<T> aValue) {
    return mFeature.putScalar(aKey, (ScalarInternal)aValue, this, getDesignTimeTree(), getRuntimeTree());
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void accept(PropertyVisitor aVisitor) {
    mFeature.accept(aVisitor, this, getDesignTimeTree(), getRuntimeTree());
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void putAll(Page aValue) {
    mFeature.putAll((PageInternal)aValue, this, mDesignTree, mRuntimeTree);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public PageDataProvider getDataProvider() {
    return mDataProvider;
  }


  /**
   * No feature is consulted and nothing is stored on the page; the function's result is returned
   * as is, and a null function yields null even if the key exists.
   */
  @Override
  public <P extends Page, R extends Property> R computeIfAbsent(String aKey, ComputePropertyFunction<P, R, String> aFunction) {
    if(aFunction != null) {
      return aFunction.apply(aKey, (P)this);      
    }
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    final StringBuilder string = new StringBuilder();
    // Builds the text by walking the page with a visitor, so the output depends on traversal order
    // and indentation depth. Every token starts with a newline followed by currentTab tabs.
    accept(new AbstractPropertyVisitor() {
      private int currentTab = 0;
      @Override
      public void visitStart(String aKey, Page pageDataProvider) {
        string.append(tab(currentTab)).append(aKey);
        string.append(tab(currentTab)).append("{"); //$NON-NLS-1$
        currentTab++;
      }
      @Override
      public void visitEnd(String aKey, Page pageDataProvider) {
        currentTab--;
        string.append(tab(currentTab)).append("}"); //$NON-NLS-1$
      }
      @Override
      public void visitStart(String aKey, List aListValue) {
        string.append(tab(currentTab)).append(aKey);
        string.append(tab(currentTab)).append("["); //$NON-NLS-1$
      }
      @Override
      public void visitEnd(String aKey, List aListValue) {
        string.append(tab(currentTab)).append("]"); //$NON-NLS-1$
      }
      @Override
      public void visit(String aKey, Scalar aScalarValue) {
        string.append(tab(currentTab)).append(aKey).append("<").append(aScalarValue.getValue()).append(">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$          
      }
      // The root page is rendered as a keyed page with an empty key, so it opens a brace like any
      // nested page.
      @Override
      public void visitStart(Page page) {
        visitStart("", page); //$NON-NLS-1$
      }
      // List entries are indented one level deeper than their list, then their contents one more;
      // visitEnd for an index undoes both steps so the depth returns to that of the list.
      @Override
      public void visitStart(int aIndex, Page pageDataProvider) {
        currentTab++;
        string.append(tab(currentTab)).append(aIndex);
        string.append(tab(currentTab)).append("{"); //$NON-NLS-1$
        currentTab++;
      }
      @Override
      public void visitEnd(int aIndex, Page pageDataProvider) {
        currentTab--;
        string.append(tab(currentTab)).append("}"); //$NON-NLS-1$
        currentTab--;
      }
      @Override
      public void visit(int aIndex, Scalar aScalarDataProvider) {
        // Scalar list entries use currentTab+1 to sit at the same depth as page entries, since
        // lists themselves never change currentTab.
        string.append(tab(currentTab+1)).append(aIndex).append("<").append(aScalarDataProvider.getValue()).append(">"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
      private String tab(int currentTab) {
        StringBuilder build = new StringBuilder();
        build.append("\n"); //$NON-NLS-1$
        for(int i = 0; i < currentTab; i++) {
          build.append("\t"); //$NON-NLS-1$
        }
        return build.toString();
      }
    });
    return string.toString();
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public <T> T getFeature(Feature aFeature) {
    // A null feature returns the whole active PageFeature rather than a single feature lookup.
    if(aFeature == null) {
      return (T)mFeature;
    }
    return (T)mFeature.getFeature(aFeature, this);
  }


  private static boolean isNamed(String aPageName) {
    return !StringUtils.isBlank(aPageName);
  }

  /**
   * Returns the design tree to use for a page built over aProvider. With no provider, or no
   * dictionary info on the node, the given tree is returned unchanged. When the provider's
   * pxObjClass is non-blank and differs from the embedded page class the dictionary expects,
   * metadata for the provider's class is fetched instead, reusing the node data stored under the
   * null feature key.
   */
  private static FeatureDataTree validateDesignTree(
      FeatureDataTree aDesignFeatureData, PageDataProvider aProvider,
      FeatureFactory aFeatureFactory) {
    if(aProvider != null) {
      // We have a data provider, so we can validate the design information matches the expected
      // target class
      final ImmutablePropertyInfo info = (ImmutablePropertyInfo)aDesignFeatureData.getNodeInfo().getFeatureData(Feature.DICTIONARY);
      if(info != null) {
        // A blank class from the provider never triggers the swap, so the assumed design class
        // stands.
        final String classFromProvider = (String)aProvider.getScalarValue("pxObjClass"); //$NON-NLS-1$
        if(!StringUtils.isBlank(classFromProvider) &&
           !classFromProvider.equals(info.getEmbeddedPageClass())) {
          // Mismatch between assumed class of the source and the class of the target, restart everything
          // from the root tree with the metadata for the correct target page class.
          aDesignFeatureData = aFeatureFactory.getDesignTimeFeatureMetaData(
              classFromProvider,
              (Integer)aDesignFeatureData.getNodeInfo().getFeatureData(null));
        }
      }
    }
    return aDesignFeatureData;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode() {
    // Derived from toString, so pages with the same rendered content hash equally; the cost is a
    // full traversal on every call.
    final int prime = 31;
    int result = 1;
    result = prime * result + (toString().hashCode());
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    PageImpl other = (PageImpl) obj;
    // Equality is by rendered text, consistent with hashCode, so two pages are equal when their
    // visited keys and scalar values print the same.
    return toString().equals(other.toString());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PageDataProvider getCompositeDataProvider() {
    return mFeature.getCompositeDataProvider(this, getDesignTimeTree(), getRuntimeTree());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isIdentical(PropertyInternal aOtherProp) {
    return mFeature.isIdentical(this, aOtherProp, mDesignTree, mRuntimeTree);
  }
}
