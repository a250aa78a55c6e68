/*
 * Collects jar names through addJar and serves them back as inventory instances. Each instance is
 * an inner object that reads the code set name and version from its inventory at call time. A
 * setter called after the jars were added therefore changes what every instance reports, because
 * nothing is copied per jar.
 */
package com.lanritec.belvarex.deploy.internal.inventory;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.ImportableInventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Inventory of a code archive: the jars it brings, each a "CodeArchive" instance of the code set
 * and version the import puts them into. Setting the code set name or version (the import may
 * override what the archive says) applies to every jar of the inventory.
 */
public class CarInventory implements ImportableInventory
{
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public static final String INSTANCE_TYPE = "CodeArchive";

    /**
     * Holds the jars in the order addJar received them; adding the same name twice gives two
     * instances.
     */
    private final List<CarInventoryInstance> mInstances = new ArrayList<CarInventoryInstance>();
    private String mCodeSetName;
    private String mCodeSetVersion;

    public CarInventory(String aCodeSetName, String aCodeSetVersion)
    {
        mCodeSetName = aCodeSetName;
        mCodeSetVersion = aCodeSetVersion;
    }

    public void addJar(String aJarName)
    {
        mInstances.add(new CarInventoryInstance(aJarName));
    }

    public void setCodeSetName(String aCodeSetName)
    {
        mCodeSetName = aCodeSetName;
    }

    public void setCodeSetVersion(String aCodeSetVersion)
    {
        mCodeSetVersion = aCodeSetVersion;
    }

    public String getCodeSetName()
    {
        return mCodeSetName;
    }

    public String getCodeSetVersion()
    {
        return mCodeSetVersion;
    }

    @Override
    public Iterator iterator()
    {
        // Wrapped read-only, so remove() through the iterator throws UnsupportedOperationException
        // instead of dropping a jar.
        return Collections.unmodifiableList(mInstances).iterator();
    }

    /**
     * The jars of the inventory as a stream, as the fuller copy of ImportableInventory declares.
     */
    public Stream<CarInventoryInstance> stream()
    {
        // Streams the list itself, without the read-only wrapper that iterator() uses.
        return mInstances.stream();
    }

    @Override
    public int size()
    {
        return mInstances.size();
    }

    @Override
    public boolean isEmpty()
    {
        return mInstances.isEmpty();
    }

    /**
     * The inventory names the jars only, not the classes in them.
     */
    @Override
    public boolean isLightweight()
    {
        return true;
    }

    /** One jar of the inventory; its code set is the inventory's. */
    public class CarInventoryInstance implements ImportableInventory.ImportableInventoryInstance
    {
        private final String mJarName;

        CarInventoryInstance(String aJarName)
        {
            mJarName = aJarName;
        }

        @Override
        public String getInstanceType()
        {
            return INSTANCE_TYPE;
        }

        @Override
        public String getInstanceName()
        {
            return mJarName;
        }

        /**
         * Reads the enclosing inventory's field on each call. For example, an inventory built with
         * version "01-01" and later set to "02-01" makes every jar, old or new, answer "02-01".
         */
        @Override
        public String getSetVersion()
        {
            return mCodeSetVersion;
        }

        @Override
        public String getSetName()
        {
            return mCodeSetName;
        }

        @Override
        public boolean isDBConfigArchive()
        {
            return false;
        }

        @Override
        public String toString()
        {
            // Shows the jar with the inventory's current code set, e.g. "a.jar (Set 1.0)".
            return mJarName + " (" + mCodeSetName + " " + mCodeSetVersion + ")";
        }
    }
}
