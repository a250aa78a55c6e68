/*
 * Tracks whether a top-level clipboard page has changed since a baseline by hashing a text
 * fingerprint of the page with CRC32. The constructor records the baseline, and `resetTracking`
 * replaces it. `isModified` recomputes the fingerprint and compares it with the baseline, and the
 * result stays true once set. `calculatePageHash` walks property names in sorted order and
 * recurses into embedded pages and lists, so the same content gives the same text. Every checksum
 * pass first clears the modified flag, so callers that must keep the flag restore it afterwards.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.StorageStream;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.clipboard.IClipboardPageChangeIndicator;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRObjectWrapper;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * This class keeps track of the changes made on a page(tracked page).
 * 
 *
 */
public class ClipboardPageChangeIndicator implements IClipboardPageChangeIndicator
{
	private static final String VERSION = ModuleVersion.register("$Id: ClipboardPageChangeIndicator.java 131416 2015-04-10 05:20:42Z devuser2 $");
	private static final LogHelper oLog = new LogHelper(ClipboardPageChangeIndicator.class);
	/**
	 * Transient, so it may be null after deserialization; the checksum routine creates it lazily.
	 */
	transient Checksum mhashCalculator;	
	private boolean misModified;
	private long mhashValue;
	private String mID;
	private String mPageName;
	/**
	 * Held weakly so tracking does not keep the page alive; once it is collected, checksum calls
	 * throw and `remove` returns false.
	 */
	private WeakReference<ClipboardPage> mPage;
	
	public ClipboardPageChangeIndicator(String id, String pageName, ClipboardPage aPage)
	{
		mID=id;
		mPageName=pageName;
		mPage=new WeakReference<ClipboardPage>(aPage);
		// Computes the baseline immediately, so constructing on a page that is not a top-level
		// `ClipboardPageImpl` throws `PRRuntimeException`.
		initiateTracking();
	}
	
	@Override
	public boolean isModified()
	{
		// The flag is sticky: once a difference has been seen, later calls return true without
		// rehashing until `resetTracking`. Example: baseline 100, page edited, recomputed 250,
		// flag set, every later call returns true.
		if(misModified)
		{
			return misModified;
		}
		return checkForCheckSumChange();
	}
	
	private void initiateTracking()
	{
		resetTracking();
	}
	
	@Override
	public void resetTracking()
	{
		misModified=false;
		mhashValue= calculateTopLevelPageChecksum();
	}
	
	@Override
	public String getID()
	{
		return mID;
	}
	
	@Override
	public boolean remove(String aID)
	{
		// Looks up the page's indicator map through its `ChangeIndicatorPojo` and removes the
		// entry registered under `aID`.
		ClipboardPageImpl page=(ClipboardPageImpl)(mPage.get());
		if(page!=null)
		{
			ClipboardPageImpl.ChangeIndicatorPojo changeIndicator = (ClipboardPageImpl.ChangeIndicatorPojo) page.getClipboardChangeIndicator();
			ClipboardPageImpl.ClipboardPageChangeIndicatorMap indicatorMap= null;
			if(changeIndicator!=null)
				indicatorMap = changeIndicator.legacy;
			if(indicatorMap!=null)
				return indicatorMap.remove(aID);
		}
		return false;
	}
	
	@Override
	public long getCurrentChecksum()
	{
		// The checksum routine clears `misModified`, so the `finally` block puts it back to true;
		// without it, asking for the checksum would erase a detected modification.
		if(misModified)
		{
			try
			{
				return calculateTopLevelPageChecksum();
			}
			finally
			{
				misModified=true;
			}
		}
		// Not known to be modified: computed afresh too, as the page may have changed since the
		// baseline; the flag is false already.
		return calculateTopLevelPageChecksum();
	}

	@Override
	public void setExcludeList(Set<String> aExcludeList)
	{
		throw new UnsupportedOperationException("this api is not exposed in regular change indicator");		
	}
	
	private long calculateTopLevelPageChecksum()
	{
		// Every pass starts by clearing the flag; `checkForCheckSumChange` and
		// `getCurrentChecksum` set it again when needed.
		misModified=false;
		if(mhashCalculator==null)
		{
			mhashCalculator= new CRC32();
		}
		mhashCalculator.reset();
		ClipboardPage pageToTrack=mPage.get();
		// Only an existing `ClipboardPageImpl` with no parent page can be tracked; nested pages
		// are covered by hashing their top-level page.
		if(pageToTrack!=null && pageToTrack instanceof ClipboardPageImpl && ((ClipboardPageImpl)pageToTrack).getParentPage()==null)
		{
			StringBuilder buf=null;
			try
			{
				buf=StringBuilderFactory.acquire();
				calculatePageHash((ClipboardPageImpl)pageToTrack, buf);
				// The fingerprint text is turned into bytes with the platform default charset
				// before it is fed to the CRC.
				byte[] mBytes =buf.toString().getBytes(); 
				mhashCalculator.update(mBytes, 0, mBytes.length);
				return mhashCalculator.getValue();
			}
			finally
			{
				StringBuilderFactory.release(buf);
			}
		}
		else
		{
			throw new PRRuntimeException("Tracking is not allowed on this type of page.");
		}
	}
	
	private boolean checkForCheckSumChange()
	{
		// Compares a fresh checksum with the baseline from `resetTracking`; equal values leave the
		// flag false, as the checksum routine set it.
		long currHash=calculateTopLevelPageChecksum();
		if(currHash!=mhashValue)
		{
			misModified = true;
			return misModified;
		}
		return false;
	}

	void calculatePageHash(ClipboardPageImpl aPage, StringBuilder aBuf)
	{
		try
		{
			// A `TreeSet` keeps property names sorted, so the fingerprint does not depend on map
			// iteration order.
			Set<String> propSet = new TreeSet<String>();
			int hashCode = 0;
			int noOfPropertiesDeleted = 0;
			boolean isSpecialJavaPage = aPage.isSpecialJavaPage();
			StorageStream storageStream = aPage.getPropertyStream();
			PropertyStream propStream = null;
			Map<String, DirectStreamContainerV7.Property_Status> expandedProperties = null;
			if(storageStream != null)
			{
				// For this container type, reference properties are expanded first, and its
				// expansion status map and deleted-property count feed the fingerprint.
				if(storageStream instanceof DirectStreamContainerV7)
				{
					((DirectStreamContainerV7)storageStream).expandAllIfUnexpandedReferenceProperties(aPage);
					expandedProperties = new HashMap<String, DirectStreamContainerV7.Property_Status>();
					expandedProperties = ((DirectStreamContainerV7)storageStream).getExpandedProperties();
					noOfPropertiesDeleted = ((DirectStreamContainerV7)storageStream).getNoOfDeletedProperties();
				}
				else if(storageStream instanceof PropertyStream)
				{
					propStream = (PropertyStream)storageStream;
				}
			}
			if(propStream!=null && storageStream instanceof PropertyStream)
			{
				propSet.addAll(storageStream.keySet());
			}
			// Names in the page's content map are merged with any plain-stream names; the set
			// drops duplicates.
			if(!aPage.isEmpty())
			{
				Set keySet = getmContentKeySet(aPage);
				if(keySet!=null)
					propSet.addAll(keySet);
			}
			// For a page wrapping a Java object, the serialized bytes of the object are hashed; a
			// non-serializable object leaves `byt` null, and `Arrays.hashCode` of null is 0.
			if(isSpecialJavaPage)
			{
				Set<String> keySet = new TreeSet<String>();
				aPage.getKeySetFromWrapper(keySet);
				if(keySet.size()!=0)
				{
					PRObjectWrapper ob = aPage.getAttachedJavaObject(false);
					
					byte[] byt=null;
					if(ob instanceof Serializable)
					{
						ByteArrayOutputStream byteStream=new ByteArrayOutputStream();
						ObjectOutputStream objectStream=new ObjectOutputStream(byteStream);
						objectStream.writeObject(ob);
						objectStream.flush();
						objectStream.close();
						byt=byteStream.toByteArray();
					}
					hashCode = Arrays.hashCode(byt);
					aBuf.append(hashCode);
				}
			}
			Iterator<String> itr= propSet.iterator();
			Iterator it=null;
			while(itr.hasNext())
			{
				String name = itr.next();	
					// properties still held in a plain property stream are hashed by their stream value
					if(storageStream==null || storageStream instanceof DirectStreamContainerV7 || (storageStream instanceof PropertyStream && !storageStream.contains(name)))
					{
						ClipboardPropertyAPI prop = (ClipboardPropertyAPI) aPage.getProperty(name);
						char theMode= prop.checkMode();
						// An undetermined mode on a reference property is replaced by its declared
						// mode, so it reaches a case below.
						if(theMode=='?')
						{
							if(prop.isDefinedAsReference())
							{
								theMode=prop.getMode();
							}
						}
						switch(theMode)
						{
							case 'G':	
							case 'L':
								// Each element's page value is hashed recursively into the same
								// buffer.
								it=prop.iterator(true);	
								while(it.hasNext())
								{
									ClipboardProperty aProp=(ClipboardProperty)it.next();
									calculatePageHash((ClipboardPageImpl) aProp.getPageValue(),aBuf);
								}
								break;
							case 'J':	
								// hard serialize
							case 'l':	
								// list of properties of some different type
							case 'o':	
								// grouping
							case 's':	
								// character string
							case 'r':	
								// Outputs it as a string
							case 'u':	
								// string list
							case 'y':
								// For the expanding container, only properties whose status
								// `isPropertyEligible` accepts add to the fingerprint; `continue`
								// skips the rest.
								if(storageStream!=null && storageStream instanceof DirectStreamContainerV7)
								{
									if(!isPropertyEligible(name, expandedProperties, prop))
									{
										continue;
									}	
								}
								calculatePropertyHash((ClipboardProperty)prop,aBuf, theMode);
								break;
							case 'O':	
								// page
							case 'S':	
								// single page list
							case 'g':
								// Embedded page values are hashed recursively, so changes deep in
								// the page tree alter the top-level checksum.
								calculatePageHash((ClipboardPageImpl)prop.getPageValue(),aBuf);
								break; 
						}
					}
					else if(propStream!=null)
					{
						aBuf.append(propStream.getStringValue(name));
					}
			}
			// Appending the deleted-property count makes deletions visible even when the remaining
			// properties hash the same.
			if(noOfPropertiesDeleted!=0)
				aBuf.append(noOfPropertiesDeleted);
		}
		catch(Exception e)
		{
			oLog.error(e);
			// Any failure, including serialization errors, is logged and rethrown unchecked, so
			// callers of `isModified` see a runtime exception.
			throw new PRRuntimeException(e);
		}
	}

	private boolean isPropertyEligible(String name,
			Map<String, DirectStreamContainerV7.Property_Status> expandedProperties, ClipboardPropertyAPI prop) 
	{
		// Returns true for CHANGED or ADDED, and for EXPANDED only when the property is defined as
		// a reference; a missing map, missing status or any other status returns false.
		if(expandedProperties!=null)
		{
			DirectStreamContainerV7.Property_Status propertyStatus = expandedProperties.get(name);
			if(propertyStatus!=null)
			{
				switch(propertyStatus)
				{
				case CHANGED:
				case ADDED:
					return true;
				case EXPANDED:
					if(prop.isDefinedAsReference())
						return true;
				}
			}
		}
		return false;
	}

	private void calculatePropertyHash(ClipboardProperty prop, StringBuilder aBuf, char theMode) throws Exception
	{
		Iterator itr=null;
		int hashCode = 0;
		ClipboardProperty aProp = null;
		switch(theMode)
		{
			// Serializable values add `Arrays.hashCode` of their serialized bytes; other values
			// add 0.
			case 'J':
				Object ob=prop.getObjectValue();
				byte[] byt=null;
				if(ob instanceof Serializable)
				{
					ByteArrayOutputStream byteStream=new ByteArrayOutputStream();
					ObjectOutputStream objectStream=new ObjectOutputStream(byteStream);
					objectStream.writeObject(ob);
					objectStream.flush();
					byt=byteStream.toByteArray();
				}
				
				hashCode = Arrays.hashCode(byt);
				aBuf.append(hashCode);
				break;
			case 'l':
			case 'u':
			case 'y':
				// List-like values recurse element by element, using each element's own mode.
				itr=prop.iterator();
				while(itr.hasNext())
				{
					aProp=(ClipboardProperty)itr.next();
					calculatePropertyHash(aProp,aBuf, aProp.getMode());
				}
				break;
			case 'o':
				int size=prop.size();
				// Elements are read by 1-based index, so a size of 3 reads positions 1, 2 and 3.
				for(int k=1; k<=size; k++)
				{
					aProp=prop.getPropertyValue(k);
					calculatePropertyHash(aProp,aBuf, aProp.getMode());
				}
				break;
			case 'r':
			{
				aBuf.append(((ClipboardPropertyBase)prop).getJavaPropertyValue());
				break;
			}
			case 's':
				aBuf.append(prop.getStringValue());
				break;
		}
	}
	/**
	 * Returns a copy of the page's content keys, or null when the content is null or empty; the
	 * caller checks for null.
	 */
	public Set getmContentKeySet(ClipboardPageImpl aPage)
	{
		Set keySet =null;
		if(aPage.mContent!=null && aPage.mContent.size()>0)
		{
			keySet = new HashSet();
			keySet.addAll(aPage.mContent.keySet());
		}
		return keySet;
	}
}
