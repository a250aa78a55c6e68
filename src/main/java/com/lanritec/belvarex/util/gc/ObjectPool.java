/*
 * Keeps a reusable stock of instances of one class, each made through its public no-argument
 * constructor. The constructor fills the list with ten objects. getObject hands out a pooled
 * object first and builds a new one when the list is empty. returnObject puts objects back for
 * later calls, and two counters track instantiations and requests for toString.
 */
package com.lanritec.belvarex.util.gc;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * Pools instances of a class that has a public no-argument constructor
 */
public class ObjectPool {
    /** Current CVS revision, automatically updated on checkin */
    static public final String VERSION = ModuleVersion.register("$Id: ObjectPool.java,v 1.1 2007/02/05 16:40:12 jdoe Exp $");
    static public final String COPYRIGHT = "Copyright (c) 2007  Example Corp.";

    private static final int INITIAL_POOL_SIZE=10;
    private ArrayList mObjectList = new ArrayList();
    private Class mClass;
    private int mPooledObjectRequestCount;
    private int mPooledObjectInstantiationCount;

    private ObjectPool(){ }

    public ObjectPool(Class aClass){
        mClass = aClass;
        try {
            // If getConstructor or newInstance throws, the stack trace is printed and the pool
            // keeps only the objects made before the failure, possibly none.
            Constructor constructor = mClass.getConstructor();
            for (int i =0; i< INITIAL_POOL_SIZE; i++){
                mObjectList.add(constructor.newInstance());
                mPooledObjectInstantiationCount++;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public Object getObject()
    {
        if (mObjectList.size() > 0)
        {
            mPooledObjectRequestCount++;
            // Removing index 0 hands objects out in the order they were added or returned.
            return(mObjectList.remove(0));
        }

        try {
            Constructor constructor = mClass.getConstructor();
            mPooledObjectInstantiationCount++;
            mPooledObjectRequestCount++;
            return(constructor.newInstance());
        }catch (Exception e){
            e.printStackTrace();
            // Callers get null when the class cannot be instantiated.
            return null;
        }
    }

    public void returnObject(Object aObject) {
        if(aObject == null){
            return;
        }
        // The exact class comparison drops subclass instances silently, and the list has no upper
        // size limit.
        if(aObject.getClass() == mClass){
            mObjectList.add(aObject);
        }
    }

    public String toString(){
        return new StringBuffer()
                .append("[object pool (")
                .append(mClass.getName())
                .append(") current size: ")
                .append(mObjectList.size())
                .append(" total instantiations/requests: ")
                .append(mPooledObjectInstantiationCount)
                .append("/")
                .append(mPooledObjectRequestCount)
                .append("]")
                .toString();
    }
}
