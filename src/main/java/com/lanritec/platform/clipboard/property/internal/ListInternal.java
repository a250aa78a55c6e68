package com.lanritec.platform.clipboard.property.internal;

import com.lanritec.platform.clipboard.dataproviders.ListDataProvider;
import com.lanritec.platform.clipboard.property.List;
import com.lanritec.platform.clipboard.property.Property;

/**
 * Represents core list behavior.
 * 
 * @param <T>
 *            Expected type of properties managed by this list.
 */
public interface ListInternal<T extends Property> extends List<T>, PropertyInternal<ListDataProvider>
{
    /**
     * Error message format for a list being referenced at position 0. Lists start at 1.
     */
    String LIST_ITEM_ZERO_ERROR_MSG = "Invalid reference to the zeroth(0) element in list, %s. Lists start from 1.";
    
    /**
     * Narrows the return type so a copy can be used as a ListInternal without a cast.
     */
    @SuppressWarnings("unchecked")
    @Override
    ListInternal<T> copy();
}
