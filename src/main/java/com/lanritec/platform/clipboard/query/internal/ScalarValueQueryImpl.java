/*
 * Evaluates a precompiled clipboard query against a page and returns the result as an int, double,
 * boolean, BigDecimal, String or Date. Each typed method picks a converter from Processors and
 * funnels into resolve, passing either a given PublicAPI or null. resolve checks the page, hands
 * the call to the single ScalarValueQueryExecutor built at construction, and turns failures into
 * logged or wrapped exceptions. The allowMissingPropertyException flag goes both to the executor
 * and to resolve, where it only lowers the log level of a missing-property failure; that exception
 * is rethrown either way.
 */
package com.lanritec.platform.clipboard.query.internal;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ScalarValueQueryImpl implements ScalarValueQuery {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    public final static LogHelper oLog = new LogHelper(ScalarValueQueryImpl.class);

    /**
     * Built once in the constructor from the operations, parameters, flags and reference pool;
     * every resolve call, isAtomicQuery and the reference and error texts used in messages all
     * come from it.
     */
    private final ScalarValueQueryExecutor executor;

    private final boolean allowMissingPropertyException;
    
    //-------------------------------------------------------------------------------
    /**
     * Factory method
     * 
     * @return Query instance
     */
    public static ScalarValueQuery create(List<Operation> operations, List<Object> parameters, PropertyReferencePool.StaticI referencePool, boolean allowMissingPropertyException, boolean ifPresent) {
        // The constructor is private, so this is the way to build an instance; all arguments go
        // straight through, and ifPresent is used only by the executor.
        return new ScalarValueQueryImpl(operations, parameters, referencePool, allowMissingPropertyException, ifPresent);
    }

    private ScalarValueQueryImpl(List<Operation> operations, List<Object> parameters, PropertyReferencePool.StaticI referencePool, boolean allowMissingPropertyException, boolean ifPresent) {
        super();
        // The executor takes the reference pool as its last argument, unlike this constructor.
        this.executor = new ScalarValueQueryExecutor(operations, parameters, allowMissingPropertyException, ifPresent, referencePool);
        this.allowMissingPropertyException = allowMissingPropertyException;
    }

    //-------------------------------------------------------------------------------
    private <P, R> R resolve(final ClipboardPage page, final char propertyInfo, final ValueProcessor<P, R> converter, final PublicAPI publicAPI, final Object... params) {
        R result = null;

        // Checked before the try block, so this NullPointerException reaches the caller as is
        // instead of being wrapped in a RuntimeException by the Throwable handler below.
        if (page == null) {
            throw new NullPointerException(String.format("NULL ClipboardPage, cannot execute query %s with %d parameters (%s) on null page.",
                    executor.getReference(params), params.length, Arrays.toString(params)));
        }

        try {
            //this is loop or query execution.           
            result = resolveAgainstPage(page, propertyInfo, converter, publicAPI, params);
        } catch (MissingPropertyException ex) {
            // A missing property is expected when the flag is set, so it is logged at debug;
            // otherwise it is logged at error. Either way the exception is rethrown unchanged for
            // the caller to decide.
            if (allowMissingPropertyException) {
                oLog.debug(executor.getErrorMessage(page, params));
            } else {
                oLog.error(executor.getErrorMessage(page, params));
            }
            //this means that the property does not exist. Depending on whether it is a reference query or check, it is or not a problem
            throw ex;
        } catch (IndexOutOfBoundsException ex) {
            // Index errors are logged and rethrown as is, without the wrapping applied to other
            // failures.
            oLog.error(executor.getErrorMessage(page, params));
            throw ex;
        }catch (Throwable e) {
            // Everything else, including checked exceptions declared by the executor and Errors,
            // is wrapped in a RuntimeException whose message describes the failing query and page.
            throw new RuntimeException(executor.getErrorMessage(page, params), e);
        } 
        return result;
    }

    //-------------------------------------------------------------------------------
    private <P, R> R resolveAgainstPage(final ClipboardPage page, final char propertyInfo, final ValueProcessor<P, R> converter, final PublicAPI publicAPI, final Object... params) throws Throwable {
        // The cast to R is unchecked and erased, so a result of the wrong type is not caught here;
        // it fails with ClassCastException in the typed caller, outside resolve's handlers.
        R result = (R) executor.execute(page, propertyInfo, converter, publicAPI, params);
        return result;
    }

    public boolean isAtomicQuery() {
        return executor.isAtomicOperation();
    }

    @Override
    public int resolveToInt(final ClipboardPage page, final char definedType, final Object... params) {
        // The primitive variants unbox the converted result, so a null result ends in a
        // NullPointerException here rather than a default value.
        return resolve(page, definedType, Processors.INTEGER_PROCESSOR, null, params).intValue();
    }

    @Override
    public double resolveToDouble(final ClipboardPage page, final char definedType, final Object... params) {
        return resolve(page, definedType, Processors.DOUBLE_PROCESSOR, null, params).doubleValue();
    }

    @Override
    public boolean resolveToBoolean(final ClipboardPage page, final char definedType, final Object... params) {
        return resolve(page, definedType, Processors.BOOLEAN_PROCESSOR, null, params).booleanValue();
    }

    @Override
    public BigDecimal resolveToBigDecimal(final ClipboardPage page, final char definedType, final Object... params) {
        return resolve(page, definedType, Processors.DECIMAL_PROCESSOR, null, params);
    }

    @Override
    public String resolveToString(final ClipboardPage page, final char definedType, final Object... params) {
        return resolve(page, definedType, Processors.STRING_PROCESSOR, null, params);
    }

    @Override
    public Date resolveToDate(final ClipboardPage page, final char definedType, final Object... params) {
        return resolve(page, definedType, Processors.DATE_PROCESSOR, null, params);
    }


    /**
     * Same as the overloads above, but the given PublicAPI is forwarded to the executor instead of
     * null.
     */
    @Override
    public int resolveToInt(final PublicAPI publicAPI, final ClipboardPage page, final char definedType, final Object... params) {
        return resolve(page, definedType, Processors.INTEGER_PROCESSOR, publicAPI, params).intValue();
    }

    @Override
    public double resolveToDouble(final PublicAPI publicAPI, final ClipboardPage page, final char definedType, final Object... params) {
        return resolve(page, definedType, Processors.DOUBLE_PROCESSOR, publicAPI, params).doubleValue();
    }

    @Override
    public boolean resolveToBoolean(final PublicAPI publicAPI, final ClipboardPage page, final char definedType, final Object... params) {
        return resolve(page, definedType, Processors.BOOLEAN_PROCESSOR, publicAPI, params).booleanValue();
    }

    @Override
    public BigDecimal resolveToBigDecimal(final PublicAPI publicAPI, final ClipboardPage page, final char definedType, final Object... params) {
        return resolve(page, definedType, Processors.DECIMAL_PROCESSOR, publicAPI, params);
    }

    @Override
    public String resolveToString(final PublicAPI publicAPI, final ClipboardPage page, final char definedType, final Object... params) {
        return resolve(page, definedType, Processors.STRING_PROCESSOR, publicAPI, params);
    }

    @Override
    public Date resolveToDate(final PublicAPI publicAPI, final ClipboardPage page, final char definedType, final Object... params) {
        return resolve(page, definedType, Processors.DATE_PROCESSOR, publicAPI, params);
    }


    /**
     * Returns the flag fixed at construction; nothing changes it afterwards.
     */
    protected boolean allowMissingPropertyException() {
        return allowMissingPropertyException;
    }
}
