/*
 * Gives parse-tree contexts a reflective accept. The visit method that matches the context's class
 * is looked up once per pair of visitor class and context class, cached and then invoked. When
 * there is no such method, the visitor's visitChildren runs instead. Exceptions thrown inside the
 * visit method are unwrapped, so callers see them as the visitor threw them.
 */
package com.lanritec.belvarex.generation.internal.assembly.parser.antlr4.generated;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * Base of the rule contexts of the expression parsers (the grammars' contextSuperClass). The
 * build generates the parsers without visitors, while the analyzers visit the trees through the
 * visitor interfaces that stand beside the grammars (Prpc71ExprVisitor, JspWhen71ExprVisitor):
 * this class gives each context the accept that a generated visitor would, calling
 * visit&lt;Rule&gt; of the visitor for a &lt;Rule&gt;Context, or visitChildren when the visitor
 * has no such method.
 */
public class VisitorDispatchContext extends ParserRuleContext
{
    private static final String CONTEXT_SUFFIX = "Context";

    /** The visit method for each pair of visitor class and context class, if the visitor has one. */
    private static final Map<Class<?>, Map<Class<?>, Optional<Method>>> gVisitMethods = new ConcurrentHashMap<Class<?>, Map<Class<?>, Optional<Method>>>();

    /**
     * Mirror the constructors of ParserRuleContext, so generated contexts that extend this class
     * can call either one through super.
     */
    public VisitorDispatchContext()
    {
    }

    public VisitorDispatchContext(ParserRuleContext aParent, int aInvokingStateNumber)
    {
        super(aParent, aInvokingStateNumber);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T accept(ParseTreeVisitor<? extends T> aVisitor)
    {
        Method visit = visitMethod(aVisitor.getClass(), getClass());
        if (visit == null) {
            return aVisitor.visitChildren(this);
        }
        try {
            return (T) visit.invoke(aVisitor, this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // Unchecked causes are rethrown unchanged, so a visitor's own RuntimeException or
            // Error reaches the caller as it was thrown; only checked causes are wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }

    private static Method visitMethod(Class<?> aVisitorClass, Class<?> aContextClass)
    {
        return gVisitMethods.computeIfAbsent(aVisitorClass, k -> new ConcurrentHashMap<Class<?>, Optional<Method>>())
                            .computeIfAbsent(aContextClass, k -> findVisitMethod(aVisitorClass, aContextClass))
                            .orElse(null);
    }

    private static Optional<Method> findVisitMethod(Class<?> aVisitorClass, Class<?> aContextClass)
    {
        String name = aContextClass.getSimpleName();
        // For example ExprContext becomes "visitExpr"; a class name without the suffix is used
        // whole.
        if (name.endsWith(CONTEXT_SUFFIX)) {
            name = name.substring(0, name.length() - CONTEXT_SUFFIX.length());
        }
        try {
            // getMethod finds only public methods, inherited ones included, and matches the
            // parameter type exactly, so a visit method that takes a supertype of the context is
            // not found.
            Method visit = aVisitorClass.getMethod("visit" + name, aContextClass);
            // Lets invoke succeed when the visitor class itself is not public.
            visit.setAccessible(true);
            return Optional.of(visit);
        } catch (NoSuchMethodException e) {
            return Optional.empty();
        }
    }
}
