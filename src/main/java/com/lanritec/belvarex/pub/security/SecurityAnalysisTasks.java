/*
 * Lists the security checklist tasks, each paired with the readable label that getLabel returns.
 * The constants are fixed at compile time. The label only supplies display text and does not
 * identify a task, because several constants share the same label. Callers that need to tell tasks
 * apart should use the constant itself or its name.
 */
package com.lanritec.belvarex.pub.security;

/**
 * Lists all tasks in Dev Studio apart from Pega Security Advisor. These tasks are non-configurable, read-only features but help the user in completing a secure application.
 */

public enum SecurityAnalysisTasks {

    /**
     * Declaration order sets ordinal() and the order of values(). Inserting or moving a constant
     * shifts the ordinals of the constants after it.
     */
    SECURITY_ADMINISTRATORS("Determine who is responsible for this checklist"),
    GUARDRAIL_WARNINGS("Keep application rules guardrail-compliant"),
    RULE_SECURITY_ANALYZER("Eliminate vulnerabilities in custom code"),
    SECURITY_ALERTS("Address security alerts promptly"),
    CONFIGURE_RULES("Configure rules appropriately"),
    /**
     * PASSWORD_POLICY, CAPTCHA_POLICY and LOCKOUT_POLICY share one label, so a search by label
     * text cannot tell these three apart.
     */
    PASSWORD_POLICY("Configure authentication security policies"),
    CAPTCHA_POLICY("Configure authentication security policies"),
    LOCKOUT_POLICY("Configure authentication security policies"),
    AG_WITHOUT_AUTH_TIMEOUT("Configure authentication time-outs"),
    UNSECURE_SERVICE_PACKAGES("Securely authenticate attempts to access services"),
    PRODUCTION_LEVEL("Set the system production level to 5"),
    ACCESS_MANAGER("Define appropriate roles and privileges to restrict access"),
    ABAC_POLICIES("Define appropriate access control policies to restrict access"),
    CBAC_POLICIES("Define appropriate access control for client personal info"),
    FIELD_LEVEL_AUDITING("Audit changes to application data"),
    SECURITY_EVENTS("Audit other types of user and developer actions"),
    UNSECURE_DB_CONNECTIONS("Secure database connections"),
    FILE_UPLOADS("Secure file uploads"),
    SECURE_HTML("Secure HTML if it exists in your application"),
    UNLOCKED_RULESETS("Lock application and rulesets"),
    BLOCK_UNNECESSARY_ROLES("Block unnecessary roles and operators from production"),
    SECURE_PASSWORDS("Secure passwords"),
    SECURE_WEB_XML("Secure web.xml file"),
    SECURITY_SETTINGS("Configure prconfig.xml settings for production"),
    CSRF("Define appropriate Cross-Site Request Forgery (CSRF) settings"),
    CHECKEDOUT_RULES("Do not deploy checked out rules"),
    CSP_POLICIES("Define appropriate Content Security Policies (CSPs)"),
    CORS_POLICIES("Define appropriate CORS policies for REST services"),
    ENCRYPTED_PROPERTIES("Appropriately encrypt data"),
    LOGGING_LEVELS("Configure logging levels appropriately"),
    APPLY_PATCHES_UPDATES_HOTFIXES("Apply patches, updates, and hotfixes"),
    DATABASE_AND_COMMUNICATIONS("Configure database and communications to mirror production"),
    CONFIGURE_AUTHENTICATION("Configure authentication to mirror production"),
    CONFIGURE_APPLICATION_SERVER("Configure the application server to mirror production"),
    MONITORING_AND_ANALYZING("Test monitoring and analyzing security events and alerts"),
    CONFIGURE_DSS_FOR_PROD("Configure dynamic system setting for production"),
    PEGA_CLOUD_CONNECTIVITY("Setup connectivity in your Pega Cloud encironments"),
    /**
     * The semicolon ends the constant list. A new task goes before it and must supply a label
     * string for the constructor.
     */
    CUSTOM_DOMAIN("Request a custom domain name");

    /**
     * Only the constructor assigns this field, once for each constant.
     */
    private String label;
    SecurityAnalysisTasks(String label){
        this.label = label;
    }

    /**
     * Returns the label text, not the constant name. To turn a stored name back into a task, use
     * valueOf with the name, which throws IllegalArgumentException for an unknown name.
     */
    public String getLabel(){
        return this.label;
    }

}
