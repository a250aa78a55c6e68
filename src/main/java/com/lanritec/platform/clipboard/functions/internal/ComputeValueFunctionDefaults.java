/*
 * Supplies shared function instances that find a child page, list or list element inside a parent
 * data provider or page by key or index, and create and store a new empty one when the lookup
 * comes back null or the index is past the end. The provider functions get new providers from
 * Values, while CREATE_PAGE builds pages with its own PageFactoryImpl. Callers pass the key or
 * index first and the parent second, matching the order of apply.
 */
package com.lanritec.platform.clipboard.functions.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.dataproviders.PageDataProvider;
import com.lanritec.platform.clipboard.dataproviders.ScalarDataProvider;
import com.lanritec.platform.clipboard.dataproviders.internal.MapProvider;
import com.lanritec.platform.clipboard.factories.internal.PageFactoryImpl;
import com.lanritec.platform.clipboard.factories.internal.Values;
import com.lanritec.platform.clipboard.factory.PageFactory;
import com.lanritec.platform.clipboard.functions.ComputeDataProviderFunction;
import com.lanritec.platform.clipboard.functions.ComputePropertyFunction;
import com.lanritec.platform.clipboard.property.Page;

/**
 * Collection of default functions used to create value providers hierarchically
 */
public class ComputeValueFunctionDefaults {

  private final static String VERSION = ModuleVersion.register("$Id:$");

  /** Creates page data provider in page */
  public final static ComputeDataProviderFunction<PageDataProvider, PageDataProvider, String> CREATE_PAGE_PROVIDER =
      new ComputeDataProviderFunction<PageDataProvider, PageDataProvider, String>() {
        @Override
        public PageDataProvider apply(String aKey, PageDataProvider aProvider) {
          PageDataProvider provider = aProvider.getPage(aKey);
          // A null lookup means no page provider exists under this key yet, so a new one is
          // acquired with the parent passed in, stored under the same key and returned.
          if (provider == null) {
            provider = Values.acquirePageDataProvider(aProvider);
            aProvider.putPage(aKey, provider);
          }
          return provider;
        }
      };

  public final static ComputeDataProviderFunction<ListDataProvider, PageDataProvider, Integer> CREATE_PAGELIST_ElEMENT_PROVIDER =
      new ComputeDataProviderFunction<ListDataProvider, PageDataProvider, Integer>() {
        @Override
        public PageDataProvider apply(Integer aIndex, ListDataProvider aProvider) {
          PageDataProvider pageProvider = null;
          // Pads the list with new empty page providers until the index is in range: index 2 on an
          // empty list appends three providers (size 1, 2, 3) and returns the last. Existing
          // elements are never replaced, and unlike CREATE_PAGE_PROVIDER no parent is passed to
          // the new providers.
          while (aIndex + 1 > aProvider.size()) {
            pageProvider = Values.acquirePageDataProvider(null);
            aProvider.add(pageProvider);
          }
          // The cast assumes whatever already sits at this index is a page provider; any other
          // element type fails with ClassCastException.
          return (PageDataProvider) aProvider.get(aIndex);
        }
      };

  public final static ComputeDataProviderFunction<ListDataProvider, ScalarDataProvider, Integer> CREATE_SCALARLIST_ElEMENT_PROVIDER =
      new ComputeDataProviderFunction<ListDataProvider, ScalarDataProvider, Integer>() {
        @Override
        public ScalarDataProvider apply(Integer aIndex, ListDataProvider aProvider) {
          ScalarDataProvider pageProvider = null;
          // Same padding as the page-list element function but with default scalar providers;
          // index 0 on an empty list appends exactly one.
          while (aIndex + 1 > aProvider.size()) {
            pageProvider = Values.acquireDefaultScalarProvider();
            aProvider.add(pageProvider);
          }
          return (ScalarDataProvider) aProvider.get(aIndex);
        }
      };

  /** Creates page data list provider in page. */
  public final static ComputeDataProviderFunction<PageDataProvider, ListDataProvider<PageDataProvider>, String> CREATE_LIST_PROVIDER =
      new ComputeDataProviderFunction<PageDataProvider, ListDataProvider<PageDataProvider>, String>() {
        @Override
        public ListDataProvider<PageDataProvider> apply(String aKey, PageDataProvider aProvider) {
          ListDataProvider<PageDataProvider> list = aProvider.getPageList(aKey);
          // Only a missing list is created, so an existing page list under this key is returned
          // unchanged.
          if (list == null) {
            list = Values.acquireDefaultPageListProvider();
            aProvider.putPageList(aKey, list);
          }
          return list;
        }

      };

  /** Creates scalar list data provider in page */
  public final static ComputeDataProviderFunction<PageDataProvider, ListDataProvider<ScalarDataProvider<Object>>, String> CREATE_SCALAR_LIST_PROVIDER =
      new ComputeDataProviderFunction<PageDataProvider, ListDataProvider<ScalarDataProvider<Object>>, String>() {
        @Override
        public ListDataProvider<ScalarDataProvider<Object>> apply(String aKey, PageDataProvider aProvider) {
          ListDataProvider<ScalarDataProvider<Object>> list = aProvider.getScalarList(aKey);
          // Scalar lists are looked up and stored through their own accessors, separate from page
          // lists under the same key.
          if (list == null) {
            list = Values.acquireDefaultScalarListProvider();
            aProvider.putScalarList(aKey, list);
          }
          return list;
        }
      };

  /** Finds or creates a page in page */
  public final static ComputePropertyFunction<Page, Page, String> CREATE_PAGE = new ComputePropertyFunction<Page, Page, String>() {
    // One factory instance is shared by every call made through this function.
    PageFactory pageFactory = new PageFactoryImpl();

    @Override
    public Page apply(String aKey, Page aPage) {
      Page page = aPage.getPage(aKey);
      if (page == null) {
        page = pageFactory.createPage();
        aPage.putPage(aKey, page);
      }
      return page;
    }
  };

  public final static ComputeDataProviderFunction<PageDataProvider, ListDataProvider<PageDataProvider>, String> CREATE_FLAT_LIST_PROVIDER_DEFAULT =
      new ComputeDataProviderFunction<PageDataProvider, ListDataProvider<PageDataProvider>, String>() {

        @Override
        @SuppressWarnings("unchecked")
        public ListDataProvider<PageDataProvider> apply(String aKey, PageDataProvider aProvider) {
          ListDataProvider<PageDataProvider> list = aProvider.getPageList(aKey);
          if (list == null) {
            // The new flat list is written straight into the provider's backing map instead of
            // through putPageList, so aProvider must be a MapProvider or the cast below throws
            // ClassCastException.
            list = Values.acquireDefaultFlatPageListProvider();
            ((MapProvider) aProvider).getData().put(aKey, list);
          }
          return list;
        }

      };
}
