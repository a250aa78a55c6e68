package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.ArrayFactoryReport;

/**
 * This wrapper is used to invoke static methods that are operating on byte[] objects.
 */
public class ByteArrayFactory 
   extends AbstractContainerFactory
{
    /**
     * Registering at class load records this file's version string with ModuleVersion.
     */
    private static final String VERSION = ModuleVersion.register("$Id: ByteArrayFactory.java 39186 2012-11-12 22:29:46Z BuildUser $");
    // ---------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------
    private static final String PRODUCT_NAME = "ByteArray";
    /** The array capacities for which per-thread object pools are kept. */
    private static final int [] POOL_CAPACITIES =     { 1024 , 2096 , 4096 , 8192 , 16384 , 32768  , 65536 , 131072 , 262144 , 524288  , 1048576 };
    /** The number of objects kept in a per-thread object pool. */
    private static final int [] PER_CAPACITY_POOL_SIZE =  {  20  ,  20  ,  20  ,   20 ,    20 ,    20 ,    20 ,     20 ,     20 ,      3 ,        1 };
    /** The number of objects kept in reserve as a possible expansion before trimming occurs. */
    private static final int [] PER_CAPACITY_POOL_LIMIT = {  40  ,  40  ,  40  ,   40 ,    40 ,    40 ,    40 ,     40 ,     40 ,      5 ,        2 };
    /** The common byte array size */
    private static final int DEFAULT_ACQUIRE_SIZE = 4096;
    /** Wait period for pruning. */
    private static final int PRUNE_WAIT_TIME_MILLIS = 60000; // 1 minute
    /**
     * The logger is created before oFactoryInstance because static fields initialise in textual
     * order and the constructor uses LOGGER.
     */
    private static final LogHelper LOGGER = new LogHelper( ByteArrayFactory.class );

    // ---------------------------------------------------------------------
    // Construction
    // ---------------------------------------------------------------------

    private ByteArrayFactory()
    {
        // The three capacity tables are parallel arrays: index i gives a capacity, its keep size
        // and its limit, so all three must stay the same length.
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
    private static ByteArrayFactory oFactoryInstance = new ByteArrayFactory();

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
        // Capacity comes from the base class; the new array is zero-filled by Java.
        return new byte[ aCapacity ];
    }

    /**
     * If dealing with a dynamic object, this method will return the capacity
     * of the container so that matching object pools can be searched.
     */
    protected int getCapacityOf( Object aByteArray )
    {
        // A pooled array is matched by its length, which Java fixes when the array is created.
        return ((byte[])aByteArray).length;
    }

    /**
     * This method will re-acquire an array off the thread-local re-usable
     * object pool.
     */
    public static byte[] acquire()
    {
        // The no-argument form is handled by the base class; the default size given to it is 4096.
        return (byte[])oFactoryInstance.acquireObject();
    }
    public static byte[] acquire( int aRequestedCapacity )
    {
        // Sizing for the requested capacity is left to the base class.
        return (byte[])oFactoryInstance.acquireObject( aRequestedCapacity );
    }


    /** Releases a byte array into the thread local object pool. */
    public static boolean release( byte[] aByteArray )
    {
        // The return value is passed through from the base class.
        return oFactoryInstance.releaseObject( aByteArray );
    }
    
    /** Releases a byte array into the thread local object pool, passing the report flag on to the factory. */
    public static boolean release( byte[] aByteArray, boolean aReport )
    {
        return oFactoryInstance.releaseObject( aByteArray, aReport );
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
