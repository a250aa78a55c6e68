package com.lanritec.platform.clipboard.feature.infrastructure.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.clipboard.property.feature.ListFeature;
import com.lanritec.platform.clipboard.property.feature.PageFeature;
import com.lanritec.platform.clipboard.property.feature.ScalarFeature;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;

import java.util.function.Function;

/** Definition used to create a group of features, each wrapping the next page, scalar, scalar list and page list feature. */
public final class FeatureDefinition {

  private static final String VERSION = ModuleVersion.register("$Id:$");


  /** A default identity function (return the input) which is used by default. */
  private static final Function<PageFeature, PageFeature> PASS_THRU_PAGE_FUNC = f -> f;

  /** A default identity function (return the input) which is used by default. */
  private static final Function<ListFeature<ScalarInternal<?>>, ListFeature<ScalarInternal<?>>> PASS_THRU_SCALARLIST_FUNC = f -> f;

  /** A default identity function (return the input) which is used by default. */
  private static final Function<ListFeature<PageInternal>, ListFeature<PageInternal>> PASS_THRU_PAGELIST_FUNC = f -> f;

  /** A default identity function (return the input) which is used by default. */
  private static final Function<ScalarFeature, ScalarFeature> PASS_THRU_SCALAR_FUNC = f -> f;


  /** The id of this definition. */
  private final FeatureInternal identifier;

  /** Used to define an override for the page feature */
  private final Function<PageFeature, PageFeature> pageFunction;
  /**
   * Each function wraps the next feature in the chain and returns the one to use in its place; the
   * pass-through default adds nothing to the chain.
   */
  private final Function<ListFeature<ScalarInternal<?>>, ListFeature<ScalarInternal<?>>> scalarListFunction;
  private final Function<ListFeature<PageInternal>, ListFeature<PageInternal>> pageListFunction;
  private final Function<ScalarFeature, ScalarFeature> scalarFunction;



  /** Private constructor - use FeatureDefinitionBuilder to construct. */
  private FeatureDefinition(final FeatureInternal identifier, final Function<ScalarFeature, ScalarFeature> scalarFunction, final Function<PageFeature, PageFeature> pageFunction, final Function<ListFeature<ScalarInternal<?>>, ListFeature<ScalarInternal<?>>> scalarListFunction, final Function<ListFeature<PageInternal>, ListFeature<PageInternal>> pageListFunction) {
    // Only the identifier is checked; the four functions are stored as given, so a null passed
    // through a builder setter surfaces later as a NullPointerException in the matching
    // get...Feature call.
    this.identifier = identifier;
    this.pageFunction = pageFunction;
    this.scalarListFunction = scalarListFunction;
    this.pageListFunction = pageListFunction;
    this.scalarFunction = scalarFunction;

    // Disallow null identifiers
    if (null == this.identifier) {
      throw new IllegalArgumentException("Identifier must be specified.");
    }
  }


  /** Return a builder which may be used to build this feature. */
  public static FeatureDefinitionBuilder builder() {
    return new FeatureDefinitionBuilder();
  }


  // ----------------------------------------
  // --------- Generate Features ------------
  // ----------------------------------------

  /** Return the page feature produced when this feature is included in a feature set. */
  public PageFeature getPageFeature(final PageFeature nextFeature) {
    // The result replaces nextFeature in the chain, so a function that ignores its input drops
    // every feature after this one.
    return this.pageFunction.apply(nextFeature);
  }

  /** Return the scalar feature produced when this feature is included in a feature set. */
  public ScalarFeature getScalarFeature(final ScalarFeature nextFeature) {
    return this.scalarFunction.apply(nextFeature);
  }

  /** Return the scalarlist feature produced when this feature is included in a feature set. */
  public ListFeature<ScalarInternal<?>> getScalarListFeature(final ListFeature<ScalarInternal<?>> nextFeature) {
    return this.scalarListFunction.apply(nextFeature);
  }

  /** Return the page list feature produced when this feature is included in a feature set. */
  public ListFeature<PageInternal> getPageListFeature(final ListFeature<PageInternal> nextFeature) {
    return this.pageListFunction.apply(nextFeature);
  }

  /** Feature id. */
  public FeatureInternal id() { return this.identifier; }



  // ================= INNER CLASS =======================


  /** Builder class used to construct a {@link FeatureDefinition}. */
  public static class FeatureDefinitionBuilder {

    private static final String VERSION = ModuleVersion.register("$Id:$");


    /** Function used to generate the page feature; by default it passes the next feature through. */
    private Function<PageFeature, PageFeature> pageFunction = PASS_THRU_PAGE_FUNC;
    /**
     * Set in the constructor rather than here, but it ends up with the same pass-through default
     * as the page and scalar functions.
     */
    private Function<ListFeature<ScalarInternal<?>>, ListFeature<ScalarInternal<?>>> scalarListFunction;
    private Function<ListFeature<PageInternal>, ListFeature<PageInternal>> pageListFunction;
    private Function<ScalarFeature, ScalarFeature> scalarFunction = PASS_THRU_SCALAR_FUNC;



    // CTOR
    public FeatureDefinitionBuilder() {
      // Initialize Collection function
      this.scalarListFunction = PASS_THRU_SCALARLIST_FUNC;

      // Initialize Page function
      this.pageListFunction = PASS_THRU_PAGELIST_FUNC;

    }


    /** Define the page feature for this definition. Null may be passed to explicitly clear any existng. */
    public FeatureDefinitionBuilder pageFeature(final Function<PageFeature, PageFeature> func) {
      this.pageFunction = func;
      return this;
    }


    /**
     * Defines the scalar feature for this definition. As with the other setters, null replaces the
     * pass-through default and is not checked by build.
     */
    public FeatureDefinitionBuilder scalarFeature(final Function<ScalarFeature, ScalarFeature> func) {
      this.scalarFunction = func;
      return this;
    }

    /** Define the scalar list feature for this definition. Null may be passed to explicitly clear any existng. */
    public FeatureDefinitionBuilder scalarListFeature(final Function<ListFeature<ScalarInternal<?>>, ListFeature<ScalarInternal<?>>> func) {
      this.scalarListFunction = func;
      return this;
    }

    /** Define the page list feature for this definition. Null may be passed to explicitly clear any existng. */
    public FeatureDefinitionBuilder pageListFeature(final Function<ListFeature<PageInternal>, ListFeature<PageInternal>> func) {
      this.pageListFunction = func;
      return this;
    }


    /** Return a new instance of FeatureDefinition initialized with the functions given here and the id passed. */
    public FeatureDefinition build(final FeatureInternal identifier) {
      // Each call builds a new definition from the builder's current functions, so one builder can
      // produce several definitions with different ids; a null id throws IllegalArgumentException.
      return new FeatureDefinition(identifier, this.scalarFunction, this.pageFunction, this.scalarListFunction, this.pageListFunction);
    }

  }

}
