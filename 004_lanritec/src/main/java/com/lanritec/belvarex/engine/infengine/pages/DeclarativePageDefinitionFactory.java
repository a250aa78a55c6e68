/*
 * Pools DeclarativePageDefinition objects through one private factory instance built on
 * AbstractObjectFactory. Objects are obtained with acquire, which initializes each one from a rule
 * instance page and thread, and are handed back with release. The base factory uses newProduct to
 * create objects and clearObject to reset them through cleanForReuse.
 */
package com.lanritec.belvarex.engine.infengine.pages;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;

public 
class DeclarativePageDefinitionFactory
    extends AbstractObjectFactory
{

    public static final String COPYRIGHT = "Copyright (c) 2006 Example Corp.";

    public static final String VERSION =
        ModuleVersion.register
        ("$Id: DeclarativePageDefinitionFactory.java,v 1.3 2007/03/15 17:28:56 rroe Exp $");

    private static final LogHelper oLog = new LogHelper(DeclarativePageDefinitionFactory.class);

    /**
     * Passed to the base factory as its size argument, together with the product name.
     */
    private static final int DEFINITION_MAX = 20;

    /**
     * The constructor is private, so this instance is the only factory, and the static acquire and
     * release methods are the only way in.
     */
    private static final DeclarativePageDefinitionFactory
        gDeclarativePageDefinitionFactory = new DeclarativePageDefinitionFactory();


    private DeclarativePageDefinitionFactory()
    {
        super("DeclarativePageDefinition", DEFINITION_MAX, oLog);
    }

    /** Acquire a single definition for use */
//----------------------------------------------------------------------
    public static DeclarativePageDefinition acquire(String aKey,
                                     ClipboardPage aRuleDeclarePageDefinition,
                                     PRThread aThread)
//----------------------------------------------------------------------
    {
        DeclarativePageDefinition def =
            (DeclarativePageDefinition) gDeclarativePageDefinitionFactory.acquireObject();
        // Runs on every acquired object, whether new or reused, so it takes the key and rule page
        // passed in here rather than keeping state from earlier use.
        def.initialize(aKey, 
                              aRuleDeclarePageDefinition,
                              aThread);
        return def;
    }

    /** Release a single definition */
//----------------------------------------------------------------------
    public static void release(DeclarativePageConstants aRef)
//----------------------------------------------------------------------
    {
        gDeclarativePageDefinitionFactory.releaseObject(aRef);
    }

    protected Object newProduct()
    {
        return new DeclarativePageDefinition();
    }

    protected void clearObject(Object aRef) {
        ((DeclarativePageDefinition)aRef).cleanForReuse();
    }

}
