package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A Set view over a clipboard page: reads and removals go to the page, while size, iteration and
 * toArray use the wrapped collection, which may be null and is then treated as empty.
 */
class PropertySet implements Set
{
    private static final String VERSION = ModuleVersion.register( "$Id: PropertySet.java 86753 2014-04-11 07:56:40Z jdoe $" );
    private static final LogHelper oLog = new LogHelper( PropertySet.class );

    private ClipboardPageAPI mPage;
    private Collection mBaseCollection;
    private boolean mMustCloneSource = true;
    /**
     * Shared by all instances and updated without synchronization, so the cap of 10 warnings is
     * approximate under concurrent use.
     */
    private static int gErrorMessageCount = 0;

    /**
     * Defines a set of just keys on a page.
     */
    static final char SETTYPE_KEY = 'k';

    /**
     * Defines a set of just property values on a page.
     */
    static final char SETTYPE_VALUE = 'v';

    /**
     * Defines a set of entries (key values) on a page.
     */
    static final char SETTYPE_ENTRY = 'e';

    /**
     * @param aPage the page instance
     * @param aBaseCollection the Collection instance to wrap
     * @param aCloneBeforeIterating {@code true} if we should clone the collection before
     * iterating over it
     */
    PropertySet( ClipboardPageAPI aPage, Collection aBaseCollection, boolean aCloneBeforeIterating )
    {
        // The page is needed by contains, remove and retainAll even when the wrapped collection is
        // null.
        if ( aPage == null )
        {
            throw new InvalidParameterException( "aPage", getClass().getName(), "PropertySet(aPage, aSetType)", "cannot be null" );
        }

        mPage = aPage;
        mMustCloneSource = aCloneBeforeIterating;
        mBaseCollection = aBaseCollection;
    }

    /*
     * (non-Javadoc)
     * @see java.util.Set#size()
     */
    @Override
    public final int size()
    {
        if ( mBaseCollection == null )
        {
            return 0;
        }
        else
        {
            return mBaseCollection.size();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.util.Set#isEmpty()
     */
    @Override
    public final boolean isEmpty()
    {
        if ( mBaseCollection == null )
        {
            return true;
        }
        else
        {
            return mBaseCollection.isEmpty();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.util.Set#contains(java.lang.Object)
     */
    @Override
    public final boolean contains( Object aObject )
    {
        // Membership is decided by the page, not the wrapped collection, so any String,
        // ClipboardProperty or Map.Entry is checked against the whole page whatever the set type.
        if ( aObject instanceof String )
        {
            return mPage.containsKey( aObject );
        }
        else if ( aObject instanceof ClipboardProperty )
        {
            return mPage.containsValue( aObject );
        }
        else if ( aObject instanceof Map.Entry )
        {
            return mPage.containsKey( ( (Map.Entry) aObject ).getKey() );
        }
        else
        {
            // Any other type, including null, is rejected rather than answered false as the Set
            // contract allows.
            throw new InvalidParameterException( "aObject", getClass().getName(), "contains(Object)", "must be a String, ClipboardProperty, or Map.Entry" );
        }
    }

    /*
     * (non-Javadoc)
     * @see java.util.Set#iterator()
     */
    @Override
    public final Iterator iterator()
    {
        if ( mBaseCollection == null )
        {
            // With no wrapped collection, iteration falls back to the page-based PageIterator.
            return new PageIterator();
        }
        else
        {
        	Collection c = null;
        	
        	if ( mMustCloneSource )
        	{
        		// warn (at most 10 times) when copying a large collection
        		if ( gErrorMessageCount < 10 && mBaseCollection.size() > 1000 )
        		{
        			oLog.warn( "detected large array in iterator: " + mBaseCollection.size()+", from page "+mPage.getReference()+" of size "+mPage.size(), new Throwable() );
        			gErrorMessageCount++;
        		}
        		
        		// The copy lets callers modify the page while iterating without disturbing the
        		// iterator, at the cost of one array per call.
        		c = new ArrayList( mBaseCollection );
        	}
        	else
        	{
        		c = mBaseCollection;
        	}
        	
        	return new PageIterator( c.iterator() );
        }
    }

    /*
     * (non-Javadoc)
     * @see java.util.Set#toArray()
     */
    @Override
    public final Object[] toArray()
    {
        // Like size and iterator, a null collection is treated as empty.
        if ( mBaseCollection == null )
        {
            return new Object[0];
        }
        return mBaseCollection.toArray();
    }

    /*
     * (non-Javadoc)
     * @see java.util.Set#toArray(T[])
     */
    @Override
    public final Object[] toArray( Object[] aArray )
    {
        return mBaseCollection == null ? new ArrayList().toArray( aArray ) : mBaseCollection.toArray( aArray );
    }

    /*
     * (non-Javadoc)
     * @see java.util.Set#add(java.lang.Object)
     */
    @Override
    public final boolean add( Object aObject )
    {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * @see java.util.Set#remove(java.lang.Object)
     */
    @Override
    public final boolean remove( Object aObject )
    {
        if ( aObject instanceof String )
        {
            // Always reports true, whether or not the page held the key.
            mPage.remove( aObject );
        }
        else if ( aObject instanceof ClipboardProperty )
        {
            // A property is removed by its name, so any property with that name on the page goes,
            // not only this instance.
            mPage.remove( ( (ClipboardProperty) aObject ).getName() );
        }
        else if ( aObject instanceof Map.Entry )
        {
            mPage.remove( ( (Map.Entry) aObject ).getKey() );
        }
        else
        {
            throw new InvalidParameterException( "aObject", getClass().getName(), "remove(Object)", "must be a String, ClipboardProperty, or Map.Entry" );
        }

        return true;
    }

    /*
     * (non-Javadoc)
     * @see java.util.Set#containsAll(java.util.Collection)
     */
    @Override
    public final boolean containsAll( Collection aCollection )
    {
        Iterator iterator = aCollection.iterator();

        // Guards against a collection whose iterator is null; such input counts as fully
        // contained.
        if ( iterator == null )
        {
            return true;
        }

        Object entry = null;

        while ( iterator.hasNext() )
        {
            entry = iterator.next();

            // Any element of an unsupported type makes contains throw instead of returning false.
            if ( contains( entry ) == false )
            {
                return false;
            }
        }

        return true;
    }

    /*
     * (non-Javadoc)
     * @see java.util.Set#addAll(java.util.Collection)
     */
    @Override
    public final boolean addAll( Collection aCollection )
    {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * @see java.util.Set#retainAll(java.util.Collection)
     */
    @Override
    public final boolean retainAll( Collection aRetainCollection )
    {
        // Delegates straight to the page, so the page decides which members are kept.
        return mPage.retainAll( aRetainCollection );
    }

    /*
     * (non-Javadoc)
     * @see java.util.Set#removeAll(java.util.Collection)
     */
    @Override
    public final boolean removeAll( Collection aCollection )
    {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * @see java.util.Set#clear()
     */
    @Override
    public final void clear()
    {
        throw new UnsupportedOperationException();
    }
}
