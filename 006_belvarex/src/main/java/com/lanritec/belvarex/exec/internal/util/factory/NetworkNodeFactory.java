/*
 * Hands out pooled NetworkNode objects through one shared factory instance created with the type
 * name and a limit of 100. Callers get a node from acquire, which fills it with their object and
 * type byte, and give it back with release. newProduct builds a fresh NetworkNode and clearObject
 * clears one; both override methods of the abstract base factory.
 */
package com.lanritec.belvarex.exec.internal.util.factory;

import com.lanritec.belvarex.exec.internal.declare.infengine.NetworkNode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;

public class NetworkNodeFactory extends AbstractObjectFactory
{

  /** The Copyright String. */
  public static final String COPYRIGHT = "Copyright (c) 2004  Acme Software";
  public static final String VERSION = ModuleVersion.register("$Id: NetworkNodeFactory.java 0 2019-10-10 14:59:04Z - $");
    
    private static final LogHelper oLog = new LogHelper( NetworkNodeFactory.class );
    
    private static final int NETWORK_NODE_MAX = 100;
    private static final String TYPE = "NetworkNode";    
    
    /**
     * Eager static singleton: the private constructor keeps every acquire and release call on this
     * one pool.
     */
    private static final NetworkNodeFactory gFactory = new NetworkNodeFactory();
    
    private NetworkNodeFactory()
    {
       super( TYPE, NETWORK_NODE_MAX, oLog );
       
    }
    
    public static NetworkNode acquire ( Object aObj, byte aObjType )
    {
        // The cast relies on newProduct only creating NetworkNode instances. initialize runs on
        // every acquire, so any node taken from the pool carries this caller's values.
        NetworkNode nn = (NetworkNode)gFactory.acquireObject();
        nn.initialize(aObj,aObjType);
        return nn;
    }
    
    public static void release ( NetworkNode nn )
    {
        gFactory.releaseObject(nn); 
    }
    
    // Constructs a network node object
    protected Object newProduct()
    {
        return new NetworkNode();
    }

    protected void clearObject(Object nn) 
    {
        ((NetworkNode)nn).clear();
        
    } 
}
