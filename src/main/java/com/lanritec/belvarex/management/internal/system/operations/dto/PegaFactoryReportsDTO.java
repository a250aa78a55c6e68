/*
 * Carries twelve factory, pool, cache and stack-frame reports in one response object. Each report
 * sits in its own field with a plain getter and setter and no checks or defaults, so each stays
 * null until set. Every getter is renamed for JSON with a "pega" prefix, so the payload keys
 * differ from the Java property names. As an AbstractOperationBean it also carries the inherited
 * link map and node ID and can render itself through generateResult.
 */
package com.lanritec.belvarex.management.internal.system.operations.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.AbstractObjectFactoryReport;
import com.lanritec.belvarex.priv.management.ArrayFactoryReport;
import com.lanritec.belvarex.priv.management.BoundedCacheReport;
import com.lanritec.belvarex.priv.management.ExecutionLinkReport;
import com.lanritec.belvarex.priv.management.SimplePoolReport;
import com.lanritec.belvarex.priv.management.StackFrameReport;
import com.lanritec.belvarex.priv.management.StringBuilderFactoryReport;

import java.io.Serializable;

public class PegaFactoryReportsDTO extends AbstractOperationBean implements Serializable
{
   
	private static final long serialVersionUID = 7839946449121414925L;
	private static final String VERSION = ModuleVersion.register("$Id:  $");
    private StackFrameReport stackFrameReport;
    private StackFrameReport stringMapFactoryReport;
    private ExecutionLinkReport executionLinkReport;
    private SimplePoolReport simplePoolReport;
    private BoundedCacheReport simpleBoundedCacheReport;
    private BoundedCacheReport boundedCacheWithTTLExpiryReport;
    private ArrayFactoryReport byteArrayFactoryReport;
    private ArrayFactoryReport intArrayFactoryReport;
    private ArrayFactoryReport charArrayFactoryReport;
    private ArrayFactoryReport stringBufferFactoryReport;
    private AbstractObjectFactoryReport abstractObjectFactoryReport;
    private StringBuilderFactoryReport stringBuilderFactoryReport;
    
    /**
     * Emitted under the JSON key "pegaStackFrameReport"; null until setStackFrameReport is called.
     */
    @JsonProperty("pegaStackFrameReport")
    public StackFrameReport getStackFrameReport() {
        return stackFrameReport;
    }

    public void setStackFrameReport(StackFrameReport aStackFrameReport) {
        this.stackFrameReport = aStackFrameReport;
    } 
    
    /**
     * Typed as StackFrameReport, the same type as the stack-frame field, and emitted as
     * "pegaStringMapFactoryReport".
     */
    @JsonProperty("pegaStringMapFactoryReport")
    public StackFrameReport getStringMapFactoryReport() {
        return stringMapFactoryReport;
    }

    public void setStringMapFactoryReport(StackFrameReport aStringMapFactoryReport) {
        this.stringMapFactoryReport = aStringMapFactoryReport;
    }
    
    /**
     * Emitted as "pegaExecutionLinkReport"; the setter below keeps the passed reference as given.
     */
    @JsonProperty("pegaExecutionLinkReport")
    public ExecutionLinkReport getExecutionLinkReport() {
        return executionLinkReport;
    }

    public void setExecutionLinkReport(ExecutionLinkReport aExecutionLinkReport) {
        this.executionLinkReport = aExecutionLinkReport;
        
    }
    
    /**
     * Emitted as "pegaSimplePoolReport"; this is the only SimplePoolReport in the object.
     */
    @JsonProperty("pegaSimplePoolReport")
    public SimplePoolReport getSimplePoolReport() {
        return simplePoolReport;
    }

    public void setSimplePoolReport(SimplePoolReport aSimplePoolReport) {
        this.simplePoolReport = aSimplePoolReport;
        
    }
    
    /**
     * First of two BoundedCacheReport fields, keyed "pegaSimpleBoundedCacheReport".
     */
    @JsonProperty("pegaSimpleBoundedCacheReport")
    public BoundedCacheReport getSimpleBoundedCacheReport() {
        return simpleBoundedCacheReport;
    }

    public void setSimpleBoundedCacheReport(BoundedCacheReport aSimpleBoundedCacheReport) {
        this.simpleBoundedCacheReport = aSimpleBoundedCacheReport;
        
    }
    
    /**
     * The second BoundedCacheReport, keyed "pegaBoundedCacheWithTTLExpiryReport"; the two cache
     * reports are set independently, so either may be null.
     */
    @JsonProperty("pegaBoundedCacheWithTTLExpiryReport")
    public BoundedCacheReport getBoundedCacheWithTTLExpiryReport() {
        return boundedCacheWithTTLExpiryReport;
    }

    public void setBoundedCacheWithTTLExpiryReport(BoundedCacheReport aBoundedCacheWithTTLExpiryReport) {
        this.boundedCacheWithTTLExpiryReport = aBoundedCacheWithTTLExpiryReport;
        
    }
    
    /**
     * First of four ArrayFactoryReport fields, keyed "pegaByteArrayFactoryReport".
     */
    @JsonProperty("pegaByteArrayFactoryReport")
    public ArrayFactoryReport getByteArrayFactoryReport() {
        return byteArrayFactoryReport;
    }

    public void setByteArrayFactoryReport(ArrayFactoryReport aByteArrayFactoryReport) {
        this.byteArrayFactoryReport = aByteArrayFactoryReport;
    }
    
    /**
     * Keyed "pegaIntArrayFactoryReport"; the four array-report setters are independent, so any
     * subset of them may be left null.
     */
    @JsonProperty("pegaIntArrayFactoryReport")
    public ArrayFactoryReport getIntArrayFactoryReport() {
        return intArrayFactoryReport;
    }

    public void setIntArrayFactoryReport(ArrayFactoryReport aIntArrayFactoryReport) {
        this.intArrayFactoryReport = aIntArrayFactoryReport;
    }
    
    /**
     * Keyed "pegaCharArrayFactoryReport".
     */
    @JsonProperty("pegaCharArrayFactoryReport")
    public ArrayFactoryReport getCharArrayFactoryReport() {
        return charArrayFactoryReport;
    }

    public void setCharArrayFactoryReport(ArrayFactoryReport aCharArrayFactoryReport) {
        this.charArrayFactoryReport = aCharArrayFactoryReport;
    }
    
    /**
     * Also typed as an ArrayFactoryReport, not a StringBuilderFactoryReport, and keyed
     * "pegaStringBufferFactoryReport".
     */
    @JsonProperty("pegaStringBufferFactoryReport")
    public ArrayFactoryReport getStringBufferFactoryReport() {
        return stringBufferFactoryReport;
    }

    public void setStringBufferFactoryReport(ArrayFactoryReport aStringBufferFactoryReport) {
        this.stringBufferFactoryReport = aStringBufferFactoryReport;
    }
    
    /**
     * Keyed "pegaAbstractObjectFactoryReport".
     */
    @JsonProperty("pegaAbstractObjectFactoryReport")
    public AbstractObjectFactoryReport getAbstractObjectFactoryReport() {
        return abstractObjectFactoryReport;
    }

    public void setAbstractObjectFactoryReport( AbstractObjectFactoryReport aAbstractObjectFactoryReport) {
        this.abstractObjectFactoryReport = aAbstractObjectFactoryReport;
        
    }
    
    /**
     * The only field of type StringBuilderFactoryReport, keyed "pegaStringBuilderFactoryReport".
     */
    @JsonProperty("pegaStringBuilderFactoryReport")
    public StringBuilderFactoryReport getStringBuilderFactoryReport() {
        return stringBuilderFactoryReport;
    }

    public void setStringBuilderFactoryReport(StringBuilderFactoryReport aStringBuilderFactoryReport) {
        this.stringBuilderFactoryReport = aStringBuilderFactoryReport;
    }
    
}
