package com.lanritec.belvarex.priv.runtime.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Maintain the server side expressions applied on various properties of a UI
 */
public interface IExpression
{
    /**
     * Computed once, when the interface is first initialized.
     */
    public static final String  VERSION  = ModuleVersion
            .register("$Id: IExpression.java 0 2019-10-10 14:59:49Z - $");

    
    /**
     * Add the server side expression(s) for a property value
     * @param referencedProperty
     * @param exprJsonString
     */
    public String addExpression(String referencedProperty,String exprJsonString);

    /**
     * Variant taking an already parsed Gson element instead of a JSON string.
     */
    public String addExpression(String referencedProperty, JsonElement jsonExpression);
    
    /**
     * Records a data transform reference by class, with one parameter name and value.
     */
    public void addDataTransform(String className, String paramName, String paramValue);
    
    /**
     * Same as addDataTransform, but also carries the page reference the activity runs against.
     */
    public void addActivity(String className, String paramName, String paramValue, String contextPageRef);
    

    /**
     * To be used to extract the associated json object id
     */
    public String getId();

    /**
     * To be used to fetch the associated json object
     */
    public JsonObject getJsonObject();
}
