package com.lanritec.belvarex.util.heapwalk;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Collection of the counts and links to instance objects for a given run.
 */
public class HeapSnapshot implements Cloneable {

	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	public static final String VERSION =
		ModuleVersion.register("$Id: HeapSnapshot.java,v 1.14 2006/04/26 21:11:02 devuser Exp $");
	//get the log helper
	private static final LogHelper oLog = new LogHelper(HeapSnapshot.class);
	// map of class names to the field whose value describes an instance of that class
	private static final Map oClassToKeyField= new HashMap(64);
	//default size for the class of Map
	private static final int INITIAL_CLASS_SIZE= 2048;

	//map of class names and references to the instances of that class held most recently
	Map mClassMap;
	Date mTimeCreated;
	long mHighIdCreated;
	private WalkObject mParentHeap;

	//static code to initialize the key fields.
	static {
		// Fills the shared map once at class load.
		initKeyFields();
	}


	/**
	 * decide which fields are the interesting ones for each class
	 * 
	 */
	private static void initKeyFields() {
		oClassToKeyField.put("com.lanritec.ibm.icu.text.SimpleDateFormat", "pattern");
		oClassToKeyField.put("com.lanritec.ibm.icu.util.SimpleTimeZone", "ID");
		oClassToKeyField.put("com.lanritec.belvarex.engine.clipboard.ClipboardPropertyImpl", "mChar");
		oClassToKeyField.put("com.lanritec.belvarex.engine.clipboard.PropertyCharacteristics", "mName");
		oClassToKeyField.put("com.lanritec.belvarex.engine.clipboard.SynchClipboardPropertyImpl", "mChar");
		oClassToKeyField.put("com.lanritec.belvarex.engine.context.Authorization", "mRequestor");
		oClassToKeyField.put("com.lanritec.belvarex.engine.context.Authorization$AccessCacheEntry", "mClassName");
		oClassToKeyField.put("com.lanritec.belvarex.engine.context.PRRequestorImpl", "mClientIPAddress");
		oClassToKeyField.put("com.lanritec.belvarex.engine.context.PRThreadImpl", "mRequestor");
		oClassToKeyField.put("com.lanritec.belvarex.engine.database.CacheContainer$CachedItem", "mKey");
		oClassToKeyField.put("com.lanritec.belvarex.engine.database.CacheContainer$ClassXref", "mClassName");
		oClassToKeyField.put("com.lanritec.belvarex.engine.database.ConnectionManager$DatabaseMetaInformation", "mProductVersion");
		oClassToKeyField.put("com.lanritec.belvarex.engine.database.DatabaseConfiguration", "mName");
		oClassToKeyField.put("com.lanritec.belvarex.engine.database.DatabaseConnection", "mDBName");
		oClassToKeyField.put("com.lanritec.belvarex.engine.database.DatabaseImpl", "mThread");
		oClassToKeyField.put("com.lanritec.belvarex.engine.database.LockManagerImpl", "mDB");
		oClassToKeyField.put("com.lanritec.belvarex.engine.database.Reporter$Action", "mRequestorID");
		oClassToKeyField.put("com.lanritec.belvarex.engine.database.Reporter$Stack", "mDB");
		oClassToKeyField.put("com.lanritec.belvarex.engine.database.ThreadConnectionStore", "mThread");
		oClassToKeyField.put("com.lanritec.belvarex.engine.dictionary.CacheBridge", "mPropertyInfo");
		oClassToKeyField.put("com.lanritec.belvarex.engine.dictionary.DictionaryImpl", "mThread");
		oClassToKeyField.put("com.lanritec.belvarex.engine.dictionary.PersonalRulesContainer", "mThread");
		oClassToKeyField.put("com.lanritec.belvarex.engine.dictionary.PropertyInfoPublic", "mName");
		oClassToKeyField.put("com.lanritec.belvarex.engine.infengine.DeclarativeContext", "mThread");
		oClassToKeyField.put("com.lanritec.belvarex.engine.infengine.DependencyNetwork", "mTopLevelClass");
		oClassToKeyField.put("com.lanritec.belvarex.engine.infengine.IndexDefinition", "mPurpose");
		oClassToKeyField.put("com.lanritec.belvarex.engine.infengine.IndexDefinition$PropertyMapping", "mFromProperty");
		oClassToKeyField.put("com.lanritec.belvarex.engine.infengine.IndexVariableDescription", "mPropertyName");
		oClassToKeyField.put("com.lanritec.belvarex.engine.pal.PALDuration", "mDurationName");
		oClassToKeyField.put("com.lanritec.belvarex.engine.pal.PALImpl", "mRequestor");
		oClassToKeyField.put("com.lanritec.belvarex.priv.FileAppenderPega", "name");
		oClassToKeyField.put("java.lang.StringCoding$CharsetSD", "requestedCharsetName");
		oClassToKeyField.put("java.lang.ThreadLocal$ThreadLocalMap$Entry", "value");
		oClassToKeyField.put("java.lang.ref.SoftReference", "referent");
		oClassToKeyField.put("java.lang.ref.WeakReference", "referent");
		oClassToKeyField.put("java.net.SocketInputStream", "socket");
		oClassToKeyField.put("java.net.SocketOutputStream", "socket");
		oClassToKeyField.put("java.text.SimpleDateFormat", "pattern");
	}

	private HeapSnapshot() {
		super();
		mClassMap= new HashMap(INITIAL_CLASS_SIZE);
		mTimeCreated= new Date();
		mHighIdCreated= 0;
	}

	public HeapSnapshot(WalkObject aParent) {
		// initializes new snapshot, just
		// resets counts
		super();
		// Running this again only rewrites the same entries with the same values.
		initKeyFields();
		mClassMap= new HashMap(INITIAL_CLASS_SIZE);
		mTimeCreated= new Date();
		mHighIdCreated= 0;
		//get the parentHeap object

		mParentHeap= aParent;
	}

	//add an instance in the map.
	public void addInstance(Class aClass, Long aInstanceId, int aNumElements) {
		//get the info for the object
		InstanceInfo info= getInfo(aClass);
		//and add the id to the info
		info.addInstance(aInstanceId, aNumElements);
	}

	//see if it contains the instance
	public boolean containsInstance(Class aClass, Long aInstanceId) {
		//get the info for the object
		InstanceInfo info= getInfo(aClass);
		//see if the reference map contains the id
		return info.mReferences.containsKey(aInstanceId);
	}

	//note references from one class to other
	public void noteReference(Class aToClass, Long aToInstanceId, Long aFromInstanceId) {
		//get the info for the to object
		InstanceInfo info= getInfo(aToClass);
		//Log the "to" instance with the "from" id
		info.noteReference(aToInstanceId, aFromInstanceId);
	}

	//increment the sub object size of the given class by the given value
	public void incrementSubObjectSize(Class aClass, long aSize) {
		InstanceInfo info= getInfo(aClass);
		//means increment by the given size
		info.mSubObjectSize += aSize;
	}

	//create a clone of the this object
	public Object clone() throws CloneNotSupportedException {
		HeapSnapshot copy= (HeapSnapshot) super.clone();
		// super.clone shares mClassMap, so a new map with cloned InstanceInfo entries is built.
		// Without it, both snapshots would share the same counts.
		copy.mClassMap= new HashMap(mClassMap.size());
		Iterator itr= mClassMap.keySet().iterator();
		while (itr.hasNext()) {
			String className= (String) itr.next();
			InstanceInfo theInfo= (InstanceInfo) mClassMap.get(className);
			copy.mClassMap.put(className, theInfo.clone());
		}
		return copy;
	}

	//clears the memory acquired by the snapshot
	public void clear() {
		Iterator itr= mClassMap.values().iterator();

		while (itr.hasNext()) {
			InstanceInfo info= (InstanceInfo) itr.next();
			Iterator itr2= info.mReferences.values().iterator();
			while (itr2.hasNext()) {
				Set oneRef= (Set) itr2.next();
				// Null values come from instances that were added but never referenced, so they
				// are skipped.
				if (oneRef != null) {
					oneRef.clear();
				}
			}
			info.mReferences.clear();
		}
		mClassMap.clear();
	}

	//returns the snapshot info for the given class
	private InstanceInfo getInfo(Class aClass) {
		// Entries are keyed by class name, not Class object, so the lookups by name in
		// getInstances and getReferences match.
		String className= aClass.getName();
		//get the info from the map
		InstanceInfo theInfo= (InstanceInfo) mClassMap.get(className);
		if (theInfo == null) {
			// Each class gets its entry on first use, so callers never see a missing class here.
			theInfo= new InstanceInfo(aClass);
			mClassMap.put(className, theInfo);
		}
		return theInfo;
	}


	// returns a list of lists, corresponding to the count entries
	// with an option to compare them to counts from a previous run.
	//the snapshot object is used to compare with the previous snapshot
	public List getCounts(HeapSnapshot aSnapshot) {
		//allocate a buffer
		List buf= new ArrayList(mClassMap.size());
		//get all the classes
		Set keys= mClassMap.keySet();
		//put the keys in the treeset
		Set sortedKeys= new TreeSet(keys);
		//get the counts
		Iterator itr= sortedKeys.iterator();
		while (itr.hasNext()) {
			String oneKey= (String) itr.next();
			//oneInfo holds the data about one class in a given snapshot
			InstanceInfo oneInfo= (InstanceInfo) mClassMap.get(oneKey);
			// -1 tells listContent that no previous snapshot was given.
			int previousCount= -1;
			if (aSnapshot != null) {
				//get the info about the same class from the previous snapshot
				InstanceInfo oldInfo= (InstanceInfo) aSnapshot.mClassMap.get(oneKey);
				// A class missing from the earlier snapshot counts as 0, so its whole count shows
				// as the delta.
				if (oldInfo == null) {
					// if we didn't see the class, it used to have zero objects
					previousCount= 0;
				} else {
					previousCount= oldInfo.mReferences.size();
				}
			}
			//do individual references
			buf.add(oneInfo.listContent(previousCount));
		}
		return buf;
	}

	/**
	 * getCountLabels
	 * 
	 * @return java.util.List - column labels for the rows of getCounts
	 */
	public static List getCountLabels() {
		return InstanceInfo.getContentLabels();
	}

	// returns the current set of instances
	public List getInstances(String aClassName) {
		List theInstances= null;
		InstanceInfo theInfo= (InstanceInfo) mClassMap.get(aClassName);
		if (theInfo != null) {
			theInstances= new ArrayList(theInfo.mReferences.size());
			Iterator itr= theInfo.mReferences.keySet().iterator();
			while (itr.hasNext()) {
				Long theID= (Long) itr.next();
				if (theID != null) {
					theInstances.add(theID);
				}
			}
		}
		if (theInstances == null) {
			theInstances= Collections.EMPTY_LIST;
		}
		// The ids come in hash map order and are sorted here for display.
		Collections.sort(theInstances);
		return theInstances;
	}

	//returns the instance field
	public List getInstanceFields(String aClassName, String aId) {
		List theFields= null;
		String message= "No information about this instance in snapshot.";
		long hashId= 0;
		//convert the id to long
		try {
			// Ids arrive as hex text. Text that does not parse leaves the id at 0 and the lookup
			// goes on with it.
			hashId= Long.parseLong(aId, 16);
		} catch (NumberFormatException nfe) {
			// keep 0 for an invalid id
		}

		// find the corresponding instance
		// get the object given the id
		Object theInstance= mParentHeap.getObjectById(hashId);
		if (theInstance != null) {
			Class theClass= theInstance.getClass();
			List fields= FieldCache.getTraversalFields(theClass);
			if (fields != null) {
				if (fields.size() > 0) {
					theFields= new ArrayList(fields.size());
					Iterator itr= fields.iterator();
					while (itr.hasNext()) {
						List fieldData= new ArrayList(4);
						Field fld= (Field) itr.next();
						int modifiers= fld.getModifiers();
						fieldData.add(new StringBuffer().append(Modifier.toString(modifiers)).append(' ').append(fld.getName()).toString());
						Class fldType= fld.getType();
						String declaredType= fldType.getName();
						String actualType= "";
						Object fldValue= "&nbsp;";
						String refValue= "&nbsp;";

						Object oneValue= null;
						try {
							oneValue= fld.get(theInstance);
							if (oneValue == null) {
								fldValue= "null";
							} else if (fldType.isPrimitive()) {
								fldValue= oneValue.toString();
							} else {
								actualType= oneValue.getClass().getName();
								// For reference fields, the value column shows the referenced
								// object's id, and the last column shows its readable value.
								Long theId= mParentHeap.getIdForObject(oneValue);
								fldValue= theId;
								refValue= getRefValue(oneValue);
							}
						} // try
						catch (IllegalAccessException iae) {
							// don't expect exception, but hey...
							fldValue= new StringBuffer().append("Access denied for field \"").append(fld.getName()).append("\"").toString();
						}
						catch (NullPointerException npe) {
							fldValue= "NPE retrieving data for field";
						}
						catch (Exception ex) {
							fldValue= ex.toString();
						}
						finally {
							// The finally block adds the row even when reading the field failed,
							// so every field keeps four columns. The exception text goes in the
							// value column.
							if (actualType.length() != 0 && !actualType.equals(declaredType)) {
								// The runtime class is shown only when it differs from the
								// declared type, for example "java.lang.Object
								// (java.lang.String)".
								fieldData.add(new StringBuffer().append(declaredType).append(" (").append(actualType).append(")").toString());
							} else {
								fieldData.add(declaredType);
							}
							fieldData.add(fldValue);
							fieldData.add(refValue);
							theFields.add(fieldData);
						}
					} // while
				} // non-zero number of fields
				else if (theClass.isArray()) {
					//it is an array
					Class elementClass= theClass.getComponentType();
					boolean isPrimitive= elementClass.isPrimitive();
					int numElements= Array.getLength(theInstance);
					if (elementClass == byte.class) {
						// shortcut and use hex string of complete contents
						theFields= new ArrayList(1);
						List fieldData= new ArrayList(4);
						// This label shows the index range, for example "(0:15)" for 16 bytes. An
						// empty array gives "(0:-1)".
						fieldData.add(new StringBuffer().append("(0:").append(numElements - 1).append(")").toString());
						fieldData.add("&nbsp");
						// Room for three characters per byte: the delimiter and two hex digits.
						StringBuffer buf= new StringBuffer(numElements * 3); // allow for
						// spacer
						String delim= " ";
						for (int idx= 0; idx < numElements; idx++) {
							buf.append(delim);
							try {
								// The & 0xff stops negative bytes from sign-extending. For example
								// -1 gives "ff", and 10 gives "a", which is padded to "0a" below.
								String theVal= Integer.toHexString(Array.getByte(theInstance, idx) & 0xff);
								if (theVal.length() == 1) {
									buf.append('0').append(theVal);
								} else {
									buf.append(theVal);
								}
							}
							catch (Exception ex) {
								buf.append("??");
							}
						}
						fieldData.add(buf.toString());
						fieldData.add("&nbsp;");
						theFields.add(fieldData);
					} else if (elementClass == char.class) {
						// shortcut and use string of complete contents
						theFields= new ArrayList(1);
						List fieldData= new ArrayList(3);
						fieldData.add(new StringBuffer().append("(0:").append(numElements - 1).append(")").toString());
						fieldData.add("&nbsp");
						fieldData.add(new String((char[]) theInstance));
						fieldData.add("&nbsp;");
						theFields.add(fieldData);
					} else {
						theFields= new ArrayList(numElements);
						for (int idx= 0; idx < numElements; idx++) {
							// Null elements get no row, so the index labels can skip numbers.
							Object oneElement= Array.get(theInstance, idx);
							if (oneElement != null) {
								List fieldData= new ArrayList(3);
								fieldData.add(new StringBuffer().append("(").append(idx).append(")").toString());
								try {
									if (isPrimitive) {
										fieldData.add("&nbsp");
										fieldData.add(oneElement.toString());
										fieldData.add("&nbsp;");
									} else {
										fieldData.add(oneElement.getClass().getName());
										Long theId= mParentHeap.getIdForObject(oneElement);
										fieldData.add(theId);
										fieldData.add(getRefValue(oneElement));
									}
								}
								catch (NullPointerException npe) {
									fieldData.add("NPE retrieving data for element");
								}
								catch (Exception ex) {
									fieldData.add(ex.toString());
								}
								finally {
									theFields.add(fieldData);
								}
							}
						}
					}
				} // non-array object
				else {
					message= "No field information for this class is available";
				} // we have class info for this (non-array) object
			} // we found the class
			else {
				message= "No field information for this class is available";
			}
			// Drops the local reference to the inspected object once its rows are built.
			theInstance= null;
		} // we found the instance
		// The fallback row has four cells to match the columns of getFieldLabels.
		if (theFields == null) {
			theFields= new ArrayList(1);
			List fieldData= new ArrayList(4);
			fieldData.add(message);
			fieldData.add("&nbsp;");
			fieldData.add("&nbsp;");
			fieldData.add("&nbsp;");
			theFields.add(fieldData);
		} else if (theFields.size() == 0) {
			// class has no non-static fields
			List fieldData= new ArrayList(4);
			// Reached when the field list or array yielded no rows, for example an empty non-byte,
			// non-char array.
			fieldData.add("No field information for this class/instance in snapshot");
			fieldData.add("&nbsp;");
			fieldData.add("&nbsp;");
			fieldData.add("&nbsp;");
			theFields.add(fieldData);
		}
		return theFields;
	}

	/**
	 * getFieldLabels
	 * 
	 * @return java.util.List - column labels for the rows of getInstanceFields
	 */
	public static List getFieldLabels() {
		List labels= new ArrayList(4);
		labels.add("Field Name");
		labels.add("Class");
		labels.add("Value");
		labels.add("Value of referenced object");
		return labels;
	}


	// returns the ids of the objects referencing the given instance
	public List getReferences(String aClassName, String aId) {
		List theReferences= null;
		InstanceInfo theInfo= (InstanceInfo) mClassMap.get(aClassName);
		if (theInfo != null) {
			//convert the hexadecimal id to long
			long hashId= 0;
			try {
				// As in getInstanceFields, the id is parsed as hex and text that does not parse
				// becomes 0.
				hashId= Long.parseLong(aId, 16);
			} catch (NumberFormatException nfe) {
				// keep 0 for an invalid id
			}
			Long useId= new Long(hashId);
			Set references= (Set) theInfo.mReferences.get(useId);
			if (references != null) {
				theReferences= new ArrayList(references.size());
				Iterator itr= references.iterator();
				while (itr.hasNext()) {
					Long theID= (Long) itr.next();
					if (theID != null) {
						theReferences.add(theID);
					}
				}
			}
		}
		if (theReferences == null) {
			theReferences= Collections.EMPTY_LIST;
		}
		return theReferences;
	}

	public Date getTimeCreated() {
		return mTimeCreated;
	}


	public long getHighIdCreated() {
		return mHighIdCreated;
	}


	public int getNumberOfClasses() {
		return mClassMap.size();
	}


	//returns the value of the object in string standard form
	public static String getRefValue(Object aDatum) {
		String refValue= null;
		//get a new string
		String oneString= null;
		//get the object class and the class name
		if (aDatum != null) {
			Class theClass= aDatum.getClass();
			String className= theClass.getName();
			if (theClass.isArray()) {
				Class elementClass= theClass.getComponentType();
				if (elementClass == char.class) {
					// shortcut and use string of complete contents
					oneString= new String((char[]) aDatum);
				}
			} else if (aDatum instanceof String) {
				oneString= (String) aDatum;
			} else if (aDatum instanceof Date) {
				refValue= ((Date) aDatum).toString();
			} else if (aDatum instanceof Boolean) {
				refValue= ((Boolean) aDatum).toString();
			} else if (aDatum instanceof Byte) {
				refValue= ((Byte) aDatum).toString();
			} else if (aDatum instanceof Character) {
				refValue= ((Character) aDatum).toString();
			} else if (aDatum instanceof Short) {
				refValue= ((Short) aDatum).toString();
			} else if (aDatum instanceof Integer) {
				refValue= ((Integer) aDatum).toString();
			} else if (aDatum instanceof Long) {
				refValue= ((Long) aDatum).toString();
			} else if (aDatum instanceof Float) {
				refValue= ((Float) aDatum).toString();
			} else if (aDatum instanceof Double) {
				refValue= ((Double) aDatum).toString();
			} else {
				// look for a special case in the key fields map
				String keyField= (String) oClassToKeyField.get(className);
				if (keyField != null) {
					// This marker value means the object's own toString is used instead of reading
					// a field.
					if ("=toString()".equals(keyField)) {
						refValue= aDatum.toString();
					} else {
						// The key field's value is rendered by the same method, so a chain such as
						// a reference's referent is shown through to a readable value. A missing
						// field or a failed read gives null, which becomes "&nbsp;".
						refValue= getRefValue(getFieldValue(aDatum, FieldCache.getField(className, keyField)));
					}
				} else {
					// no known value for this object, just toString() it but if the toString is of the
					// object at the address of the object (you get this when the
					// toString()
					// isn't implemented by the class, then don't bother to put it out
					oneString= aDatum.toString();
					// Output of the form "className@..." is the default Object.toString. It tells
					// nothing about the value, so it is dropped.
					if ((oneString != null) && (oneString.length() > className.length()) && (oneString.charAt(className.length()) == '@') && (oneString.startsWith(className))) {
						//wipe it out
						oneString= null;
					}
				}
			}
			// Only string-like results reach this step. Boxed values, dates and key-field results
			// have already set refValue.
			if (refValue == null && oneString != null) {
				if (oneString.length() == 0) {
					refValue= "&nbsp;";
				} else if (oneString.length() > 64) {
					//show only 64
					refValue= new StringBuffer().append(oneString.substring(0, 64)).append("...").toString();
				} else {
					refValue= oneString;
				}
			}
		} // non null object
		// Null or a single space becomes a non-breaking space entity, so the cell still renders.
		if (refValue == null || " ".equals(refValue)) {
			refValue= "&nbsp;";
		}
		return refValue;
	}

	private static Object getFieldValue(Object aDatum, Field aField) {
		// Returns null rather than throwing when there is no object or the field was not found.
		if (aDatum == null || aField == null) {
			return null;
		}
		Object theValue= null;
		try {
			theValue= aField.get(aDatum);
		}
		catch (Exception e) {
			//Do Nothing and just return a null value
			theValue= null;

		}
		return theValue;
	}


	public static class InstanceInfo implements Cloneable {
		// quick holder to capture sizes and references for a given class
		Class mClass;
		boolean mIsArray= false;
		Class mArrayComponentType= null;
		Map mReferences= new HashMap(64, 1.0F); // indexed by instance id of given class
		// field sizes are computed once per class
		boolean mSizeComputed= false;
		long mPrimitiveSize= 0;
		long mReferenceSize= 0;
		long mSubObjectSize= 0;

		public InstanceInfo(Class aClass) {
			super();
			mClass= aClass;
			if (mClass.isArray()) {
				mIsArray= true;
				mArrayComponentType= mClass.getComponentType();
			}
		}

		public Object clone() throws CloneNotSupportedException {
			InstanceInfo copy= (InstanceInfo) super.clone();
			copy.mReferences= new HashMap(mReferences.size(), 1.0F);
			Iterator itr= mReferences.keySet().iterator();
			while (itr.hasNext()) {
				Long keyId= (Long) itr.next();
				TreeSet values= (TreeSet) mReferences.get(keyId);
				// Null entries must be kept, because the key alone marks the instance as counted.
				if (values == null) {
					copy.mReferences.put(keyId, null);
				} else {
					// Each referrer set is cloned, so adding references to the copy leaves the
					// original unchanged.
					copy.mReferences.put(keyId, values.clone());
				}
			}
			return copy;
		}

		public void addInstance(Long aInstanceId, int aLength) {
			// An id already present is ignored, so an object reached several times is counted and
			// sized once.
			if (!mReferences.containsKey(aInstanceId)) {
				// The value stays null until a reference is noted, so null values in mReferences
				// are normal.
				mReferences.put(aInstanceId, null);
				// only add sizes when the references didn't already exist,
				// they can reference the same object multiple times
				if (aLength > 0) {
					mPrimitiveSize += aLength;
					if (mIsArray) {
						// For arrays, aLength is the element count, so the two totals become total
						// elements and total bytes. Example: int arrays of 10 and 5 give
						// mPrimitiveSize 15 and mReferenceSize 15 * primitiveSize(int).
						mReferenceSize += aLength * ProcessObjectInfo.primitiveSize(mArrayComponentType);
					} else {
						mReferenceSize += aLength * ProcessObjectInfo.primitiveSize(mClass);
					}
				}
			}
		}

		public void noteReference(Long aToInstanceId, Long aFromInstanceId) {
			Set references= (Set) mReferences.get(aToInstanceId);
			// An instance that was never passed to addInstance still gets an entry here, so it
			// adds to the count without adding to the sizes.
			if (references == null) {
				references= new TreeSet();
				mReferences.put(aToInstanceId, references);
			}
			// A null source id still records the target instance but adds no referrer.
			if (aFromInstanceId != null) {
				references.add(aFromInstanceId);
			}
		}

		public static List getContentLabels() {
			List buf= new ArrayList(5);
			buf.add("Class");
			buf.add("Count");
			buf.add("Count Delta");
			buf.add("Instance Size<br>Num elements");
			buf.add("Total Size");
			return buf;
		}

		// aOldSize is the count from a previous snapshot, or negative when there is none
		public List listContent(int aOldSize) {
			List buf= new ArrayList(5);
			computeSizes();

			int theCount= mReferences.size();
			int deltaCount= 0;
			// A negative aOldSize means there is nothing to compare against, so the delta stays 0
			// rather than equalling the count.
			if (aOldSize >= 0) {
				deltaCount= theCount - aOldSize;
			}

			// For arrays, the "instance size" column shows the summed element count, and the total
			// is the byte total from addInstance. For other classes the total is count * (field
			// bytes). Example: 3 instances with 8 primitive bytes and 2 references give 3 * (8 +
			// 8) = 48.
			long oneInstanceSize= mIsArray ? mPrimitiveSize : mPrimitiveSize + mReferenceSize;
			long totalSize= mIsArray ? mReferenceSize : theCount * oneInstanceSize;
			String cName= ProcessObjectInfo.decoratedClassName(mClass);
			buf.add(cName);
			buf.add(String.valueOf(theCount));
			buf.add(String.valueOf(deltaCount));
			buf.add(String.valueOf(oneInstanceSize));
			buf.add(String.valueOf(totalSize));

			return buf;
		}

		private void computeSizes() {
			// Field sizes are added to the running totals once per class. Without this guard,
			// every call to listContent would add the field sizes again.
			if (!mSizeComputed) {
				List theFields= FieldCache.getTraversalFields(mClass);
				if (theFields != null) {
					Iterator itr= theFields.iterator();
					while (itr.hasNext()) {
						Field fld= (Field) itr.next();
						int modifierBits= fld.getModifiers();
						if (!Modifier.isStatic(modifierBits)) {
							Class typeClass= fld.getType();
							if (typeClass.isPrimitive()) {
								mPrimitiveSize += ProcessObjectInfo.primitiveSize(typeClass);
							} else {
								// Only non-static fields are counted. Each reference field adds a
								// fixed 4 to the reference size, whatever the declared type.
								mReferenceSize += 4; // 4 bytes for an address, even in a 64 bit machine?
							}
						}
					}
				}
			}
			mSizeComputed= true;
		}
	}
}
