/*
 * Checks a property's mode before each page, page-list, scalar and scalar-list access, then hands
 * the same arguments to next() in a chain of page features. Each accessor picks one of four static
 * ModeChecker instances and passes it, with the reference, the page and the design-time tree, to
 * TypeUtils.expectModes. The next feature runs only after that call returns, so any exception the
 * check raises ends the call before lower features touch the page. getScalarValue and
 * putScalarValue resolve the ImmutablePropertyInfo first and use the overload that takes it.
 * getFeature answers Feature.DICTIONARY from design-time feature data and sends every other
 * feature down the chain.
 */
package com.lanritec.platform.clipboard.property.feature.page.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;
import com.lanritec.platform.clipboard.feature.internal.PageDictionaryFeatureImpl;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.clipboard.property.feature.FeatureDataTree;
import com.lanritec.platform.clipboard.property.feature.PageFeature;
import com.lanritec.platform.clipboard.property.internal.ListInternal;
import com.lanritec.platform.clipboard.property.internal.PageInternal;
import com.lanritec.platform.clipboard.property.internal.ScalarInternal;
import com.lanritec.platform.clipboard.utils.internal.TypeUtils;

public class PageDictionaryFeature extends AbstractPageFeature
{
    /**
     * Pairs a test over a property's design-time info with a mode character: incompatibleMode
     * returning true means the property does not fit the kind of access being made, and
     * expectedMode gives the character tied to that kind.
     */
    public interface ModeChecker
    {
        boolean incompatibleMode(ImmutablePropertyInfo aInfo);
        char expectedMode();
    }

    @Override
    public PageInternal getPage(final String aReference, final PageInternal aPage, final FeatureDataTree aDesigntimeFeatureTree, final FeatureDataTree aRuntimeFeatureTree)
    {
        // getPage, putPage and createPage all use the page validator, so reading, storing and
        // creating a page apply one mode rule to the reference.
        TypeUtils.expectModes(aReference, aPage, pageModeValidator, aDesigntimeFeatureTree);
        return next().getPage(aReference, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
    }

    @Override
    public PageInternal putPage(final String aKey, final PageInternal aValue, final PageInternal aPage, final FeatureDataTree aDesigntimeFeatureTree, final FeatureDataTree aRuntimeFeatureTree)
    {
        TypeUtils.expectModes(aKey, aPage, pageModeValidator, aDesigntimeFeatureTree);
        return next().putPage(aKey, aValue, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
    }

    @Override
    public <T> ScalarInternal<T> getScalar(final String aReference, final PageInternal aPage, final FeatureDataTree aDesigntimeFeatureTree, final FeatureDataTree aRuntimeFeatureTree)
    {
        // Plain scalar access uses the scalar validator; the list variants further down use
        // separate validators, so a scalar-list property is not accepted here just because it
        // holds scalars.
        TypeUtils.expectModes(aReference, aPage, scalarModeValidator, aDesigntimeFeatureTree);
        return next().getScalar(aReference, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
    }

    @Override
    public <T> T getScalarValue(final String aReference, final PageInternal aPage, final FeatureDataTree aDesigntimeFeatureTree, final FeatureDataTree aRuntimeFeatureTree)
    {
        // The info is resolved here and validated through the info-taking expectModes overload
        // instead of passing the page and tree.
        final ImmutablePropertyInfo info = TypeUtils.getPropertyInfo(aReference, aPage, aDesigntimeFeatureTree);
        TypeUtils.expectModes(aReference, info, scalarModeValidator);
        return next().getScalarValue(aReference, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
    }

    @Override
    public ListInternal<Page> getPageList(final String aKey, final PageInternal aPage, final FeatureDataTree aDesigntimeFeatureTree, final FeatureDataTree aRuntimeFeatureTree)
    {
        // getPageList, putPageList and createPageList share the page-list validator, so a key must
        // pass the same rule whether the list is read, replaced or created.
        TypeUtils.expectModes(aKey, aPage, pageListModeValidator, aDesigntimeFeatureTree);
        return next().getPageList(aKey, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
    }

    @Override
    public ListInternal<Page> putPageList(final String aKey, final ListInternal<Page> aValue, final PageInternal aPage, final FeatureDataTree aDesigntimeFeatureTree, final FeatureDataTree aRuntimeFeatureTree)
    {
        TypeUtils.expectModes(aKey, aPage, pageListModeValidator, aDesigntimeFeatureTree);
        return next().putPageList(aKey, aValue, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
    }

    @Override
    public <T> ListInternal<Scalar<T>> putScalarList(final String aKey, final ListInternal<Scalar<T>> aValue, final PageInternal aPage, final FeatureDataTree aDesigntimeFeatureTree, final FeatureDataTree aRuntimeFeatureTree)
    {
        // putScalarList, getScalarList and createScalarList share the scalar-list validator.
        TypeUtils.expectModes(aKey, aPage, scalarListModeValidator, aDesigntimeFeatureTree);
        return next().putScalarList(aKey, aValue, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
    }

    @Override
    public <T> ListInternal<Scalar<T>> getScalarList(final String aKey, final PageInternal aPage, final FeatureDataTree aDesigntimeFeatureTree, final FeatureDataTree aRuntimeFeatureTree)
    {
        TypeUtils.expectModes(aKey, aPage, scalarListModeValidator, aDesigntimeFeatureTree);
        return next().getScalarList(aKey, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
    }

    @Override
    public <T> T putScalarValue(final String aReference, final T aValue, final PageInternal aPage, final FeatureDataTree aDesigntimeFeatureTree, final FeatureDataTree aRuntimeFeatureTree)
    {
        // This is the same two-step check as getScalarValue: resolve the info once, then test it
        // with the scalar validator before the value is written.
        final ImmutablePropertyInfo info = TypeUtils.getPropertyInfo(aReference, aPage, aDesigntimeFeatureTree);
        TypeUtils.expectModes(aReference, info, scalarModeValidator);
        return next().putScalarValue(aReference, aValue, aPage, aDesigntimeFeatureTree, aRuntimeFeatureTree);
    }

    @Override
    public ListInternal<Page> createPageList(final String aKey, final PageInternal aPage, final FeatureDataTree aDesigntimeTree, final FeatureDataTree aRuntimeTree)
    {
        TypeUtils.expectModes(aKey, aPage, pageListModeValidator, aDesigntimeTree);
        return next().createPageList(aKey, aPage, aDesigntimeTree, aRuntimeTree);
    }

    @Override
    public <T> ListInternal<Scalar<T>> createScalarList(final String aKey, final PageInternal aPage, final FeatureDataTree aDesigntimeTree, final FeatureDataTree aRuntimeTree)
    {
        TypeUtils.expectModes(aKey, aPage, scalarListModeValidator, aDesigntimeTree);
        return next().createScalarList(aKey, aPage, aDesigntimeTree, aRuntimeTree);
    }

    @Override
    public PageInternal createPage(final String aKey, final PageInternal aPage, final FeatureDataTree aDesigntimeTree, final FeatureDataTree aRuntimeTree)
    {
        TypeUtils.expectModes(aKey, aPage, pageModeValidator, aDesigntimeTree);
        return next().createPage(aKey, aPage, aDesigntimeTree, aRuntimeTree);
    }

    /**
     * The wrapped feature becomes next(), which receives every call once its mode check has run.
     */
    public PageDictionaryFeature(final PageFeature aFeature)
    {
        super(aFeature);
    }

    /**
     * Accepts a property whose mode is 'o' or that is a string list; anything else is
     * incompatible. For mode 'o', getMode() != 'o' is false, so incompatibleMode returns false
     * whatever isModeStringList reports.
     */
    static ModeChecker scalarListModeValidator = new ModeChecker()
    {

        @Override
        public boolean incompatibleMode(final ImmutablePropertyInfo aInfo)
        {
            return aInfo.getMode() != 'o' && !aInfo.isModeStringList();
        }

        @Override
        public char expectedMode()
        {
            return 'l';
        }
    };

    /**
     * Accepts only properties that report page-list mode.
     */
    static ModeChecker pageListModeValidator = new ModeChecker()
    {

        @Override
        public boolean incompatibleMode(final ImmutablePropertyInfo aInfo)
        {
            return !aInfo.isModePageList();
        }

        @Override
        public char expectedMode()
        {
            return 'L';
        }
    };

    /**
     * Accepts four modes: Java object, Java object group, string and string group. The property is
     * incompatible only when all four tests are false.
     */
    static ModeChecker scalarModeValidator = new ModeChecker()
    {
        @Override
        public boolean incompatibleMode(final ImmutablePropertyInfo aInfo)
        {
            return !aInfo.isModeJavaObject() && !aInfo.isModeJavaObjectGroup() && !aInfo.isModeString() && !aInfo.isModeStringGroup();
        }

        @Override
        public char expectedMode()
        {
            return 's';
        }
    };

    /**
     * Accepts a page or a group; both tests must be false for the mode to count as incompatible.
     */
    static ModeChecker pageModeValidator = new ModeChecker()
    {

        @Override
        public boolean incompatibleMode(final ImmutablePropertyInfo aInfo)
        {
            return !aInfo.isModePage() && !aInfo.isModeGroup();
        }

        @Override
        public char expectedMode()
        {
            return 'S';
        }
    };

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getFeature(Feature aFeature, PageInternal aPage)
        throws UnsupportedFeatureException
    {
        // Only the dictionary feature is answered here, from the entry stored in the page's
        // design-time node info under that feature key. The cast assumes that entry is an
        // ImmutablePropertyInfo.
        if (aFeature == Feature.DICTIONARY)
        {
            final ImmutablePropertyInfo info = (ImmutablePropertyInfo)aPage.getDesignTimeTree().getNodeInfo().getFeatureData(aFeature);
            // With no stored info the request falls through to next(), as every non-dictionary
            // feature does.
            if (info != null)
                return (T)new PageDictionaryFeatureImpl(info);
        }

        return next().getFeature(aFeature, aPage);
    }

}
