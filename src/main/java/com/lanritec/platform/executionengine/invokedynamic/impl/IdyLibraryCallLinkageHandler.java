package com.lanritec.platform.executionengine.invokedynamic.impl;

import org.objectweb.asm.Handle;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import com.lanritec.belvarex.generation.external.library.ILibraryRuntime;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.generator.LibrarySupport;
import com.lanritec.platform.executionengine.invokedynamic.IdyInstrumentationHandler;
import com.lanritec.platform.executionengine.invokedynamic.IdyManager;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;

/**
 * Rewrites calls to library functions and accesses to library static fields of generated library classes
 * into invokedynamic instructions that are linked through {@link LibrarySupport}.
 */
public class IdyLibraryCallLinkageHandler
        implements IdyInstrumentationHandler {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Decides whether an owner, name and descriptor triple should be rewritten; each attempt
     * method passes its own rule as an anonymous implementation.
     */
    interface Filter {

        boolean screen(String inputOwnerClassName, String inputName, String inputDesc);

    }

    static final LogHelper oLog = new LogHelper(IdyLibraryCallLinkageHandler.class);

    /**
     * The descriptor must match the bootstrap signature (Lookup, String, MethodType, Object[])
     * exactly, or the JVM fails to link the invokedynamic instruction the first time it runs.
     */
    private static final Handle LINK_FUNCTION_HANDLE =
            new Handle(Opcodes.H_INVOKESTATIC,
                    Type.getInternalName(IdyLibraryCallLinkageHandler.class),
                    "linkFunction",
                    MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class,
                            Object[].class).toMethodDescriptorString());
    /**
     * The same-package and diff-package handles differ only in the target method name, which picks
     * the LibrarySupport variant for callers inside or outside the library package.
     */
    private static final Handle LINK_PUT_STATIC_FIELD_HANDLE_SAME_PACKAGE =
            new Handle(Opcodes.H_INVOKESTATIC,
                    Type.getInternalName(IdyLibraryCallLinkageHandler.class),
                    "linkPutStaticFieldSamePackage",
                    MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class,
                            Object[].class).toMethodDescriptorString());

    private static final Handle LINK_PUT_STATIC_FIELD_HANDLE_DIFF_PACKAGE =
            new Handle(Opcodes.H_INVOKESTATIC,
                    Type.getInternalName(IdyLibraryCallLinkageHandler.class),
                    "linkPutStaticFieldDiffPackage",
                    MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class,
                            Object[].class).toMethodDescriptorString());

    private static final Handle LINK_GET_STATIC_FIELD_HANDLE_SAME_PACKAGE =
            new Handle(Opcodes.H_INVOKESTATIC,
                    Type.getInternalName(IdyLibraryCallLinkageHandler.class),
                    "linkGetStaticFieldSamePackage",
                    MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class,
                            Object[].class).toMethodDescriptorString());

    private static final Handle LINK_GET_STATIC_FIELD_HANDLE_DIFF_PACKAGE =
            new Handle(Opcodes.H_INVOKESTATIC,
                    Type.getInternalName(IdyLibraryCallLinkageHandler.class),
                    "linkGetStaticFieldDiffPackage",
                    MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class,
                            Object[].class).toMethodDescriptorString());

    private IdyManager mManager;

    /**
     * Bootstrap method that links a library function call to the reflective resolver in {@link LibrarySupport}.
     *
     * @param lookup    - lookup of the calling class
     * @param name      - invokedynamic instruction name (the function invoked)
     * @param type      - the method signature
     * @param arguments - library name and decorated function name
     * @return {@link ConstantCallSite}
     * @throws RuntimeException - when the function could not be linked
     */
    public static CallSite linkFunction(MethodHandles.Lookup lookup, String name, MethodType type, Object... arguments) {
        try {
            // The resolver takes library name, decorated name and an Object[] of call arguments,
            // so resolution happens by reflection on every invocation, not once at link time.
            MethodHandle resolveAndInvoke =
                    lookup.findStatic(LibrarySupport.class,
                            "resolveAndInvokeFunctionViaReflectionWithException",
                            MethodType.methodType(Object.class, String.class, String.class, Object[].class));
            // arguments[0] and arguments[1] are the library name and decorated name passed as
            // bootstrap constants by attemptMethodInstrumentation; fewer than two constants
            // throws, and the throw is wrapped below.
            MethodHandle resolveWithInjectedLibraryInfo =
                    MethodHandles.insertArguments(resolveAndInvoke, 0, arguments[0],
                            arguments[1]);
            // Collecting into Object[] lets one resolver serve any arity, so a call with three
            // arguments reaches the resolver as a three-element array.
            MethodHandle collector = resolveWithInjectedLibraryInfo.asVarargsCollector(Object[].class);
            // asType adapts the Object result and boxed arguments to the call site's exact
            // descriptor, so a primitive return is unboxed and a reference return is cast.
            MethodHandle target = collector.asType(type);
            return new ConstantCallSite(target);
        } catch (Exception e) {
            // Linkage failures surface as a BootstrapMethodError at the call site, with this
            // exception as its cause.
            throw new RuntimeException("problem when linking function", e);
        }
    }

    /**
     * Bootstrap method that links a PUT of a library static field from a class in the library package.
     *
     * @param lookup    - {@link java.lang.invoke.MethodHandles.Lookup}
     * @param name      - invokedynamic instruction name (the field name)
     * @param type      - method signature
     * @param arguments - owner class name and field name
     * @return the {@link CallSite} associated with the invokedynamic instruction
     */
    public static CallSite linkPutStaticFieldSamePackage(MethodHandles.Lookup lookup, String name, MethodType type,
            Object... arguments) {
        try {
            MethodHandle putter =
                    lookup.findStatic(LibrarySupport.class,
                            LibrarySupport.LibraryRuntimeMethod.setLibraryStaticField
                                    .name() + "SamePackage",
                            MethodType.methodType(void.class,
                                    String.class, String.class, Object.class));
            // Binds owner class name and field name in front, leaving only the new value as a
            // call-site argument, which matches the (value)V descriptor emitted for PUTSTATIC.
            MethodHandle putterWithConstants =
                    MethodHandles.insertArguments(putter, 0, arguments[0],
                            arguments[1]);
            MethodHandle target = putterWithConstants.asType(type);
            return new ConstantCallSite(target);
        } catch (Exception e) {
            throw new RuntimeException("problem when linking PUT static field", e);
        }
    }

    /**
     * Bootstrap method that links a PUT of a library static field from a class outside the library package.
     *
     * @param lookup    - {@link java.lang.invoke.MethodHandles.Lookup}
     * @param name      - invokedynamic instruction name (the field name)
     * @param type      - method signature
     * @param arguments - owner class name and field name
     * @return the {@link CallSite} associated with the invokedynamic instruction
     */
    public static CallSite linkPutStaticFieldDiffPackage(MethodHandles.Lookup lookup, String name, MethodType type,
            Object... arguments) {
        try {
            MethodHandle putter =
                    lookup.findStatic(LibrarySupport.class,
                            LibrarySupport.LibraryRuntimeMethod.setLibraryStaticField
                                    .name() + "DiffPackage",
                            MethodType.methodType(void.class,
                                    String.class, String.class, Object.class));
            MethodHandle putterWithConstants =
                    MethodHandles.insertArguments(putter, 0, arguments[0],
                            arguments[1]);
            MethodHandle target = putterWithConstants.asType(type);
            return new ConstantCallSite(target);
        } catch (Exception e) {
            throw new RuntimeException("problem when linking PUT static field", e);
        }
    }

    /**
     * Bootstrap method that links a GET of a library static field from a class in the library package.
     *
     * @param lookup    - {@link java.lang.invoke.MethodHandles.Lookup}
     * @param name      - invokedynamic instruction name (the field name)
     * @param type      - method signature
     * @param arguments - owner class name and
     *                  field name
     * @return the {@link CallSite} associated with the invokedynamic instruction
     */
    public static CallSite linkGetStaticFieldSamePackage(MethodHandles.Lookup lookup, String name, MethodType type,
                                                         Object... arguments) {
        try {
            MethodHandle getter =
                    lookup.findStatic(LibrarySupport.class,
                            LibrarySupport.LibraryRuntimeMethod.getLibraryStaticField
                                    .name() + "SamePackage",
                            MethodType.methodType(Object.class, String.class,
                                    String.class));
            // After binding owner and field name the getter takes no arguments, matching the ()T
            // descriptor emitted for GETSTATIC; asType then casts or unboxes the Object result to
            // T.
            MethodHandle getterWithConstants =
                    MethodHandles.insertArguments(getter, 0, arguments[0],
                            arguments[1]);
            MethodHandle target = getterWithConstants.asType(type);
            return new ConstantCallSite(target);
        } catch (Exception e) {
            throw new RuntimeException("problem when linking GET static field", e);
        }
    }


    /**
     * Bootstrap method that links a GET of a library static field from a class outside the library package.
     *
     * @param lookup    - {@link java.lang.invoke.MethodHandles.Lookup}
     * @param name      - invokedynamic instruction name (the field name)
     * @param type      - method signature
     * @param arguments - owner class name and
     *                  field name
     * @return the {@link CallSite} associated with the invokedynamic instruction
     */
    public static CallSite linkGetStaticFieldDiffPackage(MethodHandles.Lookup lookup, String name, MethodType type,
                                                         Object... arguments) {
        try {
            MethodHandle getter =
                    lookup.findStatic(LibrarySupport.class,
                            LibrarySupport.LibraryRuntimeMethod.getLibraryStaticField
                                    .name() + "DiffPackage",
                            MethodType.methodType(Object.class, String.class, String.class));
            MethodHandle getterWithConstants =
                    MethodHandles.insertArguments(getter, 0, arguments[0],
                            arguments[1]);
            MethodHandle target = getterWithConstants.asType(type);
            return new ConstantCallSite(target);
        } catch (Exception e) {
            throw new RuntimeException("problem when linking GET static field", e);
        }
    }

    private ILibraryRuntime libraryRuntime;

    public IdyLibraryCallLinkageHandler(ILibraryRuntime libraryRuntime) {
        this.libraryRuntime = libraryRuntime;
    }


    /**
     * @param aMv        visitor that receives the rewritten instruction
     * @param aOpcode    opcode of the method instruction
     * @param aOwner     internal name of the owner class
     * @param aName      method name
     * @param aDesc      method descriptor
     * @return true if the method instrumented. Otherwise, false.
     */
    @Override
    public boolean attemptMethodInstrumentation(final MethodVisitor aMv, int aOpcode, final String aOwner,
            final String aName,
            final String aDesc) {

        boolean handled = false;

        try {

            // Rewrites only calls whose owner sits directly in the library package, is a known
            // library and declares the named function; any other call is left to the remaining
            // handlers.
            if (matches(aOwner, aName, aDesc, new Filter() {

                @Override
                public boolean screen(String aInputOwnerClassName, String aInputName, String aInputDesc) {
                    String libPackagePrefix = "com/belvarex/generated";
                    // The substring check rejects subpackages: for "com/belvarex/generated/x/Lib"
                    // the part before the last slash is not the prefix, so the call is not
                    // rewritten.
                    if (aInputOwnerClassName.startsWith(libPackagePrefix)
                            && libPackagePrefix.equals(aInputOwnerClassName.substring(0,
                            aInputOwnerClassName.lastIndexOf("/")))) {
                        // The simple class name after the last slash is taken as the library name.
                        String libraryName = aInputOwnerClassName.substring(aInputOwnerClassName.lastIndexOf("/") + 1);
                        if (libraryName != null && !libraryName.isEmpty() && libraryRuntime
                                .isRuleUtilityLibrary(
                                        libraryName)) {
                            if (!libraryRuntime.isRuleUtilityFunction(libraryName,
                                    aInputName)) {
                                if (oLog.isDebugEnabled()) {
                                    oLog.debug("%1$s is not a function defined in library %2$s",
                                            aInputName, libraryName);
                                }
                                return false;
                            }

                            return true;
                        } else {
                            if (oLog.isDebugEnabled()) {
                                oLog.debug("%1$s is not a library", libraryName);
                            }
                        }
                    } else {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("package name of %1$s is not the expected library package name",
                                    aInputOwnerClassName);
                        }
                    }
                    return false;
                }
            })) {
                // This repeats the library-name extraction done inside the filter, because the
                // filter's local value is not visible here.
                String libraryName = aOwner.substring(aOwner.lastIndexOf("/") + 1);

                // The decorated name depends on the argument and return class names, so overloads
                // of the same function resolve to different decorated names.
                String decoratedName = libraryRuntime.getDecoratedFunctionName(libraryName,
                        aName, convertToTypes(aDesc));
                if (oLog.isDebugEnabled()) {
                    oLog.debug("found decoratedname=%1$s for library=%2$s, function=%3$s, methodtype=%4$s",
                            decoratedName, libraryName, aName, aDesc);
                }

                // With no decorated name the instruction is not emitted and false is returned, so
                // the original call is kept.
                if (decoratedName != null) {

                    aMv.visitInvokeDynamicInsn(aName, aDesc, LINK_FUNCTION_HANDLE, libraryName, decoratedName);
                    // object array results get an explicit checkcast after the invokedynamic call
                    Type returnType = Type.getReturnType(aDesc);
                    // Only arrays of object type get the cast; primitive arrays and non-array
                    // results go straight back from asType.
                    if (returnType.getSort() == Type.ARRAY) {
                        Type elementType = returnType.getElementType();
                        if (elementType.getSort() == Type.OBJECT) {
                            if (oLog.isDebugEnabled()) {
                                oLog.debug(" ***** HACKING AROUND JVM BUG FOR CALL TO %s.%s", libraryName,
                                        decoratedName);
                            }
                            aMv.visitTypeInsn(Opcodes.CHECKCAST, returnType.getDescriptor());
                        }
                    }

                    // Returning true tells the visitor that the original instruction was replaced
                    // and must not also be emitted.
                    handled = true;
                }
            }
        } catch (Exception e) {
            /**
             * exception occurred, let the generation process continue but log the exception
             */
            oLog.error("error occured while attempting instrument RUF calls", e);
        }
        return handled;
    }

    /**
     * @param aMv        visitor that receives the rewritten instruction
     * @param aOpcode    opcode of the field instruction
     * @param aOwner     internal name of the owner class
     * @param aName      field name
     * @param aDesc      field descriptor
     * @return true if the field access instrumented. Otherwise, false.
     */
    @Override
    public boolean attemptFieldInstrumentation(final MethodVisitor aMv, int aOpcode, final String aOwner,
            final String aName,
            final String aDesc) {

        boolean handled = false;

        try {

            // Rewrites only static field accesses on a library class in the library package whose
            // field the runtime reports as a library static field.
            if (matches(aOwner, aName, aDesc, new Filter() {
                @Override
                public boolean screen(String aInputOwnerClassName, String aInputName, String aInputDesc) {
                    String libPackagePrefix = "com/belvarex/generated";
                    if (aInputOwnerClassName.startsWith(libPackagePrefix)
                            && libPackagePrefix.equals(aInputOwnerClassName.substring(0,
                            aInputOwnerClassName.lastIndexOf("/")))) {

                        // Converted to dotted form because the manager holds the current class
                        // name in that form.
                        String ownerClassName = aInputOwnerClassName.replace('/', '.');

                        /**
                         * field accesses inside the owning class itself are left as they are
                         */
                        if (ownerClassName.equals(getManager().getCurrentClassName())) {
                            if (oLog.isDebugEnabled()) {
                                oLog.debug("referencing %1$s.%2$s in owning class %3$s, DO NOT re-write!!!",
                                        aInputOwnerClassName, aInputName, getManager().getCurrentClassName());
                            }
                            return false;
                        }

                        String libraryName = aInputOwnerClassName.substring(aInputOwnerClassName.lastIndexOf("/") + 1);
                        if (libraryName != null && !libraryName.isEmpty() && libraryRuntime
                                .isRuleUtilityLibrary(
                                        libraryName)) {
                            if (!libraryRuntime.isLibraryStaticField(libraryName,
                                    aInputName)) {
                                if (oLog.isDebugEnabled()) {
                                    oLog.debug("%1$s is not a static variable defined in library %2$s",
                                            aInputName, libraryName);
                                }
                                return false;
                            }

                            return true;
                        } else {
                            if (oLog.isDebugEnabled()) {
                                oLog.debug("%1$s is not a library", libraryName);
                            }
                        }
                    } else {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("package name of %1$s is not the expected library package name",
                                    aInputOwnerClassName);
                        }
                    }
                    return false;
                }
            })) {
                /**
                 * determine if we belong to the same package or not
                 */
                boolean samePackage = false;
                // The current class is in the library package only when its last slash comes right
                // after the prefix; "com/belvarex/generated/Lib" passes, a nested package or
                // another root does not.
                String currClassName = getManager().getCurrentClassName().replace('.', '/');
                int last = currClassName.lastIndexOf("/");
                if (currClassName.startsWith("com/belvarex/generated")
                        && last == "com/belvarex/generated".length()) {
                    samePackage = true;
                }

                // Only GETSTATIC and PUTSTATIC are rewritten; other field opcodes return false and
                // the original instruction is kept.
                switch (aOpcode) {

                    case Opcodes.GETSTATIC:
                        // A field read becomes a call with no arguments that returns the field
                        // type, e.g. descriptor "I" becomes "()I".
                        aMv.visitInvokeDynamicInsn(aName, Type.getMethodDescriptor(Type.getType(aDesc)),
                                samePackage ? LINK_GET_STATIC_FIELD_HANDLE_SAME_PACKAGE :
                                        LINK_GET_STATIC_FIELD_HANDLE_DIFF_PACKAGE, aOwner, aName);
                        handled = true;
                        break;

                    case Opcodes.PUTSTATIC:
                        // A field write becomes a call that takes the field type and returns void,
                        // e.g. "I" becomes "(I)V".
                        aMv.visitInvokeDynamicInsn(aName,
                                Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(aDesc)),
                                samePackage ? LINK_PUT_STATIC_FIELD_HANDLE_SAME_PACKAGE :
                                        LINK_PUT_STATIC_FIELD_HANDLE_DIFF_PACKAGE, aOwner, aName);

                        handled = true;
                        break;

                    default:
                        break;
                }

            }

        } catch (Exception e) {
            /**
             * exception occurred, let the generation process continue but log the exception
             */
            oLog.error("error occured while attempting instrument RUL static field", e);
        }
        return handled;
    }

    /**
     * Kept as a single point through which both attempt methods apply their filter.
     */
    private boolean matches(String aInputOwnerClassName, String aInputName, String aInputDesc, Filter aFilter) {
        return aFilter.screen(aInputOwnerClassName, aInputName, aInputDesc);
    }

    /**
     * Converts a method descriptor to the class names of its argument types followed by its return type.
     *
     * @param aDesc   method descriptor
     * @return String[]
     *                Is used by the method attemptMethodInstrumentation.
     */
    private String[] convertToTypes(String aDesc) {
        // Returns argument class names followed by the return class name; "(ILjava/lang/String;)Z"
        // gives [int, java.lang.String, boolean].
        Type tmp = Type.getType(aDesc);
        String[] methodType = new String[tmp.getArgumentTypes().length + 1];
        for (int iii = 0; iii < tmp.getArgumentTypes().length; iii++) {
            methodType[iii] = tmp.getArgumentTypes()[iii].getClassName();
        }
        methodType[methodType.length - 1] = tmp.getReturnType().getClassName();
        if (oLog.isDebugEnabled()) {
            oLog.debug(String.format("converted type descriptor %1$s to %2$s", aDesc, Arrays.toString(methodType)));
        }
        return methodType;

    }

    @Override
    public void setManager(IdyManager aManager) {
        mManager = aManager;
    }

    @Override
    public IdyManager getManager() {
        return mManager;
    }

}
