/*
 * Maps each public Feature to the layers that carry it out for four property kinds: pages,
 * scalars, page lists and scalar lists. Each factory method takes the feature that comes next and
 * returns a new layer wrapping it, so a caller builds a chain by passing each result into the next
 * call. DATAFETCH ignores its argument and returns the basic feature that ends a chain. A constant
 * that does not override a factory falls back to returning its argument unchanged, which adds no
 * layer for that kind. validate keeps the order of the constants aligned with Feature, and
 * definition bundles the four factories into a FeatureDefinition.
 */
package com.lanritec.platform.clipboard.feature.infrastructure.internal;

import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.property.feature.ListFeature;
import com.lanritec.platform.clipboard.property.feature.PageFeature;
import com.lanritec.platform.clipboard.property.feature.ScalarFeature;
import com.lanritec.platform.clipboard.property.feature.basic.internal.PageBasicFeature;
import com.lanritec.platform.clipboard.property.feature.basic.internal.PageListBasicFeature;
import com.lanritec.platform.clipboard.property.feature.basic.internal.ScalarBasicFeature;
import com.lanritec.platform.clipboard.property.feature.basic.internal.ScalarListBasicFeature;
import com.lanritec.platform.clipboard.property.feature.list.internal.ListChangeTrackingFeatureInterceptor;
import com.lanritec.platform.clipboard.property.feature.list.internal.ListDynamicFeatureEnablerInterceptor;
import com.lanritec.platform.clipboard.property.feature.list.internal.ListFetchChildMetadataFeature;
import com.lanritec.platform.clipboard.property.feature.list.internal.ListMessagingFeature;
import com.lanritec.platform.clipboard.property.feature.list.internal.ListReadOnlyFeature;
import com.lanritec.platform.clipboard.property.feature.list.internal.ListReadTrackerInterceptor;
import com.lanritec.platform.clipboard.property.feature.list.internal.PageListAncestorLinkFeature;
import com.lanritec.platform.clipboard.property.feature.list.internal.PageListDictionaryFeature;
import com.lanritec.platform.clipboard.property.feature.list.internal.PageListMutationKeeperFeature;
import com.lanritec.platform.clipboard.property.feature.list.internal.ScalarListAncestorLinkFeature;
import com.lanritec.platform.clipboard.property.feature.list.internal.ScalarListDictionaryFeature;
import com.lanritec.platform.clipboard.property.feature.list.internal.ScalarListMutationKeeperFeature;
import com.lanritec.platform.clipboard.property.feature.page.internal.PageAncestorLinkFeature;
import com.lanritec.platform.clipboard.property.feature.page.internal.PageAutoChainingFeature;
import com.lanritec.platform.clipboard.property.feature.page.internal.PageChangeTrackingFeatureInterceptor;
import com.lanritec.platform.clipboard.property.feature.page.internal.PageDictionaryFeature;
import com.lanritec.platform.clipboard.property.feature.page.internal.PageDynamicFeatureEnablerInterceptor;
import com.lanritec.platform.clipboard.property.feature.page.internal.PageErrorReportingFeature;
import com.lanritec.platform.clipboard.property.feature.page.internal.PageFetchChildMetadataFeature;
import com.lanritec.platform.clipboard.property.feature.page.internal.PageMessagingFeature;
import com.lanritec.platform.clipboard.property.feature.page.internal.PageMutationKeeperFeature;
import com.lanritec.platform.clipboard.property.feature.page.internal.PageReadOnlyFeature;
import com.lanritec.platform.clipboard.property.feature.page.internal.PageReadTrackerInterceptor;
import com.lanritec.platform.clipboard.property.feature.scalar.internal.ScalarAncestorLinkFeature;
import com.lanritec.platform.clipboard.property.feature.scalar.internal.ScalarAutoChainingFeature;
import com.lanritec.platform.clipboard.property.feature.scalar.internal.ScalarChangeTrackingFeatureInterceptor;
import com.lanritec.platform.clipboard.property.feature.scalar.internal.ScalarDictionaryFeature;
import com.lanritec.platform.clipboard.property.feature.scalar.internal.ScalarDynamicFeatureEnablerInterceptor;
import com.lanritec.platform.clipboard.property.feature.scalar.internal.ScalarLazyDictionaryFeature;
import com.lanritec.platform.clipboard.property.feature.scalar.internal.ScalarMessagingFeature;
import com.lanritec.platform.clipboard.property.feature.scalar.internal.ScalarMutationKeeperFeature;
import com.lanritec.platform.clipboard.property.feature.scalar.internal.ScalarReadOnlyFeature;
import com.lanritec.platform.clipboard.property.feature.scalar.internal.ScalarReadTrackerInterceptor;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

/**
 * Enum that defines values for each Feature.
 */
public enum FeatureInternal {

  /**
   * Has no public Feature counterpart, so its feature is null, validate skips it, and it takes
   * ordinal 0 ahead of every mapped constant. Its four factories discard aNextFeature and return a
   * new basic feature, so it can only serve as the innermost layer; any chain passed in would be
   * lost.
   */
  DATAFETCH(null) {
    public PageFeature getPageFeature(PageFeature aNextFeature) {
      return new PageBasicFeature();
    }

    public ScalarFeature<?> getScalarFeature(ScalarFeature<?> aNextFeature) {
      return new ScalarBasicFeature<>();
    }

    public ListFeature<PageInternal> getPageListFeature(ListFeature<PageInternal> aNextFeature) {
      return new PageListBasicFeature();
    }

    public ListFeature<ScalarInternal<?>> getScalarListFeature(ListFeature<ScalarInternal<?>> aNextFeature) {
      // The raw ListFeature cast lets the scalar-list basic feature be returned as
      // ListFeature<ScalarInternal<?>>, so its type argument is not checked here.
      return (ListFeature) new ScalarListBasicFeature();
    }
  },

  /**
   * ANCESTORLINK has ordinal 1, so validate requires Feature.ANCESTORLINK to have ordinal 0; every
   * later constant is likewise one position behind its Feature. It uses separate classes for page
   * lists and scalar lists.
   */
  ANCESTORLINK(Feature.ANCESTORLINK) {
    public PageFeature getPageFeature(PageFeature aNextFeature) {
      return new PageAncestorLinkFeature(aNextFeature);
    }

    public ScalarFeature<?> getScalarFeature(ScalarFeature<?> aNextFeature) {
      return new ScalarAncestorLinkFeature<>(aNextFeature);
    }

    public ListFeature<PageInternal> getPageListFeature(ListFeature<PageInternal> aNextFeature) {
      return new PageListAncestorLinkFeature(aNextFeature);
    }

    public ListFeature<ScalarInternal<?>> getScalarListFeature(ListFeature<ScalarInternal<?>> aNextFeature) {
      return (ListFeature) new ScalarListAncestorLinkFeature(aNextFeature);
    }
  },

  /**
   * MUTATIONKEEPER has ordinal 2 and pairs with Feature.MUTATIONKEEPER at ordinal 1. It wraps all
   * four kinds with kind-specific classes, and unlike ANCESTORLINK its scalar-list result needs no
   * raw cast.
   */
  MUTATIONKEEPER(Feature.MUTATIONKEEPER) {
    public PageFeature getPageFeature(PageFeature aNextFeature) {
      return new PageMutationKeeperFeature(aNextFeature);
    }

    public ScalarFeature<?> getScalarFeature(ScalarFeature<?> aNextFeature) {
      return new ScalarMutationKeeperFeature<>(aNextFeature);
    }

    public ListFeature<PageInternal> getPageListFeature(ListFeature<PageInternal> aNextFeature) {
      return new PageListMutationKeeperFeature(aNextFeature);
    }

    public ListFeature<ScalarInternal<?>> getScalarListFeature(ListFeature<ScalarInternal<?>> aNextFeature) {
      return new ScalarListMutationKeeperFeature(aNextFeature);
    }
  },

  /**
   * One ListChangeTrackingFeatureInterceptor class serves both list kinds, so a change to that
   * class affects page lists and scalar lists alike.
   */
  CHANGETRACKER(Feature.CHANGETRACKER) {
    public PageFeature getPageFeature(PageFeature aNextFeature) {
      return new PageChangeTrackingFeatureInterceptor(aNextFeature);
    }

    public ScalarFeature<?> getScalarFeature(ScalarFeature<?> aNextFeature) {
      // aNextFeature is cast to the raw ScalarFeature before it reaches the constructor, which
      // drops its wildcard type argument.
      return new ScalarChangeTrackingFeatureInterceptor((ScalarFeature) aNextFeature);
    }

    public ListFeature<PageInternal> getPageListFeature(ListFeature<PageInternal> aNextFeature) {
      return new ListChangeTrackingFeatureInterceptor(aNextFeature);
    }

    public ListFeature<ScalarInternal<?>> getScalarListFeature(ListFeature<ScalarInternal<?>> aNextFeature) {
      return new ListChangeTrackingFeatureInterceptor(aNextFeature);
    }
  },

  /**
   * Overrides only the page and scalar factories, so page lists and scalar lists inherit the
   * pass-through methods and get no layer from this constant.
   */
  AUTOCHAIN(Feature.AUTOCHAIN) {
    public PageFeature getPageFeature(PageFeature aNextFeature) {
      return new PageAutoChainingFeature(aNextFeature);
    }

    public ScalarFeature<?> getScalarFeature(ScalarFeature<?> aNextFeature) {
      return new ScalarAutoChainingFeature<>(aNextFeature);
    }
  },

  /**
   * The scalar factory is declared before the page one; the order of methods inside a constant has
   * no effect. Both list kinds share ListReadTrackerInterceptor, and the scalar case uses the same
   * raw cast as CHANGETRACKER.
   */
  READ_TRACKER(Feature.READ_TRACKER) {
    public ScalarFeature<?> getScalarFeature(ScalarFeature<?> aNextFeature) {
      return new ScalarReadTrackerInterceptor((ScalarFeature) aNextFeature);
    }

    public PageFeature getPageFeature(PageFeature aNextFeature) {
      return new PageReadTrackerInterceptor(aNextFeature);
    }

    public ListFeature<PageInternal> getPageListFeature(ListFeature<PageInternal> aNextFeature) {
      return new ListReadTrackerInterceptor(aNextFeature);
    }

    public ListFeature<ScalarInternal<?>> getScalarListFeature(ListFeature<ScalarInternal<?>> aNextFeature) {
      return new ListReadTrackerInterceptor(aNextFeature);
    }
  },

  /**
   * Has no body, so all four factories return their argument unchanged and add no layer. It still
   * holds ordinal 6, which validate checks against Feature.THROW_ERRORS.
   */
  THROW_ERRORS(Feature.THROW_ERRORS),

  /**
   * Wraps all four kinds. As in DATAFETCH and ANCESTORLINK, the scalar-list result needs a raw
   * cast.
   */
  DICTIONARY(Feature.DICTIONARY) {
    public PageFeature getPageFeature(PageFeature aNextFeature) {
      return new PageDictionaryFeature(aNextFeature);
    }

    public ScalarFeature<?> getScalarFeature(ScalarFeature<?> aNextFeature) {
      return new ScalarDictionaryFeature<>(aNextFeature);
    }

    public ListFeature<PageInternal> getPageListFeature(ListFeature<PageInternal> aNextFeature) {
      return new PageListDictionaryFeature(aNextFeature);
    }

    public ListFeature<ScalarInternal<?>> getScalarListFeature(ListFeature<ScalarInternal<?>> aNextFeature) {
      return (ListFeature) new ScalarListDictionaryFeature(aNextFeature);
    }
  },

  /**
   * Adds a layer for scalars only; pages and both list kinds pass through unchanged.
   */
  LAZY_DICTIONARY(Feature.LAZY_DICTIONARY) {

    public ScalarFeature<?> getScalarFeature(ScalarFeature<?> aNextFeature) {
      return new ScalarLazyDictionaryFeature<>(aNextFeature);
    }
  },

  /**
   * A single generic ListReadOnlyFeature class is created once for each list kind, with its type
   * argument inferred from the declared return type.
   */
  READONLY(Feature.READONLY) {
    public PageFeature getPageFeature(PageFeature aNextFeature) {
      return new PageReadOnlyFeature(aNextFeature);
    }

    public ScalarFeature<?> getScalarFeature(ScalarFeature<?> aNextFeature) {
      return new ScalarReadOnlyFeature<>(aNextFeature);
    }

    public ListFeature<PageInternal> getPageListFeature(ListFeature<PageInternal> aNextFeature) {
      return new ListReadOnlyFeature<>(aNextFeature);
    }

    public ListFeature<ScalarInternal<?>> getScalarListFeature(ListFeature<ScalarInternal<?>> aNextFeature) {
      return new ListReadOnlyFeature<>(aNextFeature);
    }
  },

  /**
   * MESSAGES follows the same pattern as READONLY, but spells out the list type arguments instead
   * of inferring them.
   */
  MESSAGES(Feature.MESSAGES) {
    public PageFeature getPageFeature(PageFeature aNextFeature) {
      return new PageMessagingFeature(aNextFeature);
    }

    public ScalarFeature<?> getScalarFeature(ScalarFeature<?> aNextFeature) {
      return new ScalarMessagingFeature<>(aNextFeature);
    }

    public ListFeature<PageInternal> getPageListFeature(ListFeature<PageInternal> aNextFeature) {
      return new ListMessagingFeature<PageInternal>(aNextFeature);
    }

    public ListFeature<ScalarInternal<?>> getScalarListFeature(ListFeature<ScalarInternal<?>> aNextFeature) {
      return new ListMessagingFeature<ScalarInternal<?>>(aNextFeature);
    }
  },

  /**
   * Adds a layer for pages only; scalars and both list kinds use the pass-through defaults.
   */
  ERROR_REPORTING(Feature.ERROR_REPORTING) {
    public PageFeature getPageFeature(PageFeature aNextFeature) {
      return new PageErrorReportingFeature(aNextFeature);
    }
  },

  /**
   * Wraps all four kinds and reuses one generic list interceptor for both list kinds.
   */
  DYNAMIC_FEATURE_ENABLER(Feature.DYNAMIC_FEATURE_ENABLER) {
    public ScalarFeature<?> getScalarFeature(ScalarFeature<?> aNextFeature) {
      return new ScalarDynamicFeatureEnablerInterceptor<>(aNextFeature);
    }

    public PageFeature getPageFeature(PageFeature aNextFeature) {
      return new PageDynamicFeatureEnablerInterceptor(aNextFeature);
    }

    public ListFeature<PageInternal> getPageListFeature(ListFeature<PageInternal> aNextFeature) {
      return new ListDynamicFeatureEnablerInterceptor<>(aNextFeature);
    }

    public ListFeature<ScalarInternal<?>> getScalarListFeature(ListFeature<ScalarInternal<?>> aNextFeature) {
      return new ListDynamicFeatureEnablerInterceptor<>(aNextFeature);
    }
  },

  /**
   * Wraps pages and both list kinds. Scalars inherit the pass-through factory, so they get no
   * layer from this constant.
   */
  FETCHCHILDMETADATA_INTERNAL(Feature.FETCHCHILDMETADATA_INTERNAL) {
    public PageFeature getPageFeature(PageFeature aNextFeature) {
      return new PageFetchChildMetadataFeature(aNextFeature);
    }

    public ListFeature<PageInternal> getPageListFeature(ListFeature<PageInternal> aNextFeature) {
      return new ListFetchChildMetadataFeature<PageInternal>(aNextFeature);
    }

    public ListFeature<ScalarInternal<?>> getScalarListFeature(ListFeature<ScalarInternal<?>> aNextFeature) {
      return new ListFetchChildMetadataFeature<ScalarInternal<?>>(aNextFeature);
    }
  },

  /**
   * The last constant, with no factories of its own. Its ordinal of 14 must still match
   * Feature.UNSUPPORTED, so any constant inserted before it here must be matched by the same
   * insertion in Feature.
   */
  UNSUPPORTED(Feature.UNSUPPORTED);

  /**
   * The message validate passes to UnsupportedFeatureException when a constant is out of line with
   * its Feature.
   */
  public static final String MISMATCH_IN_FEATURE_POSITION = "Mismatch in feature position.";
  /**
   * The matching public Feature, or null for DATAFETCH. It is set once in the constructor and read
   * only by validate.
   */
  private Feature feature;

  @SuppressWarnings("squid:CallToDeprecatedMethod")
  private FeatureInternal(Feature feature) {
    this.feature = feature;
  }

  /**
   * Checks that this constant sits exactly one position after its Feature; the offset of one comes
   * from DATAFETCH at ordinal 0. For example, DICTIONARY has ordinal 7, so Feature.DICTIONARY must
   * have ordinal 6. If Feature gained a constant before DICTIONARY with no matching constant here,
   * its ordinal would become 7 and the check would throw. On success the method simply returns.
   */
  public void validate() {
    // In general, this valid check needs to be maintained manually whenever a new feature is introduced
    if (null != feature && this.ordinal() - 1 != feature.ordinal()) {
      // Reached only when feature is non-null, so DATAFETCH never fails here. The exception names
      // the Feature whose position does not match.
      throw new UnsupportedFeatureException(feature, MISMATCH_IN_FEATURE_POSITION);
    }
  }

  /**
   * The default page factory returns the chain as it is. THROW_ERRORS, LAZY_DICTIONARY and
   * UNSUPPORTED rely on it, so they add nothing to page chains.
   */
  public PageFeature getPageFeature(PageFeature aNextFeature) {
    return aNextFeature;
  }

  /**
   * The default scalar factory returns aNextFeature unchanged. It is used by THROW_ERRORS,
   * ERROR_REPORTING, FETCHCHILDMETADATA_INTERNAL and UNSUPPORTED.
   */
  public ScalarFeature<?> getScalarFeature(ScalarFeature<?> aNextFeature) {
    return aNextFeature;
  }

  /**
   * The default page-list factory. The five constants without list overrides use it: AUTOCHAIN,
   * THROW_ERRORS, LAZY_DICTIONARY, ERROR_REPORTING and UNSUPPORTED.
   */
  public ListFeature<PageInternal> getPageListFeature(ListFeature<PageInternal> aNextFeature) {
    return aNextFeature;
  }

  /**
   * The default scalar-list factory, used by the same five constants as the page-list default.
   */
  public ListFeature<ScalarInternal<?>> getScalarListFeature(ListFeature<ScalarInternal<?>> aNextFeature) {
    return aNextFeature;
  }

  /**
   * Method references dispatch to this constant's own overrides, or to the defaults where it has
   * none, so the definition builds exactly the layers shown above. The constant itself is handed
   * to build along with its four factories.
   */
  public FeatureDefinition definition() {
    return FeatureDefinition.builder()
    .pageFeature(this::getPageFeature)
    .scalarListFeature(this::getScalarListFeature)
    .scalarFeature(this::getScalarFeature)
    .pageListFeature(this::getPageListFeature)
    .build(this);
  }

}
