/*
 * Maps each certificate usage to a lower-case string value and back; parse matches that string
 * case-insensitively and yields null for null or unknown input.
 */
package com.lanritec.belvarex.priv.mobile.certificate;

/**
 * Possible certificate usages
 */
public enum CertificateUsage {

    /**
     * Code signing
     */
    CODE_SIGNING("code_signing"),

    /**
     * Push notification
     */
    PUSH_NOTIFICATION("push_notication");
    
    /**
     * Copyright Info
     */
    public static final String COPYRIGHT = "Copyright (c) 2006 Example Vendor Ltd.";
	
    /**
     * Version Info
     */
	public static final String VERSION   = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: CertificateUsage.java 0 2019-10-10 14:59:47Z - $");

    /**
     * Value compared by parse, which is distinct from the constant name.
     */
    private String usage;
    
    
    private CertificateUsage(String usage){
        this.usage = usage;
    }
    
    /**
     * Get certificate usage string value
     * @return
     */
    public String getUsage(){
        return usage;
    }
    
    /**
     * Scans the constants in declaration order; for example "CODE_SIGNING" returns CODE_SIGNING
     * because equalsIgnoreCase matches it against "code_signing", while "code signing" returns
     * null.
     */
    public static CertificateUsage parse(String usage){
        if (usage!=null){
            for (CertificateUsage cu : CertificateUsage.values()){
                if (usage.equalsIgnoreCase(cu.usage)){
                    return cu;
                }
            }
        }
        return null;
    }

}
