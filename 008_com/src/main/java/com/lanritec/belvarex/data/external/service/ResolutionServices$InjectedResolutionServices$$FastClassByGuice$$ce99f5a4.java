/*
 * Assigns fixed integer indexes to the members of ResolutionServices.InjectedResolutionServices
 * and then calls the member behind an index directly through a switch, in place of
 * java.lang.reflect lookups. The three getIndex overloads and getMaxIndex share one index space.
 * Method indexes 0 to 9 are the ten service getters, 10 to 18 are the methods inherited from
 * Object, and constructor index 0 is the ten-argument constructor. A caller resolves an index with
 * getIndex and then passes it to invoke or newInstance, so every switch here must use the same
 * numbering whenever a member is added or reordered.
 */
package com.lanritec.belvarex.data.external.service;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;

import java.lang.reflect.InvocationTargetException;

/**
 * Extends the cglib $FastClass that Guice repackages; the superclass supplies the common API, and
 * this class supplies the per-index lookups and calls.
 */
public class ResolutionServices$InjectedResolutionServices$$FastClassByGuice$$ce99f5a4 extends $FastClass
{
    /**
     * The type is passed to the superclass unchanged and is not checked here, but invoke casts
     * every target to InjectedResolutionServices regardless.
     */
    public ResolutionServices$InjectedResolutionServices$$FastClassByGuice$$ce99f5a4(Class type)
    {
        super(type);
    }

    /**
     * Resolves a method by its name followed by its JVM descriptor, such as wait(J)V for
     * wait(long). The switch narrows on the String hashCode of that text, and each case then
     * confirms the full text with equals, because different signatures can share a hash. A hash
     * hit with different text breaks out to -1.
     */
    public int getIndex($Signature signature)
    {
        // The descriptor includes the return type, so a getter with a matching name but a
        // different return type does not match.
        switch((signature).toString().hashCode())
        {
            // Each case label is the hash code of the exact string tested inside it. If a
            // signature string is edited without updating its label, that method can no longer be
            // found.
            case 2125994056:
                if((signature).toString().equals("getValidationsService()Lcom/lanritec/belvarex/data/external/service/ValidationsService;"))
                {
                    return 5;
                }
                break;
            case -1849032348:
                if((signature).toString().equals("getCommonsService()Lcom/lanritec/belvarex/data/external/service/CommonsService;"))
                {
                    return 0;
                }
                break;
            case -1725733088:
                if((signature).toString().equals("getClass()Ljava/lang/Class;"))
                {
                    return 16;
                }
                break;
            case -1224771588:
                if((signature).toString().equals("getPreparedValueService()Lcom/lanritec/belvarex/data/external/service/PreparedValueService;"))
                {
                    return 2;
                }
                break;
            case -1026001249:
                if((signature).toString().equals("wait(JI)V"))
                {
                    return 10;
                }
                break;
            case -452824496:
                if((signature).toString().equals("getLogicService()Lcom/lanritec/belvarex/data/external/service/LogicService;"))
                {
                    return 6;
                }
                break;
            case -269162036:
                if((signature).toString().equals("getResolverService()Lcom/lanritec/belvarex/data/external/service/ResolverService;"))
                {
                    return 3;
                }
                break;
            case 167222220:
                if((signature).toString().equals("getSecurityPolicyService()Lcom/lanritec/belvarex/data/external/service/SecurityPolicyService;"))
                {
                    return 4;
                }
                break;
            case 243996900:
                if((signature).toString().equals("wait(J)V"))
                {
                    return 11;
                }
                break;
            case 384110528:
                if((signature).toString().equals("getClipboardService()Lcom/lanritec/belvarex/data/external/service/ClipboardService;"))
                {
                    return 1;
                }
                break;
            case 558898194:
                if((signature).toString().equals("getModelConversionService()Lcom/lanritec/belvarex/data/external/service/ModelConversionService;"))
                {
                    return 8;
                }
                break;
            case 946854621:
                if((signature).toString().equals("notifyAll()V"))
                {
                    return 18;
                }
                break;
            case 973341356:
                if((signature).toString().equals("getHealthCheckService()Lcom/lanritec/belvarex/data/external/service/HealthCheckService;"))
                {
                    return 9;
                }
                break;
            case 1116248544:
                if((signature).toString().equals("wait()V"))
                {
                    return 12;
                }
                break;
            case 1261474988:
                if((signature).toString().equals("getObjClassFilterService()Lcom/lanritec/belvarex/data/external/service/ObjClassFilterService;"))
                {
                    return 7;
                }
                break;
            case 1826985398:
                if((signature).toString().equals("equals(Ljava/lang/Object;)Z"))
                {
                    return 13;
                }
                break;
            case 1902039948:
                if((signature).toString().equals("notify()V"))
                {
                    return 17;
                }
                break;
            case 1913648695:
                if((signature).toString().equals("toString()Ljava/lang/String;"))
                {
                    return 14;
                }
                break;
            // The final case needs no break, because on a mismatch control leaves the switch and
            // reaches the -1 return anyway.
            case 1984935277:
                if((signature).toString().equals("hashCode()I"))
                {
                    return 15;
                }
        }
        // -1 means no match, and it is also what constructor signatures get, because constructors
        // are looked up only through getIndex(Class[]).
        return -1;
    }

    /**
     * Uses the same index space as the signature lookup but keys on the bare method name, then on
     * the parameter count. Where Object has overloads, the parameter class names choose among
     * them. Primitive classes report names such as long and int, which is why those literals are
     * compared.
     */
    public int getIndex(String methodName, Class[] parameterTypes)
    {
        switch(methodName.hashCode())
        {
            case -2095881565:
                if(methodName.equals("getCommonsService"))
                {
                    // The getters take no arguments, so only length 0 matches. Passing any
                    // parameter types with a getter name leaves the inner switch and returns -1.
                    switch(parameterTypes.length)
                    {
                        case 0:
                            return 0;
                    }
                }
                break;
            case -2070806119:
                if(methodName.equals("getResolverService"))
                {
                    switch(parameterTypes.length)
                    {
                        case 0:
                            return 3;
                    }
                }
                break;
            case -1954926579:
                if(methodName.equals("getSecurityPolicyService"))
                {
                    switch(parameterTypes.length)
                    {
                        case 0:
                            return 4;
                    }
                }
                break;
            case -1862817743:
                if(methodName.equals("getValidationsService"))
                {
                    switch(parameterTypes.length)
                    {
                        case 0:
                            return 5;
                    }
                }
                break;
            case -1776922004:
                if(methodName.equals("toString"))
                {
                    switch(parameterTypes.length)
                    {
                        case 0:
                            return 14;
                    }
                }
                break;
            case -1727827674:
                if(methodName.equals("getObjClassFilterService"))
                {
                    switch(parameterTypes.length)
                    {
                        case 0:
                            return 7;
                    }
                }
                break;
            case -1295482945:
                if(methodName.equals("equals"))
                {
                    switch(parameterTypes.length)
                    {
                        case 1:
                            // equals matches only when its single parameter class is exactly
                            // java.lang.Object. A narrower type such as String gives -1 instead of
                            // 13.
                            if(parameterTypes[0].getName().equals("java.lang.Object"))
                            {
                                return 13;
                            }
                    }
                }
                break;
            case -1193891956:
                if(methodName.equals("getModelConversionService"))
                {
                    switch(parameterTypes.length)
                    {
                        case 0:
                            return 8;
                    }
                }
                break;
            case -1039689911:
                if(methodName.equals("notify"))
                {
                    switch(parameterTypes.length)
                    {
                        case 0:
                            return 17;
                    }
                }
                break;
            case -593080577:
                if(methodName.equals("getHealthCheckService"))
                {
                    switch(parameterTypes.length)
                    {
                        case 0:
                            return 9;
                    }
                }
                break;
            case -571691689:
                if(methodName.equals("getPreparedValueService"))
                {
                    switch(parameterTypes.length)
                    {
                        case 0:
                            return 2;
                    }
                }
                break;
            case 3641717:
                if(methodName.equals("wait"))
                {
                    // Example: wait with {} returns 12, with {long.class} returns 11, and with
                    // {long.class, int.class} returns 10. These agree with how invoke unpacks
                    // arguments for those indexes.
                    switch(parameterTypes.length)
                    {
                        case 0:
                            return 12;
                        case 1:
                            if(parameterTypes[0].getName().equals("long"))
                            {
                                return 11;
                            }
                            break;
                        case 2:
                            if(parameterTypes[0].getName().equals("long") && parameterTypes[1].getName().equals("int"))
                            {
                                return 10;
                            }
                    }
                }
                break;
            case 147696667:
                if(methodName.equals("hashCode"))
                {
                    switch(parameterTypes.length)
                    {
                        case 0:
                            return 15;
                    }
                }
                break;
            case 1309053877:
                if(methodName.equals("getClipboardService"))
                {
                    switch(parameterTypes.length)
                    {
                        case 0:
                            return 1;
                    }
                }
                break;
            case 1312594925:
                if(methodName.equals("getLogicService"))
                {
                    switch(parameterTypes.length)
                    {
                        case 0:
                            return 6;
                    }
                }
                break;
            case 1902066072:
                if(methodName.equals("notifyAll"))
                {
                    switch(parameterTypes.length)
                    {
                        case 0:
                            return 18;
                    }
                }
                break;
            case 1950568386:
                if(methodName.equals("getClass"))
                {
                    switch(parameterTypes.length)
                    {
                        case 0:
                            return 16;
                    }
                }
        }
        return -1;
    }

    /**
     * Looks up a constructor by its parameter classes. The one indexed constructor matches only
     * when exactly ten classes appear in the declared order, so any other length, type or order
     * returns -1.
     */
    public int getIndex(Class[] parameterTypes)
    {
switch(parameterTypes.length)
{
    case 10:
        // Classes are compared by getName, so a same-named class loaded by a different class
        // loader also matches.
        if(parameterTypes[0].getName().equals("com.lanritec.belvarex.data.external.service.CommonsService") && parameterTypes[1].getName().equals("com.lanritec.belvarex.data.external.service.ValidationsService") && parameterTypes[2].getName().equals("com.lanritec.belvarex.data.external.service.LogicService") && parameterTypes[3].getName().equals("com.lanritec.belvarex.data.external.service.ClipboardService") && parameterTypes[4].getName().equals("com.lanritec.belvarex.data.external.service.ResolverService") && parameterTypes[5].getName().equals("com.lanritec.belvarex.data.external.service.PreparedValueService") && parameterTypes[6].getName().equals("com.lanritec.belvarex.data.external.service.SecurityPolicyService") && parameterTypes[7].getName().equals("com.lanritec.belvarex.data.external.service.ObjClassFilterService") && parameterTypes[8].getName().equals("com.lanritec.belvarex.data.external.service.ModelConversionService") && parameterTypes[9].getName().equals("com.lanritec.belvarex.data.external.service.HealthCheckService"))
        {
            return 0;
        }
}
        return -1;
    }

    /**
     * Runs the member at index on target with the boxed args. Exceptions thrown inside the try are
     * rethrown as InvocationTargetException, whether the called method throws them, checked or
     * not, or the argument unboxing does. An index outside 0 to 18 matches no case and reaches the
     * IllegalArgumentException below.
     */
    public Object invoke(int index, Object target, Object[] args) throws InvocationTargetException
    {
    	// The cast is outside the try, so a target of another class escapes as a plain
    	// ClassCastException rather than a wrapped one.
    	ResolutionServices.InjectedResolutionServices injectedResolutionServices = (com.lanritec.belvarex.data.external.service.ResolutionServices.InjectedResolutionServices)target;
    	try
        {
switch(index)
{
    case 0:
        return injectedResolutionServices.getCommonsService();
    case 1:
        return injectedResolutionServices.getClipboardService();
    case 2:
        return injectedResolutionServices.getPreparedValueService();
    case 3:
        return injectedResolutionServices.getResolverService();
    case 4:
        return injectedResolutionServices.getSecurityPolicyService();
    case 5:
        return injectedResolutionServices.getValidationsService();
    case 6:
        return injectedResolutionServices.getLogicService();
    case 7:
        return injectedResolutionServices.getObjClassFilterService();
    case 8:
        return injectedResolutionServices.getModelConversionService();
    case 9:
        return injectedResolutionServices.getHealthCheckService();
    case 10:
        // Arguments are read through Number, so any Number subclass is accepted, while a null or
        // non-Number argument fails inside the try and is wrapped. As with notify and notifyAll,
        // the caller must hold the target's monitor, or IllegalMonitorStateException is thrown and
        // wrapped.
        injectedResolutionServices.wait(((Number)args[0]).longValue(), ((Number)args[1]).intValue());
        // void methods return null so that every index yields an Object.
        return null;
    case 11:
        injectedResolutionServices.wait(((Number)args[0]).longValue());
        return null;
    case 12:
        injectedResolutionServices.wait();
        return null;
    case 13:
        boolean theBoolean = injectedResolutionServices.equals(args[0]);
        // Primitive results are boxed because invoke returns Object; index 15 boxes the int hash
        // code the same way.
        return new Boolean(theBoolean);
    case 14:
        return injectedResolutionServices.toString();
    case 15:
        int theInt = injectedResolutionServices.hashCode();
        return new Integer(theInt);
    case 16:
        return injectedResolutionServices.getClass();
    case 17:
        injectedResolutionServices.notify();
        return null;
    case 18:
        injectedResolutionServices.notifyAll();
        return null;
}
        }
        catch(Throwable e)
        {
            throw new InvocationTargetException(e);
        }
        // Reached only when the index matched no case, since every case returns.
        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    /**
     * Builds InjectedResolutionServices from args in the same order that getIndex(Class[]) checks.
     * Each element is cast to its service interface inside the try, so a wrongly typed or
     * too-short args array is rethrown as InvocationTargetException. Any index other than 0 falls
     * through to the IllegalArgumentException.
     */
    public Object newInstance(int index, Object[] args) throws InvocationTargetException
    {
        try
        {
switch(index)
{
    case 0:
        return new ResolutionServices.InjectedResolutionServices((com.lanritec.belvarex.data.external.service.CommonsService)args[0], (com.lanritec.belvarex.data.external.service.ValidationsService)args[1], (com.lanritec.belvarex.data.external.service.LogicService)args[2], (com.lanritec.belvarex.data.external.service.ClipboardService)args[3], (com.lanritec.belvarex.data.external.service.ResolverService)args[4], (com.lanritec.belvarex.data.external.service.PreparedValueService)args[5], (com.lanritec.belvarex.data.external.service.SecurityPolicyService)args[6], (com.lanritec.belvarex.data.external.service.ObjClassFilterService)args[7], (com.lanritec.belvarex.data.external.service.ModelConversionService)args[8], (com.lanritec.belvarex.data.external.service.HealthCheckService)args[9]);
}
        }
        catch(Throwable e)
        {
            throw new InvocationTargetException(e);
        }
        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }

    /**
     * 18 is the notifyAll index; invoke covers every method index from 0 to 18 with no gaps.
     */
    public int getMaxIndex()
    {
        return 18;
    }

}
