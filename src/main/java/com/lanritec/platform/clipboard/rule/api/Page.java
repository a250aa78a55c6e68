/*
 * Named-child view of a clipboard page, built on Property: each method addresses a child by name
 * to read, put, create or remove a page, a scalar, a bare scalar value or a list of either. copy
 * is narrowed to return a Page, and the generic scalar methods let callers choose the value type
 * at the call site without a cast.
 */
package com.lanritec.platform.clipboard.rule.api;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.List;

public interface Page extends Property {

    public static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public Page copy();

    public Page getPage(String name);

    public <T> Scalar<T> getScalar(String name);

    public <T> T getScalarValue(String name);

    public <T> List<Scalar<T>> getScalarList(String name);

    public List<Page> getPageList(String name);

    public boolean containsKey(String name);

    public void remove(String name);

    public Page putPage(String name, Page page);

    public <T> Scalar<T> putScalar(String name, Scalar<T> value);

    public <T> T putScalarValue(String name, T value);

    public <T> List<Scalar<T>> putScalarList(String name, List<Scalar<T>> values);

    public List<Page> putPageList(String name, List<Page> values);

    public void putAll(Page page);

    public boolean contains(Property property);

    public <T> List<Scalar<T>> createScalarList(String name);

    public List<Page> createPageList(String name);

    public Page createPage(String name);

}
