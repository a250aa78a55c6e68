/*
 * Adapts clipboard pages, scalars and lists to the rule-facing types by holding the clipboard
 * object and delegating to it. wrap turns clipboard results into views, with null staying null.
 * unwrap reaches into a view passed in, so an argument must be a view made here or null. List
 * results become PropertyListView, which shifts between 0-based and 1-based positions and converts
 * elements with the same wrap and unwrap pair. Every call builds new wrapper objects, so two views
 * of one property are not the same object.
 */
package com.lanritec.platform.clipboard.rule.api;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.AbstractList;
import java.util.List;
import java.util.function.Function;

/**
 * The rule-facing {@link Page} over a clipboard page ({@link com.lanritec.platform.clipboard.property.Page}).
 * Every call goes to the wrapped page; the pages, scalars and lists handed out are views over the
 * wrapped page's own properties, so changes made through them land on the clipboard page. Pages
 * and scalars passed in are the views this class handed out, and their wrapped property is used.
 */
public class PageImpl implements Page {

    public static final String VERSION = ModuleVersion.register("$Id:$");

    private final com.lanritec.platform.clipboard.property.Page mPage;

    public PageImpl(com.lanritec.platform.clipboard.property.Page aPage) {
        mPage = aPage;
    }

    @Override
    public Page copy() {
        return new PageImpl(mPage.copy());
    }

    @Override
    public void clear() {
        mPage.clear();
    }

    @Override
    public boolean isEmpty() {
        return mPage.isEmpty();
    }

    @Override
    public int size() {
        return mPage.size();
    }

    @Override
    public Page getPage(String name) {
        return wrap(mPage.getPage(name));
    }

    @Override
    public <T> Scalar<T> getScalar(String name) {
        return wrap(mPage.<T>getScalar(name));
    }

    /**
     * The value itself is returned, with no wrapper around it.
     */
    @Override
    public <T> T getScalarValue(String name) {
        return mPage.getScalarValue(name);
    }

    @Override
    public <T> List<Scalar<T>> getScalarList(String name) {
        return scalarList(mPage.<T>getScalarList(name));
    }

    @Override
    public List<Page> getPageList(String name) {
        return pageList(mPage.getPageList(name));
    }

    @Override
    public boolean containsKey(String name) {
        return mPage.containsKey(name);
    }

    @Override
    public void remove(String name) {
        mPage.remove(name);
    }

    @Override
    public Page putPage(String name, Page page) {
        return wrap(mPage.putPage(name, unwrap(page)));
    }

    @Override
    public <T> Scalar<T> putScalar(String name, Scalar<T> value) {
        return wrap(mPage.putScalar(name, unwrap(value)));
    }

    @Override
    public <T> T putScalarValue(String name, T value) {
        return mPage.putScalarValue(name, value);
    }

    /**
     * A list handed out by this page is put as its wrapped clipboard list; any other list is
     * copied, element by element, into a new scalar list created at name.
     */
    @Override
    public <T> List<Scalar<T>> putScalarList(String name, List<Scalar<T>> values) {
        // A view is unwrapped to its clipboard list, which is handed over itself; the result is a
        // view of what the put returns.
        if (values instanceof PropertyListView) {
            return scalarList(mPage.putScalarList(name, ((PropertyListView<Scalar<T>, com.lanritec.platform.clipboard.property.Scalar<T>>) values).mList));
        }
        // The old list must be read before createScalarList runs at the same name, and it is null
        // when the key was absent. Each passed value must be a view made here or null for unwrap
        // to accept it. Example: with three values passed, the created list receives them in order
        // at positions 1 to 3.
        List<Scalar<T>> old = mPage.containsKey(name) ? scalarList(mPage.<T>getScalarList(name)) : null;
        com.lanritec.platform.clipboard.property.List<com.lanritec.platform.clipboard.property.Scalar<T>> created = mPage.createScalarList(name);
        for (Scalar<T> value : values) {
            created.add(unwrap(value));
        }
        return old;
    }

    /**
     * As {@link #putScalarList}, for a list of pages.
     */
    @Override
    public List<Page> putPageList(String name, List<Page> values) {
        if (values instanceof PropertyListView) {
            return pageList(mPage.putPageList(name, ((PropertyListView<Page, com.lanritec.platform.clipboard.property.Page>) values).mList));
        }
        // Follows the same order as the scalar case: the old list view is taken before the new
        // list is created.
        List<Page> old = mPage.containsKey(name) ? pageList(mPage.getPageList(name)) : null;
        com.lanritec.platform.clipboard.property.List<com.lanritec.platform.clipboard.property.Page> created = mPage.createPageList(name);
        for (Page value : values) {
            created.add(unwrap(value));
        }
        return old;
    }

    @Override
    public void putAll(Page page) {
        mPage.putAll(unwrap(page));
    }

    /**
     * Anything that is not a PageImpl is cast to ScalarImpl, so the argument must be one of the
     * two views made here.
     */
    @Override
    public boolean contains(Property property) {
        if (property instanceof PageImpl) {
            return mPage.contains(((PageImpl) property).mPage);
        }
        return mPage.contains(((ScalarImpl<?>) property).mScalar);
    }

    @Override
    public <T> List<Scalar<T>> createScalarList(String name) {
        return scalarList(mPage.<T>createScalarList(name));
    }

    @Override
    public List<Page> createPageList(String name) {
        return pageList(mPage.createPageList(name));
    }

    @Override
    public Page createPage(String name) {
        return wrap(mPage.createPage(name));
    }


    /**
     * wrap and unwrap are overloaded for pages and scalars; the method references in scalarList
     * and pageList pick the overload from the list's element type.
     */
    private static Page wrap(com.lanritec.platform.clipboard.property.Page aPage) {
        return aPage == null ? null : new PageImpl(aPage);
    }

    private static <T> Scalar<T> wrap(com.lanritec.platform.clipboard.property.Scalar<T> aScalar) {
        return aScalar == null ? null : new ScalarImpl<>(aScalar);
    }

    /**
     * The cast requires a PageImpl; any other Page implementation throws ClassCastException.
     */
    private static com.lanritec.platform.clipboard.property.Page unwrap(Page aPage) {
        return aPage == null ? null : ((PageImpl) aPage).mPage;
    }

    private static <T> com.lanritec.platform.clipboard.property.Scalar<T> unwrap(Scalar<T> aScalar) {
        return aScalar == null ? null : ((ScalarImpl<T>) aScalar).mScalar;
    }

    private static <T> List<Scalar<T>> scalarList(com.lanritec.platform.clipboard.property.List<com.lanritec.platform.clipboard.property.Scalar<T>> aList) {
        return aList == null ? null : new PropertyListView<>(aList, PageImpl::wrap, PageImpl::unwrap);
    }

    private static List<Page> pageList(com.lanritec.platform.clipboard.property.List<com.lanritec.platform.clipboard.property.Page> aList) {
        return aList == null ? null : new PropertyListView<Page, com.lanritec.platform.clipboard.property.Page>(aList, PageImpl::wrap, PageImpl::unwrap);
    }


    /**
     * The rule-facing {@link Scalar} over a clipboard scalar.
     */
    private static final class ScalarImpl<T> implements Scalar<T> {

        private final com.lanritec.platform.clipboard.property.Scalar<T> mScalar;

        ScalarImpl(com.lanritec.platform.clipboard.property.Scalar<T> aScalar) {
            mScalar = aScalar;
        }

        @Override
        public Scalar<T> copy() {
            return new ScalarImpl<>(mScalar.copy());
        }

        @Override
        public void clear() {
            mScalar.clear();
        }

        @Override
        public boolean isEmpty() {
            return mScalar.isEmpty();
        }

        @Override
        public int size() {
            return mScalar.size();
        }
    }


    /**
     * A java.util.List over a clipboard list. Java lists count from 0, clipboard lists from 1.
     */
    private static final class PropertyListView<A, P extends com.lanritec.platform.clipboard.property.Property> extends AbstractList<A> {

        /**
         * The clipboard list is read and changed directly; the view holds no copy of its elements.
         */
        private final com.lanritec.platform.clipboard.property.List<P> mList;
        private final Function<P, A> mWrap;
        private final Function<A, P> mUnwrap;

        PropertyListView(com.lanritec.platform.clipboard.property.List<P> aList, Function<P, A> aWrap, Function<A, P> aUnwrap) {
            mList = aList;
            mWrap = aWrap;
            mUnwrap = aUnwrap;
        }

        /**
         * Shifts the position by one: get(0) reads clipboard position 1, and get(2) reads position
         * 3. Bounds are checked only by the clipboard list itself.
         */
        @Override
        public A get(int index) {
            return mWrap.apply(mList.get(index + 1));
        }

        /**
         * Replacing an element is not a structural change in AbstractList's sense, so modCount is
         * left alone.
         */
        @Override
        public A set(int index, A element) {
            return mWrap.apply(mList.set(index + 1, mUnwrap.apply(element)));
        }

        /**
         * Inserting at the end appends instead of asking for position size + 1. Example with size
         * 3: add(3, x) appends, while add(0, x) inserts at clipboard position 1. modCount is
         * raised after every structural change so that AbstractList's iterators fail fast on a
         * change they did not make.
         */
        @Override
        public void add(int index, A element) {
            if (index == mList.size()) {
                mList.add(mUnwrap.apply(element));
            } else {
                mList.add(index + 1, mUnwrap.apply(element));
            }
            modCount++;
        }

        /**
         * The removed clipboard element is wrapped before it is returned, so the caller gets a
         * view of the property that left the list.
         */
        @Override
        public A remove(int index) {
            A removed = mWrap.apply(mList.remove(index + 1));
            modCount++;
            return removed;
        }

        @Override
        public int size() {
            return mList.size();
        }

        /**
         * Goes straight to the clipboard list in one call, rather than through AbstractList's
         * element-by-element removal.
         */
        @Override
        public void clear() {
            mList.clear();
            modCount++;
        }
    }
}
