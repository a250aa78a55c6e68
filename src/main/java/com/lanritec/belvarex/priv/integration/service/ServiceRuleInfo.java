/*
 * Holds the identifying parts of a service rule (tenant, package, class, method, resource path,
 * instance key, version) and converts an instance to and from a JSON string with Jackson's
 * ObjectMapper. The six-argument constructor lowercases every string part except pzInsKey. The
 * seven-argument constructor builds on it and then sets tenant and version itself. A failed
 * conversion in either direction is logged and yields null instead of throwing.
 */
package com.lanritec.belvarex.priv.integration.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanritec.belvarex.priv.LogHelper;

import java.io.IOException;
import java.io.Serializable;

/**
 * This class is used for storing the service rule information
 *
 */
public class ServiceRuleInfo implements Serializable {
    private static final long serialVersionUID = -5224681696730207253L;
    private String tenantID;
    private String servicePackage;
    private String serviceClass;
    private String serviceMethod;
    private String resourcePath;
    private String pzInsKey;
    private String ruleVersion;

    private static final LogHelper logger = new LogHelper(ServiceRuleInfo.class);

    /**
     * Delegates with a null version, then assigns ruleVersion and tenantID directly, so these two
     * keep their case: a version "V2" stays "V2" while a package "Com.X" becomes "com.x".
     */
    public ServiceRuleInfo(String tenantID, String servicePackage,
                           String serviceClass, String serviceMethod,
                           String resourcePath, String pzInsKey,
                           String ruleVersion) {
        this(servicePackage, serviceClass, serviceMethod, resourcePath,
                pzInsKey, null);
        this.ruleVersion = ruleVersion;
        this.tenantID = tenantID;
    }

    public ServiceRuleInfo(String servicePackage, String serviceClass,
                           String serviceMethod, String resourcePath,
                           String pzInsKey, String ruleVersion) {
        // Each string except pzInsKey is lowercased with the default locale; a null argument stays
        // null.
        this.servicePackage = servicePackage != null ? servicePackage.toLowerCase() : servicePackage;
        this.serviceClass = serviceClass != null ? serviceClass.toLowerCase(): serviceClass;
        this.serviceMethod = serviceMethod != null ? serviceMethod.toLowerCase(): serviceMethod;
        this.resourcePath = resourcePath != null ? resourcePath.toLowerCase(): resourcePath;
        this.ruleVersion = ruleVersion != null ? ruleVersion.toLowerCase(): ruleVersion;
        this.pzInsKey = pzInsKey;
    }

    /**
     * Default empty constructor is needed for deserialization
     */
    public ServiceRuleInfo() {}

    public String getServicePackage() {
        return servicePackage;
    }

    public String getServiceClass() {
        return serviceClass;
    }

    public String getTenantID() {
        return tenantID;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getPzInsKey() {
        return pzInsKey;
    }

    public String getServiceMethod() {
        return serviceMethod;
    }

    public String getRuleVersion() {
        return ruleVersion;
    }

    /**
     * Serializes through Jackson from the public getters; an IOException, which covers Jackson's
     * processing exceptions, is logged and null is returned, so callers must handle a null result.
     */
    public static String convertToString(ServiceRuleInfo serviceRuleInfo) {
        String out = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            out = mapper.writeValueAsString(serviceRuleInfo);
        } catch (IOException e) {
            logger.error("Unable to convert given ServiceRuleInfo object to string."
                    + e.getMessage());
        }
        return out;
    }

    /**
     * Jackson builds the object through the no-argument constructor, so values read back are not
     * lowercased again; input that cannot be read is logged and yields null.
     */
    public static ServiceRuleInfo fromString(String serviceRuleInfo) {
        ServiceRuleInfo out = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            out = mapper.readValue(serviceRuleInfo, ServiceRuleInfo.class);
        } catch (IOException e) {
            logger.error("Unable to create ServiceRuleInfo with given input."
                    + e.getMessage());
        }
        return out;
    }
}
