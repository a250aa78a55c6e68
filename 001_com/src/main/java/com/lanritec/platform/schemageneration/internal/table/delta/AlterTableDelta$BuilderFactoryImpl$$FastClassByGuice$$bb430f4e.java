/*
 * Gives direct, index-based access to the methods and constructor of
 * AlterTableDelta.BuilderFactoryImpl without going through reflection. A caller first turns a
 * signature, a name with parameter classes, or a constructor's parameter classes into a small
 * integer with one of the getIndex overloads. It then passes that integer to invoke or
 * newInstance. Method index 0 is create(), and 1 to 9 are the methods inherited from Object. The
 * numbering is shared by both method lookups, invoke and getMaxIndex, so all four must stay in
 * step. Constructor index 0 is the four-argument constructor.
 */
package com.lanritec.platform.schemageneration.internal.table.delta;

import com.google.inject.internal.cglib.core.$Signature;
import com.google.inject.internal.cglib.reflect.$FastClass;
import com.lanritec.platform.schemageneration.internal.renderer.ColumnRenderer;
import com.lanritec.platform.schemageneration.internal.renderer.IndexRenderer;
import com.lanritec.platform.schemageneration.internal.renderer.PrimaryKeyRenderer;
import com.lanritec.platform.schemageneration.internal.table.metadata.ZosCatalogUtils;

import java.lang.reflect.InvocationTargetException;

public class AlterTableDelta$BuilderFactoryImpl$$FastClassByGuice$$bb430f4e extends $FastClass
{


    public AlterTableDelta$BuilderFactoryImpl$$FastClassByGuice$$bb430f4e(Class type)
    {
        super(type);
    }


    /**
     * Turns a signature's string form (method name followed by its JVM descriptor) into a method
     * index, or -1 when nothing matches. The switch on the string's hash code narrows the choice
     * to one candidate, and the equals check then rejects a string that only shares that hash.
     * Such a collision therefore falls through to -1 rather than returning a wrong index. Example:
     * "wait(J)V" hashes to the 243996900 case, matches, and yields 2.
     */
    public int getIndex($Signature signature)
    {
        String descriptor = ((Object)signature).toString();
        switch(descriptor.hashCode())
        {
            case -1725733088:
                if(descriptor.equals("getClass()Ljava/lang/Class;"))
                {
                    return 7;
                }
                break;
            case -1026001249:
                if(descriptor.equals("wait(JI)V"))
                {
                    return 1;
                }
                break;
            case 243996900:
                if(descriptor.equals("wait(J)V"))
                {
                    return 2;
                }
                break;
            case 946854621:
                if(descriptor.equals("notifyAll()V"))
                {
                    return 9;
                }
                break;
            case 1116248544:
                if(descriptor.equals("wait()V"))
                {
                    return 3;
                }
                break;
            case 1750487889:
                if(descriptor.equals("create()Lcom/lanritec/platform/schemageneration/internal/table/delta/AlterTableDelta$Builder;"))
                {
                    return 0;
                }
                break;
            case 1826985398:
                if(descriptor.equals("equals(Ljava/lang/Object;)Z"))
                {
                    return 4;
                }
                break;
            case 1902039948:
                if(descriptor.equals("notify()V"))
                {
                    return 8;
                }
                break;
            case 1913648695:
                if(descriptor.equals("toString()Ljava/lang/String;"))
                {
                    return 5;
                }
                break;
            // As the last case, this needs no break; a failed equals simply leaves the switch.
            case 1984935277:
                if(descriptor.equals("hashCode()I"))
                {
                    return 6;
                }
        }

        // Callers must check for -1 before calling invoke, which rejects an unknown index with
        // IllegalArgumentException.
        return -1;
    }


    /**
     * Uses the same numbering, resolved from the method name plus parameter classes. The outer
     * switch matches the name, the inner one the argument count, and parameter types are compared
     * by Class.getName. A primitive parameter must therefore be given as long.class, whose name is
     * "long"; Long.class gives "java.lang.Long" and does not match. Example: "wait" with
     * {long.class, int.class} yields 1, while "toString" with one parameter reaches no case and
     * yields -1.
     */
    public int getIndex(String methodName, Class[] parameterTypes)
    {
        switch(methodName.hashCode())
        {
            case -1776922004:
                if(methodName.equals("toString"))
                {
                    switch(parameterTypes.length)
                    {
                        case 0:
                            return 5;
                    }
                }
                break;
            case -1352294148:
                if(methodName.equals("create"))
                {
                    switch(parameterTypes.length)
                    {
                        case 0:
                            return 0;
                    }
                }
                break;
            case -1295482945:
                if(methodName.equals("equals"))
                {
                    switch(parameterTypes.length)
                    {
                        case 1:
                            if(parameterTypes[0].getName().equals("java.lang.Object"))
                            {
                                return 4;
                            }
                            break;
                    }
                }
                break;
            case -1039689911:
                if(methodName.equals("notify"))
                {
                    switch(parameterTypes.length)
                    {
                        case 0:
                            return 8;
                    }
                }
                break;
            // The three wait overloads share a name, so they are told apart first by count and
            // then by type names.
            case 3641717:
                if(methodName.equals("wait"))
                {
                    switch(parameterTypes.length)
                    {
                        case 0:
                            return 3;
                        case 1:
                            if(parameterTypes[0].getName().equals("long"))
                            {
                                return 2;
                            }
                            break;
                        case 2:
                            if(parameterTypes[0].getName().equals("long")
                               && parameterTypes[1].getName().equals("int"))
                            {
                                return 1;
                            }
                            break;
                    }
                }
                break;
            case 147696667:
                if(methodName.equals("hashCode"))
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
                            return 9;
                    }
                }
                break;
            case 1950568386:
                if(methodName.equals("getClass"))
                {
                    switch(parameterTypes.length)
                    {
                        case 0:
                            return 7;
                    }
                }
        }

        return -1;
    }


    /**
     * Looks up the constructor: only exactly four parameters naming ColumnRenderer, IndexRenderer,
     * PrimaryKeyRenderer and ZosCatalogUtils, in that order, give 0. A different count or order
     * gives -1.
     */
    public int getIndex(Class[] parameterTypes)
    {
        switch(parameterTypes.length)
        {
            case 4:
                if(parameterTypes[0].getName().equals("com.lanritec.platform.schemageneration.internal.renderer.ColumnRenderer")
                   && parameterTypes[1].getName()
                                                                                                   .equals("com.lanritec.platform.schemageneration.internal.renderer.IndexRenderer")
                   && parameterTypes[2].getName()
                                                                                                   .equals("com.lanritec.platform.schemageneration.internal.renderer.PrimaryKeyRenderer")
                   && parameterTypes[3].getName()
                                                                                                   .equals("com.lanritec.platform.schemageneration.internal.table.metadata.ZosCatalogUtils"))
                {
                    return 0;
                }
        }

        return -1;
    }


    /**
     * Calls the method at the given index on the target. The cast to BuilderFactoryImpl sits
     * before the try, so a target of the wrong type throws ClassCastException directly. Anything
     * thrown inside the try is wrapped in InvocationTargetException, including a bad argument cast
     * or an exception from the called method.
     */
    public Object invoke(int index, Object target, Object[] args) throws InvocationTargetException
    {
        AlterTableDelta.BuilderFactoryImpl factory = (AlterTableDelta.BuilderFactoryImpl)target;

        try
        {
            switch(index)
            {
                case 0:
                    return factory.create();
                case 1:
                    // Arguments are unboxed through Number, so any numeric wrapper is accepted for
                    // the timeout (long) and the extra nanoseconds (int).
                    factory.wait(((Number)args[0]).longValue(), ((Number)args[1]).intValue());
                    return null;
                case 2:
                    factory.wait(((Number)args[0]).longValue());
                    return null;
                case 3:
                    factory.wait();
                    return null;
                case 4:
                    // Primitive results are boxed because invoke returns Object.
                    return new Boolean(factory.equals(args[0]));
                case 5:
                    return factory.toString();
                case 6:
                    return new Integer(factory.hashCode());
                case 7:
                    return factory.getClass();
                case 8:
                    factory.notify();
                    return null;
                case 9:
                    factory.notifyAll();
                    return null;
            }
        }
        catch(Throwable t)
        {
            throw new InvocationTargetException(t);
        }

        // Reached only for an index outside 0 to 9. It is thrown outside the try, so it is not
        // wrapped.
        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }


    /**
     * Builds a BuilderFactoryImpl for index 0, taking the four arguments in the order
     * getIndex(Class[]) checks. A wrongly typed argument fails its cast inside the try and so
     * arrives wrapped in InvocationTargetException.
     */
    public Object newInstance(int index, Object[] args) throws InvocationTargetException
    {
        try
        {
            switch(index)
            {
                case 0:
                    return new AlterTableDelta.BuilderFactoryImpl((ColumnRenderer)args[0],
                        (IndexRenderer)args[1],
                        (PrimaryKeyRenderer)args[2],
                        (ZosCatalogUtils)args[3]);
            }
        }
        catch(Throwable t)
        {
            throw new InvocationTargetException(t);
        }

        throw new IllegalArgumentException("Cannot find matching method/constructor");
    }


    /**
     * This is the highest method index, so it must equal the last case handled by invoke.
     */
    public int getMaxIndex()
    {
        return 9;
    }
}
