package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.ArrayFactoryReport;

/**
 * This wrapper is used to invoke static methods that are operating on char[] objects.
 */
public class CharArrayFactory 
   extends AbstractContainerFactory
{
    /**
     * Registering at class load records this file's version string with ModuleVersion.
     */
    private static final String VERSION = ModuleVersion.register("$Id: CharArrayFactory.java 39186 2012-11-12 22:29:46Z BuildUser $");
    // ---------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------
    private static final String PRODUCT_NAME = "CharArray";

    /**
     * Parallel to the two tables below, entry by entry; all three must keep the same length.
     */
    private static final int[] POOL_CAPACITIES = { 512 , 4096 , 16384 , 65536 , 131072};
    /**
     * Twenty arrays are kept per capacity once pruning runs.
     */
    private static final int[] PER_CAPACITY_POOL_SIZE = {  20 ,  20 ,  20 ,  20 ,   20 };
    /** The number of objects kept in reserve as a possible expansion before trimming occurs. */
    private static final int[] PER_CAPACITY_POOL_LIMIT = { 100 , 100 ,  40 ,  40 ,   40 };
    /** The common character array size */
    private static final int DEFAULT_ACQUIRE_SIZE = 4096;
    /** Wait period for pruning. */
    private static final int PRUNE_WAIT_TIME_MILLIS = 60000; // 1 minute
    /**
     * Declared before oFactoryInstance so it is initialised when the constructor passes it on.
     */
    private static final LogHelper LOGGER = new LogHelper( CharArrayFactory.class );

    // ---------------------------------------------------------------------
    // Construction
    // ---------------------------------------------------------------------

    /**
     * Only provides a private constructor to initialize the object factory.
     */
    private CharArrayFactory()
    {
        // Same parameter order as ByteArrayFactory; a capacity outside these five sizes is handled
        // by the base class.
        super( /*aProductName*/PRODUCT_NAME,
               /*aPoolCapacities*/POOL_CAPACITIES,
               /*aPerCapacityPoolSize*/PER_CAPACITY_POOL_SIZE,
               /*aPerCapacityPoolLimit*/PER_CAPACITY_POOL_LIMIT,
               /*aDefaultAcquireSize*/DEFAULT_ACQUIRE_SIZE,
              	/*aPruneWaitTimeMillis*/PRUNE_WAIT_TIME_MILLIS,
               /*aLog*/LOGGER );
    }

    // ---------------------------------------------------------------------
    // Static Members (the factory is created and invoked statically)
    // ---------------------------------------------------------------------

    /** the single static instance of our thread-local factory. */
    private static CharArrayFactory oFactoryInstance = new CharArrayFactory();

    /**
     * The product must provide a method that will return a new object
     * for the case that no objects are available in our thread-local
     * pool of flyweight objects.
     * @return the newly instantiated object contained in our object 
     *          pool - an internal error will occur if this function
     *          does not return a product.
     */
    protected Object newProduct( int aCapacity )
    {
        return new char[ aCapacity ];
    }

    /**
     * If dealing with a dynamic object, this method will return the capacity
     * of the container so that matching object pools can be searched.
     */
    protected int getCapacityOf( Object aCharArray )
    {
        // A pooled array is matched by its length, which Java fixes when the array is created.
        return ((char[])aCharArray).length;
    }

    /**
     * This method will re-acquire an array off the thread-local re-usable
     * object pool.
     */
    public static char[] acquire()
    {
        // The default size given to the base class is 4096.
        return (char[])oFactoryInstance.acquireObject();
    }
    public static char[] acquire( int aRequestedCapacity )
    {
        // Sizing for the requested capacity is left to the base class.
        return (char[])oFactoryInstance.acquireObject( aRequestedCapacity );
    }


    /** Releases a character array into the thread local object pool. */
    public static boolean release( char[] aCharArray )
    {
        // The return value is passed through from the base class.
        return oFactoryInstance.releaseObject( aCharArray );
    }
    
    /** Releases a character array into the thread local object pool, passing the report flag on to the factory. */
    public static boolean release( char[] aCharArray, boolean aReport )
    {
        return oFactoryInstance.releaseObject( aCharArray, aReport );
    }

    /** This function will acquire a statistics report as a String. */
    public static String getReport()
    {
        // The builder is returned to its factory by exchangeForString.
        StringBuilder sbuilder = StringBuilderFactory.acquire( DEFAULT_ACQUIRE_SIZE );
        oFactoryInstance.report( sbuilder );
        return StringBuilderFactory.exchangeForString( sbuilder );
    }

    /** This function will acquire a statistics report DTO (Transfer object). */
    public static ArrayFactoryReport getReportDTO()
    {
        // The statistics come from the single shared instance.
        return oFactoryInstance.reportDTO();
    }
}
