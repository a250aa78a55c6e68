/*
 * Converts values of one type into another, one at a time or a whole collection at once.
 */
package com.lanritec.platform.servicediscovery.internal.transformer;

import java.util.Collection;

public interface MemberTransformer<T, R> {

    String VERSION = "$Id:$";

    Collection<R> transform(Collection<T> collection);

    R transform(T object);
}
