/*
 * Describes one generated function library: its ruleset, class name, imports, static fields and
 * functions, with lookup sets and maps by undecorated and decorated name filled once in the
 * constructor. Each FunctionMetadata keeps its implementing classes as TripletMetadata entries
 * inside a FunctionImplementations snapshot held in an AtomicReference. removeClass and
 * updateClass never edit a snapshot's array; they build a new snapshot and swap it in with a
 * compare-and-set retry loop. Each triplet caches one implementation object, kept until clearImpl
 * empties it and invalidates the class in the loader. Simple type names are resolved lazily
 * against the library's imports and memoized per name.
 */
package com.lanritec.belvarex.priv.generator;

import com.lanritec.jtr.OnDemandTypeLookup;
import com.lanritec.jtr.TypeEnvironment;
import com.lanritec.jtr.TypeNameExtractor;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

public class LibraryMetadata
{
    private static final String VERSION = ModuleVersion.register("$Id: LibraryMetadata.java 194792 2016-05-27 03:26:14Z DevUserB $");
    private static final String COPYRIGHT = "Copyright (c) 2011  Example Vendor Inc.";

    protected static final LogHelper oLog = new LogHelper(LibraryMetadata.class);

    public final String mRuleSetName; // E.g. "MyApp:05-01-01"

    public final String mLibraryName; // E.g. "PRLibAccountingFunctions"

    public final String mLibraryClassName; // E.g. "com.belvarex.generated.blahblah.PRLibAccountingFunctions"

    public final String[] mLibraryImports; // List of the imports that were cited in the code that generated this

    public final String[] mFunctionImports; // List of the function imports that were cited in the code that generated this

    private final FunctionMetadata[] mFunctions; // E.g. "calculateAge(...)"

    public final LibStatics[] mLibStatics; // E.g. "$pyAge: static int"

    /**
     * Filled in the constructor from the functions array; if two functions share a decorated name,
     * the later array element replaces the earlier one.
     */
    public final Map mFunctionMap; // Map of function metadata, keys = function decorated names
    
    /**
     * Only the eight-argument constructor sets this; with the seven-argument constructor it stays
     * null.
     */
    private List<FunctionMetadata> mOldApiTypeFunctionData;

    /**
     * Names one implementing class by ruleset, version and class name, and holds the
     * implementation object for it once one is set.
     */
    public static class TripletMetadata implements Comparable
    {
        private final String mRuleset; // E.g. "MyApp-:05-01-01"

        private final String mVersion; // E.g. "23-01-01"

        private final String mClassName; // E.g. "SomeSuchName"

        private final String mAvailability;

        /**
         * Starts empty; setImpl only stores into an empty reference, so the first object stored
         * stays until clearImpl empties it again.
         */
        protected final AtomicReference<Object> mImplementation; // Object of declared implementing type
        
        public TripletMetadata(String aRuleset, String aVersion, String aClassName)
        {
            mRuleset = aRuleset;
            // For example "23-01-01" is stored as "23_01_01"; compareTo then compares these
            // normalized strings character by character.
            mVersion = aVersion.replace('-', '_'); // Normalize dash-delimited versions to underscores.
            mClassName = aClassName;
            mImplementation = new AtomicReference<Object>();
            mImplementation.set(null);
            // This constructor always records "Yes"; the four-argument one turns a null
            // availability into "" and interns any other value.
            mAvailability = "Yes";
        }

        public TripletMetadata(String aRuleset, String aVersion, String aClassName, String aAvailability)
        {
            mRuleset = aRuleset;
            mVersion = aVersion.replace('-', '_'); // Normalize dash-delimited versions to underscores.
            mClassName = aClassName;
            mImplementation = new AtomicReference<Object>();
            mImplementation.set(null);
            if (aAvailability == null)
            {
                mAvailability = "";
            }
            else
            {
                mAvailability = aAvailability.intern();
            }
        }

        public String getRuleset()
        {
            return mRuleset;
        }

        public String getVersion()
        {
            return mVersion;
        }

        public String getClassName()
        {
            return mClassName;
        }

        public String getAvailability()
        {
            return mAvailability;
        }

        public AtomicReference<Object> getImplementation()
        {
            return mImplementation;
        }

        /**
         * Orders triplets whose ruleset has no '@' before those whose ruleset has one, then by
         * ruleset, version and class name as strings. For example "Base:01" sorts before
         * "Base@x:01" whatever the string order; two triplets both with '@' fall through to the
         * string comparisons. A non-triplet argument fails the cast with ClassCastException.
         */
        public int compareTo(Object aObject)
        {
            TripletMetadata other = (TripletMetadata) aObject;

            boolean iAmPersonal = (mRuleset.indexOf('@') >= 0);
            boolean oIsPersonal = (other.mRuleset.indexOf('@') >= 0);

            // If me & them are both personal, or neither personal, skip to next phase.
            if (iAmPersonal)
            {
                if (!oIsPersonal)
                {
                    // I am personal, other isn't.  Therefore I should sort later in the list.
                    return +1;
                }
            }
            else
            {
                if (oIsPersonal)
                {
                    // I am not personal, other is.  Therefore I sort first, other later.
                    return -1;
                }
            }

            int result = mRuleset.compareTo(other.mRuleset);

            if (result == 0)
            {
                result = mVersion.compareTo(other.mVersion);
                if (result == 0)
                {
                    result = mClassName.compareTo(other.mClassName);
                }
            }
            return result;
        }

        @Override
        public boolean equals(Object aObject)
        {
            // Equality is identity, so two triplets with identical fields are distinct in
            // hash-based collections even though compareTo returns 0 for them.
            return this == aObject;
        }
        
        @Override
        public int hashCode()
        {
            return super.hashCode();
        }
        

        public Object getImpl()
        {
            return mImplementation.get();
        }

        public void setImpl(Object aImpl)
        {
            // Passing null changes nothing, and a non-null value is ignored while another object
            // is already stored.
            mImplementation.compareAndSet(null, aImpl);
        }

        /**
         * Empties the reference so a later setImpl can store a new object, and has the loader
         * invalidate this triplet's class name.
         */
        public void clearImpl(IPRClassLoader aLoader)
        {
            mImplementation.set(null);
            aLoader.invalidate(mClassName);
        }

        @Override
        public String toString()
        {
            return "TripletMetadata [mRuleset=" + mRuleset + ", mVersion=" + mVersion + ", mClassName=" + mClassName + ", mAvailability=" + mAvailability + ", mImplementation=" + mImplementation + "]";
        }

    }

    /**
     * A snapshot pairing a triplet array with a ruleset mapping. FunctionMetadata replaces the
     * whole snapshot when its triplets change, and the replacement starts with a null mapping, so
     * any mapping stored on the old snapshot is not carried over.
     */
    public static class FunctionImplementations
    {
        private final TripletMetadata[] mTriplets;
        /**
         * Null until setRulesetMapping is called; volatile so a mapping stored by one thread is
         * seen by others reading the same snapshot.
         */
        private volatile ConcurrentHashMap<String, Integer> mRulesetMapping;

        public FunctionImplementations(TripletMetadata[] aTriplets)
        {
            mTriplets = aTriplets;
            mRulesetMapping = null;
        }

        public TripletMetadata[] getTriplets()
        {
            return mTriplets;
        }

        public ConcurrentHashMap<String, Integer> getRulesetMapping()
        {
            return mRulesetMapping;
        }

        public void setRulesetMapping(ConcurrentHashMap<String, Integer> aRulesetMapping)
        {
            mRulesetMapping = aRulesetMapping;
        }

        @Override
        public String toString()
        {
            return "FunctionImplementations [mTriplets=" + Arrays.toString(mTriplets) + ", mRulesetMapping=" + mRulesetMapping + "]";
        }
    }
    

    /**
     * One function of the library. The Class-based constructor fills mParameterTypes and leaves
     * the string type fields null; the persistent-form constructor does the reverse. Instances
     * sort by decorated name and are equal only to themselves.
     */
    public static class FunctionMetadata implements Comparable
    {
        private final String mDecoratedName; // E.g. "MyApp:05-01-01^calculateAge(S)" 

        private final String mUndecoratedName; // E.g. "calculateAge"

        private final String mPyFunctionName; // E.g. "calculateAge"

        /**
         * Not final so clearClasses can drop the Class objects.
         */
        private Class[] mParameterTypes;

        private final String[] mParameterTypesAsString; // E.g. "MyApp:05-01-01^calculateAge(MyApp:05-01-01^Person pxAge, Number input)" has mParameterTypes = [MyApp:05-01-01^Person pxAge, Number input]

        private final String mReturnTypeAsString; // E.g. "MyApp:05-01-01^calculateAge(...)" has mReturnType = "MyApp:05-01-01^Person"

        private final String[] mExceptionClassesAsString; // Array of classes of exceptions that the function can throw
        
        private final String[][] mParamsInfo;
        private final String[] mReturnInfo;

        private final Map mRuleRefDataMap;

        /**
         * False unless setUsesOldAPI is called; neither constructor sets it.
         */
        private boolean mUsesOldAPI;

        public boolean isUsesOldAPI()
        {
            return mUsesOldAPI;
        }

        public void setUsesOldAPI(boolean aUsesOldAPI)
        {
            mUsesOldAPI = aUsesOldAPI;
        }

        /**
         * Always holds a snapshot after construction; readers get a consistent triplet array while
         * writers swap in whole new snapshots.
         */
        private AtomicReference<FunctionImplementations> mImplementations;

        public FunctionMetadata(String aDecoratedName, String aUndecoratedName, String pyFunctionName, Class[] aParameterTypes, Class aReturnType, TripletMetadata[] aTriplets, String[] returnInfo, String[][] paramsInfo, List functionList, int index, String[] exceptionClassesAsString)
        {
            mImplementations = new AtomicReference<FunctionImplementations>();

            mDecoratedName = aDecoratedName;
            mUndecoratedName = aUndecoratedName;
            mPyFunctionName = pyFunctionName;
            mParameterTypes = aParameterTypes;
            mParameterTypesAsString = null;
            mReturnTypeAsString = null;

            // Copies the caller's array so later changes to it do not alter this snapshot; the
            // triplet objects themselves are shared. aTriplets must not be null.
            TripletMetadata[] copy = new TripletMetadata[aTriplets.length];
            System.arraycopy(aTriplets, 0, copy, 0, aTriplets.length);
            mImplementations.set(new FunctionImplementations(copy));

            mParamsInfo = paramsInfo;

            mReturnInfo = returnInfo;

            // The entry at index is cast to ArrayList; when its last element is a Map, that map
            // becomes the rule reference data. For example [p1, p2, {…}] yields the map, [p1, p2]
            // or an empty list yields null. A non-HashMap map in that slot fails the HashMap cast.
            if (functionList != null)
            {
                ArrayList listOfParameters = (ArrayList) functionList.get(index);

                if (listOfParameters != null && listOfParameters.size() > 0)
                {
                    if ((listOfParameters.get(listOfParameters.size()-1) instanceof Map))
                    {
                        mRuleRefDataMap = (HashMap) listOfParameters.get(listOfParameters.size()-1);
                    }
                    else
                    {
                        mRuleRefDataMap = null;
                    }
                }
                else
                {
                    mRuleRefDataMap = null;
                }
            }
            else
            {
                mRuleRefDataMap = null;
            }
            mExceptionClassesAsString = exceptionClassesAsString;
        }

        // Ctor that reads from the persistent form of a function
        public FunctionMetadata(String aDecoratedName, String aUndecoratedName, String pyFunctionName, String[] aParameterTypes, String aReturnType, TripletMetadata[] aTriplets, String[] returnInfo, String[][] paramsInfo, Map ruleRefDataMap, String[] exceptionClassesAsString)
        {
            // In this form mParameterTypes is null, so getParameterTypes returns null and callers
            // must use the string forms.
            mImplementations = new AtomicReference<FunctionImplementations>();

            mDecoratedName = aDecoratedName;
            mUndecoratedName = aUndecoratedName;
            mPyFunctionName = pyFunctionName;
            mParameterTypesAsString = aParameterTypes;
            mParameterTypes = null;
            mReturnTypeAsString = aReturnType;

            TripletMetadata[] copy = new TripletMetadata[aTriplets.length];
            System.arraycopy(aTriplets, 0, copy, 0, aTriplets.length);
            mImplementations.set(new FunctionImplementations(copy));

            mParamsInfo = paramsInfo;

            mReturnInfo = returnInfo;

            mRuleRefDataMap = ruleRefDataMap;
            mExceptionClassesAsString = exceptionClassesAsString;
        }

        public int compareTo(Object aObject)
        {
            FunctionMetadata other = (FunctionMetadata) aObject;
            return mDecoratedName.compareTo(other.mDecoratedName);
        }

        @Override
        public boolean equals(Object aObject)
        {
            return this == aObject;
        }
        
        @Override
        public int hashCode()
        {
            return super.hashCode();
        }

        public FunctionImplementations getImplementations()
        {
            return mImplementations.get();
        }

        public TripletMetadata[] getTriplets()
        {
            return (mImplementations.get()).getTriplets();
        }

        public String getDecoratedName()
        {
            return mDecoratedName;
        }

        public String getUndecoratedName()
        {
            return mUndecoratedName;
        }

        public String getPyFunctionName()
        {
            return mPyFunctionName;
        }

        public String[] getParameterTypesAsString()
        {
            return mParameterTypesAsString;
        }

        public String getReturnTypeAsString()
        {
            return mReturnTypeAsString;
        }

        public Class[] getParameterTypes()
        {
            return mParameterTypes;
        }

        /**
         * Prefers the string form, then the Class form. A persisted function with two parameter
         * strings gives 2; a Class-built function after clearClasses has neither and gives 0.
         */
        public int getParameterSize()
        {
            if (null != mParameterTypesAsString)
            {
                return mParameterTypesAsString.length;
            }
            else if (null != mParameterTypes)
            {
                return mParameterTypes.length;
            }
            return 0;
        }

        public String[][] getParamsInfo()
        {
            return mParamsInfo;
        }

        public String[] getReturnInfo()
        {
            return mReturnInfo;
        }

        public Map getRuleRefDataMap()
        {
            return mRuleRefDataMap;
        }

        public String[] getExceptionClassesAsString()
        {
            return mExceptionClassesAsString;
        }
        
        /**
         * After this, getParameterTypes returns null for any instance.
         */
        public void clearClasses()
        {
            mParameterTypes = null;
        }

        /**
         * Reads the current snapshot, builds a triplet array without the first entry whose class
         * name matches, and swaps it in; if another thread replaced the snapshot meanwhile, the
         * compare-and-set fails and the loop starts over from the new one.
         */
        public void removeClass(String aClassName, IPRClassLoader aLoader)
        {
            FunctionImplementations oldImplementations = null;
            FunctionImplementations newImplementations = null;

            do
            {
                oldImplementations = mImplementations.get();
                newImplementations = oldImplementations;

                TripletMetadata[] oldTriplets = oldImplementations.getTriplets();
                TripletMetadata[] newTriplets = oldTriplets;

                if (aClassName != null && oldTriplets.length > 0)
                {
                    for (int idx = 0; idx < oldTriplets.length; idx++)
                    {
                        if (aClassName.equals(oldTriplets[idx].getClassName()))
                        {
                            // Only the first matching entry is removed; the loop breaks right
                            // after.
                            newTriplets = new TripletMetadata[oldTriplets.length - 1];

                            // For [A, B, C] removing B at index 1: the first copy takes A, the
                            // second copies C into index 1, giving [A, C].
                            System.arraycopy(oldTriplets, 0, newTriplets, 0, idx);
                            System.arraycopy(oldTriplets, idx + 1, newTriplets, idx, oldTriplets.length - idx - 1);

                            aLoader.invalidate(aClassName);
                            break;
                        }
                    }
                }

                // A null name, an empty array or no match leaves the array unchanged, so the loop
                // exits without attempting a compare-and-set.
                if (newTriplets == oldTriplets)
                {
                    break;
                }

                newImplementations = new FunctionImplementations(newTriplets);
            }
            while (!mImplementations.compareAndSet(oldImplementations, newImplementations));

        }

        /**
         * If a triplet with the same class name is already present, only that triplet's
         * implementation is cleared and aTriplet is not added. Otherwise aTriplet is appended, the
         * array re-sorted and the new snapshot swapped in, retrying if another thread changed it
         * first. A null aTriplet does nothing.
         */
        public void updateClass(TripletMetadata aTriplet, IPRClassLoader aLoader)
        {
            if (aTriplet != null)
            {

                String className = aTriplet.getClassName();

                FunctionImplementations oldImplementations = null;
                FunctionImplementations newImplementations = null;

                do
                {

                    oldImplementations = mImplementations.get();
                    newImplementations = oldImplementations;

                    TripletMetadata[] oldTriplets = oldImplementations.getTriplets();
                    TripletMetadata[] newTriplets = oldTriplets;

                    for (int idx = 0; idx < oldTriplets.length; idx++)
                    {
                        TripletMetadata triple = oldTriplets[idx];
                        if (className.equals(triple.getClassName()))
                        {
                            triple.clearImpl(aLoader);
                            //if class already exists, do nothing
                            return;
                        }

                    }

                    //if got to here, class does not exist in triplet
                    newTriplets = new TripletMetadata[oldTriplets.length + 1];

                    System.arraycopy(oldTriplets, 0, newTriplets, 0, oldTriplets.length);
                    // Empties the new triplet's implementation so it enters the snapshot without a
                    // previously stored object.
                    aTriplet.mImplementation.set(null);
                    newTriplets[oldTriplets.length] = aTriplet;

                    // Sorting uses TripletMetadata.compareTo, so rulesets containing '@' end up
                    // after the others.
                    Arrays.sort(newTriplets);

                    newImplementations = new FunctionImplementations(newTriplets);

                }
                while (!mImplementations.compareAndSet(oldImplementations, newImplementations));

            }
        }

        @Override
        public String toString()
        {
            return "FunctionMetadata [mDecoratedName=" + mDecoratedName + ", mUndecoratedName=" + mUndecoratedName + ", mParameterTypes=" + Arrays.toString(mParameterTypes)
                    + ", mParameterTypesAsString=" + Arrays.toString(mParameterTypesAsString) + ", mReturnTypeAsString=" + mReturnTypeAsString +  ", mImplementations=" 
                    + mImplementations +"]";
        }
    }

    /**
     * A library static field: its name and its data type, the latter held both as text and as a
     * Class.
     */
    public static class LibStatics
    {
        private final String mName;
        private final LibStaticDataType mDataType;

        public LibStatics(String aName, LibStaticDataType aDataType)
        {
            mName = aName;
            mDataType = aDataType;
        }
        
        public String getName()
        {
            return mName;
        }
        
        public LibStaticDataType getDataType()
        {
            return mDataType;
        }

        @Override
        public String toString()
        {
            return "LibStatics [Name=" + mName + ", DataType=" + mDataType + "]";
        }

        public static class LibStaticDataType
        {
            private final String mDataTypeAsString;
            private final Class mDataType;

            public LibStaticDataType(String aDataTypeAsString, Class aDataType)
            {
                mDataTypeAsString = aDataTypeAsString;
                mDataType = aDataType;
            }

            public Class getDataType()
            {
                return mDataType;
            }

            public String getDataTypeAsString()
            {
                return mDataTypeAsString;
            }

            @Override
            public String toString()
            {
                return "LibDataType [dataTypeAsString=" + mDataTypeAsString + "]";
            }
        }
    }


    /**
     * aFunctions must not be null. The map capacity is ceil(n × 1.25), so 8 functions give 10.
     * mFunctionNames holds undecorated names, so the same function name from several rulesets is
     * one set entry, while mFunctionMap keeps each decorated name apart.
     */
    public LibraryMetadata(String aRuleSetName, String aLibraryName, String aLibraryClassName, String[] aLibraryImports, String[] aFunctionImports, LibStatics[] aLibStatics,
            FunctionMetadata[] aFunctions)
    {
        mRuleSetName = aRuleSetName;
        mLibraryName = aLibraryName.intern();
        mLibraryClassName = aLibraryClassName;
        mLibraryImports = aLibraryImports;
        mFunctionImports = aFunctionImports;
        mFunctions = aFunctions;
        mLibStatics = aLibStatics;
        
        mFunctionNames = new HashSet<String>();
        mFunctionMap = new ConcurrentHashMap<String, FunctionMetadata>((int) Math.ceil((mFunctions.length) * 1.25));

        for (int idx = 0; idx < aFunctions.length; ++idx)
        {
            FunctionMetadata func = aFunctions[idx];
            // For quick and simple determination of wether this library has a given function.
            mFunctionNames.add(func.getUndecoratedName());

            // For quick and simple determination of wether this library has a given function.
            // And also for quick lookup of the function metadata.
            String name = func.getDecoratedName();
            mFunctionMap.put(name, func);
        }

    }

    /**
     * Same as the seven-argument constructor, and also keeps the list returned by
     * getOldApiTypeFunctionData.
     */
    public LibraryMetadata(String aRuleSetName, String aLibraryName, String aLibraryClassName, String[] aLibraryImports, String[] aFunctionImports, LibStatics[] aLibStatics,
    		FunctionMetadata[] aFunctions, List<FunctionMetadata> oldApiTypeFunctionData)
    {
    	this(aRuleSetName, aLibraryName, aLibraryClassName, aLibraryImports, aFunctionImports, aLibStatics, aFunctions);
    	this.mOldApiTypeFunctionData = oldApiTypeFunctionData;
    }

    public final Set<String> mFunctionNames; // For quick determination of whether this library has a given function.

    public FunctionMetadata[] getFunctions()
    {
        return mFunctions;
    }

    public List<FunctionMetadata> getOldApiTypeFunctionData()
    {
        return mOldApiTypeFunctionData;
    }
    
    public LibStatics[] getStaticDefinitions()
    {
        return mLibStatics;
    }

    /**
     * This getter and the two below resolve the simple name through getTypeFromCache and read one
     * form of the resulting type name.
     */
    public String getBinarySignature(String aSimpleName)
    {
        return getTypeFromCache(aSimpleName).getSignature();
    }

    public String getBinaryDescriptor(String aSimpleName)
    {
        return getTypeFromCache(aSimpleName).getDescriptor();
    }

    public String getQualifiedName(String aSimpleName)
    {
        return getTypeFromCache(aSimpleName).getQualified();
    }

    /**
     * Memoizes one resolved type per simple name, so each name is resolved once per library in the
     * usual case.
     */
    private ConcurrentMap<String, TypeNameExtractor> mTypeDescriptorMap = new ConcurrentHashMap<String, TypeNameExtractor>();

    /**
     * Stays null until the first cache miss in getTypeFromCache builds the lookup.
     */
    private AtomicReference<OnDemandTypeLookup> mTypeLookup;

    private long mRegistrationTime;
    
    public void setRegistrationTime(long mRegistrationTime) 
    {
        this.mRegistrationTime = mRegistrationTime;
    }

    /**
     * The type lookup is built on the first cache miss. Its imports are the standard imports, the
     * library imports and the function imports, with "com.belvarex.generated" as the package.
     * mLibraryImports and mFunctionImports must not be null.
     */
    private TypeNameExtractor getTypeFromCache(String aSimpleName)
    {
        TypeNameExtractor tne = mTypeDescriptorMap.get(aSimpleName);
        if (tne == null)
        {
            if (mTypeLookup == null)
            {
                Set<String> libImports = new HashSet<String>(LibrarySupport.getListOfStandardImport());
                libImports.addAll(Arrays.asList(mLibraryImports));
                libImports.addAll(Arrays.asList(mFunctionImports));
                OnDemandTypeLookup.Builder bldr = new OnDemandTypeLookup.Builder(reflectionResolver).setPackage("com.belvarex.generated").addImport(libImports);
                mTypeLookup = new AtomicReference<OnDemandTypeLookup>(bldr.build());
            }
            // The resolved type is wrapped so the signature, descriptor and qualified-name getters
            // above can read it; the wrapper is cached under the simple name.
            tne = new TypeNameExtractor(mTypeLookup.get().resolve(aSimpleName));
            mTypeDescriptorMap.put(aSimpleName, tne);
        }
        return tne;
    }
    
    @Override
    public String toString()
    {
        return "LibraryMetadata [mRuleSetName=" + mRuleSetName + ", mLibraryName=" + mLibraryName + ", mLibraryClassName=" + mLibraryClassName + ", mLibraryImports=" + Arrays.toString(mLibraryImports)
                + ", mFunctionImports=" + Arrays.toString(mFunctionImports) + ", mFunctions=" + Arrays.toString(mFunctions) + ", mFunctionMap=" + mFunctionMap + "]";
    }

    static final Set<String> javaRootPackages = new HashSet<String>(Arrays.asList("java","javax","com","org","sun"));
    static final Set<String> javaSubPackages  = new HashSet<String>(Arrays.asList("lang","io","net","security","text","util"));
    static final Set<String> pegapubSubPackages = new HashSet<String>(Arrays.asList("clipboard","context","database","dictionary","infengine","pal","runtime","util","generator"));
    /**
     * Shared by every library's lookup. exists joins the first end segments with dots, for example
     * ["java", "util", "List"] with end 3 gives "java.util.List", and reports whether that class
     * can be found.
     */
    private static final TypeEnvironment reflectionResolver = new TypeEnvironment()
    {
        ClassLoader resolver = null;
        @Override
        protected boolean exists(String[] name, int end)
        {
            StringBuilder b = new StringBuilder(name[0]);
            for (int i=1; i<end; i++)
            {
                b.append('.').append(name[i]);
            }
            try
            {
                if (resolver==null)
                {
                    // The filtering resolver is created once, from this environment's own class
                    // loader, under a lock on this environment.
                    synchronized(this)
                    {
                        if (resolver==null)
                        {
                            resolver = LibrarySupport.getFilteringTypeResolver(getClass().getClassLoader());
                        }
                    }
                }
                // Passing false means the class is located without running its static
                // initializers.
                Class.forName(b.toString(),false,resolver);
                return true;
            }
            catch (ClassNotFoundException e)
            {
                // Only a missing class yields false; other loading errors propagate to the caller.
                return false;
            }
        }
    };
}
