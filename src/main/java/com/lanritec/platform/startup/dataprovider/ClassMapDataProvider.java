package com.lanritec.platform.startup.dataprovider;

import com.lanritec.belvarex.data.internal.dictionary.ClassMapPageReader;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.database.DatabaseException;

import javax.inject.Inject;

/**
 * Loads the class map data which can be loaded during startup and reused later in the execution
 */
public class ClassMapDataProvider implements CacheDataProvider
{

    private static final String VERSION = ModuleVersion.register("$Id:$");
    /**
     * class map pagereader
     */
    private final ClassMapPageReader classMapPageReader;

    /**
     * The Log helper.
     */
    private static final LogHelper oLog = new LogHelper(ClassMapDataProvider.class);

    /**
     * Constructor which depends on {@link ClassMapPageReader}s
     * @param classMapPageReader the reader used to load the class map data
     */
    @Inject
    public ClassMapDataProvider(ClassMapPageReader classMapPageReader)
    {
        this.classMapPageReader = classMapPageReader;
    }

    @Override
    public Object loadData()
    {

        try
        {
           // A null argument is passed to the reader here; its meaning is defined by
           // ClassMapPageReader.
           return classMapPageReader.loadClassMapData(null);
        }
        catch (DatabaseException e)
        {
            // Startup continues on a database failure; the caller sees null and loads the class
            // map itself.
            oLog.warn("Could not preload class map data in parallel thread. It will retry in main thread", e);
            // Null here means "not preloaded", so consumers must treat null as a signal to load
            // synchronously.
            return null;
        }
    }
}
