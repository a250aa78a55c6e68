/*
 * Wraps a DSM clipboard page so that the entries read from it can later be exposed on their own.
 * Construction duplicates the page's storage and replaces every child page, whether held directly
 * or inside a list, with a nested tracker. All trackers in that tree share one AtomicBoolean.
 * While the flag is true, each storage call goes to the duplicate, and each non-null read is also
 * recorded into a separate diff storage. diff() clears the flag, after which every tracker in the
 * tree serves only its diff storage, that is, just the entries that were read.
 */
package com.lanritec.decision.dsm.strategy.clipboard;

import com.google.common.base.Preconditions;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReferenceTracker extends DSMClipboardPageInternal
{
    public static final String COPYRIGHT = "Copyright (c) 2013  Example Corp.";  //$NON-NLS-1$

    public static final String VERSION = ModuleVersion.register("$Id: ReferenceTracker.java 0 2019-10-10 14:59:40Z - $"); //$NON-NLS-1$
    
    public ReferenceTracker(PublicAPI tools, ClipboardPage original)
    {
        // The public constructor starts a fresh flag set to read mode, which makes this page the
        // root of a new tracker tree.
        this(validate(original), storage(validate(original)));
    }
    
    private ReferenceTracker(DSMClipboardPageInternal original, ClipboardStorage storage)
    {
        super(original, storage);
    }

	private static DSMClipboardPageInternal validate(ClipboardPage original)
	{
		// Any page that is not a DSMClipboardPageInternal is rejected with
		// IllegalArgumentException.
		Preconditions.checkArgument(original instanceof DSMClipboardPageInternal, "Reference tracker supports DSM pages only.");
        return (DSMClipboardPageInternal)original;
	}

    /**
     * The flag is shared by the whole tree, so calling this on any tracker switches all of them.
     * Nothing in this class sets the flag back to read mode. The method returns this, so the
     * caller gets the same page, now viewed through its diff.
     */
    public ClipboardPage diff()
    {
        ReferenceTracker.ReferenceTrackingStorage storage = (ReferenceTracker.ReferenceTrackingStorage)getStorage();
        storage.switchToDiffMode();
        return this;
    }
    
    private static ReferenceTrackingStorage storage(DSMClipboardPageInternal page)
    {
       return storage(page, new AtomicBoolean(true));
    }

    private static ReferenceTrackingStorage storage(DSMClipboardPageInternal page, AtomicBoolean readMode)
    {
        // Edits below go to the storage returned by duplicate(), not to the storage object the
        // page itself holds.
        ClipboardStorage delegate = page.getStorage().duplicate();
        // Wrapping is depth-first, so every child tracker exists before this page's
        // ReferenceTrackingStorage is built.
        for (String key : delegate.getNames())
        {
            Object value = delegate.getByName(key);
            if (value instanceof DSMClipboardPageInternal)
            {
            	// The tracker, not the bare child page, sits in the delegate. A later read
            	// therefore records the tracker into diff, and the child's own reads stay visible
            	// after the switch.
            	ReferenceTracker instrumented = tracker((DSMClipboardPageInternal)value, readMode);
                delegate.putByName(key, instrumented);
            }
            else if (value instanceof List)
            {
               	// A new ArrayList receives the trackers, so the List object found in the storage
               	// is not changed in place. Elements that are not pages keep their positions.
               	List copy = new ArrayList((List)value);
               	for (int i=0; i<copy.size(); i++)
               	{
               		Object child = copy.get(i);
               		if (child instanceof DSMClipboardPageInternal)
               		{
               			ReferenceTracker instrumented = tracker((DSMClipboardPageInternal)child, readMode);
               			copy.set(i, instrumented);
               		}
               	}
               	delegate.putByName(key, copy);
            }
        }
        return new ReferenceTrackingStorage(delegate, readMode);
    }

	private static ReferenceTracker tracker(DSMClipboardPageInternal page, AtomicBoolean readMode) 
	{
		ReferenceTrackingStorage storage = storage(page, readMode);
		return new ReferenceTracker(page, storage);
	}

    /**
     * Each method reads the flag on every call, not once, because diff() on any tracker sharing
     * the flag can change it after construction.
     */
    private static class ReferenceTrackingStorage implements ClipboardStorage
    {
        private final AtomicBoolean readMode;
        
        private final ClipboardStorage delegate;
        
        private final ClipboardStorage diff;

        private ReferenceTrackingStorage(ClipboardStorage delegate, AtomicBoolean readMode)
        {
            // diff starts as delegate.clearCopy(). In read mode only reads fill it; after the
            // switch, writes go to it as well.
            this.diff = delegate.clearCopy();
            this.delegate = delegate;
            this.readMode = readMode;
        }

        /**
         * duplicate and clearCopy follow the mode too, so after the switch copies are taken from
         * the diff view.
         */
        public ClipboardStorage duplicate()
        {
            if (readMode())
            {
                return delegate.duplicate();
            }
            return diff.duplicate();
        }

        public Set<String> getNames()
        {
            if (readMode())
            {
                return delegate.getNames();
            }
            return diff.getNames();
        }

        public int indexOf(String key)
        {
            if (readMode())
            {
                return delegate.indexOf(key);
            }
            return diff.indexOf(key);
        }

        public boolean isNullByIndex(int index)
        {
            if (readMode())
            {
                return delegate.isNullByIndex(index);
            }
            return diff.isNullByIndex(index);
        }

        public boolean isNullByname(String name)
        {
            if (readMode())
            {
                return delegate.isNullByname(name);
            }
            return diff.isNullByname(name);
        }

        public Object getByIndex(int index)
        {
            if (readMode())
            {
                // Only non-null reads are recorded, so looking up an empty index leaves diff
                // unchanged. For example, reading value X at index 3 also puts X at index 3 of
                // diff.
                Object value = delegate.getByIndex(index);
                if (value != null) {
                    diff.putByIndex(index, value);
                }
                return value;
            }
            return diff.getByIndex(index);
        }

        public Object getByName(String key)
        {
            if (readMode())
            {
                Object value = delegate.getByName(key);
                if (value != null) {
                    diff.putByName(key, value);
                }
                return value;
            }
            return diff.getByName(key);
        }

        /**
         * In read mode, removals and writes touch only the delegate and are not mirrored into
         * diff. An entry that is written but never read is therefore absent after the switch. An
         * entry read before a write keeps its old value in diff.
         */
        public Object removeByIndex(int index)
        {
            if (readMode())
            {
                return delegate.removeByIndex(index);
            }
            return diff.removeByIndex(index);
        }

        public Object removeByName(String name)
        {
            if (readMode())
            {
                return delegate.removeByName(name);
            }
            return diff.removeByName(name);
        }

        public void putByIndex(int index, Object object)
        {
            if (readMode())
            {
                delegate.putByIndex(index, object);
            }
            else
            {
                diff.putByIndex(index, object);
            }
        }

        public void putByName(String key, Object object)
        {
            if (readMode())
            {
                delegate.putByName(key, object);
            }
            else
            {
                diff.putByName(key, object);
            }
        }

        public void clear()
        {
            if (readMode())
            {
                delegate.clear();
            }
            else
            {
                diff.clear();
            }
        }

        public ClipboardStorage clearCopy()
        {
            if (readMode())
            {
                return delegate.clearCopy();
            }
            return diff.clearCopy();
        }

        /**
         * The flag is shared with every tracker built from the same root, so this call reflects a
         * diff() made anywhere in the tree.
         */
        private boolean readMode()
        {
            return readMode.get();
        }

        private void switchToDiffMode()
        {
            this.readMode.set(false);
        }
    }
}
