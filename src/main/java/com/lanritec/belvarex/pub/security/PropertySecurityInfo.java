package com.lanritec.belvarex.pub.security;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * This is the place holder for any information that is related to PRPC manage Indirectors and this information
 *  is transmitted in Requestors.
 */
public class PropertySecurityInfo 
{
    public static final String COPYRIGHT = "Copyright (c) 2017  Pegasystems Inc.";
    public static final String VERSION   = com.lanritec.belvarex.priv.ModuleVersion.register("$Id: PropertySecurityInfo.java 0 2019-10-10 14:59:56Z - $");


    /**
     * Enum with all possible types of properties.
     */
    public static enum PropertyType {
    	ENCRYPTED,  //purely for EncryptedText property mode.
    	OBFUSCATED, //purely for ObfuscatedText property model.
    	UNSECURED,  //For neither property modes.
    	ENCRYPTEDANDOBFUSCATED}; //For property fonction that can be used as both obfuscate and encrypt mode 
    
    /**
     * For PRPC the manage Indirectors types are encrypted and obfuscated.All other properties are unsecured. 
     */
    private PropertyType propType = PropertyType.UNSECURED;
 // This is the string representation of property value. This contains/tracks obfuscated and encrypted property values. 
    private String PropValue;    
   /*
    * This is the parent clipboard page of the obfuscated property.
    */
	private ClipboardPage primaryPage;
	/*
	 * This holds parent class information. Note that this will be set for only top level clipboard page.
	 */
	private String className;
	/*
	 * This holds name of the property. This property has potential to hold function name if the property get's the value
	 * from an function during Encyrpt and Decrypt operation, 
	 */
	private String propertyName;
	/*
	 * This means the property value is obfuscated.
	 */
	private boolean obfuscated;
	
	/*
	 *  This flag indicates property security info instance is received from RequestorDump packet.
	 */
	private boolean isFromRD;

    /**
     * Constructor, initializes members with the given value (empty when null).
     * 
     */
    public PropertySecurityInfo(String value)
    {
    	// A null value is stored as "", so getPropValue never returns null.
    	PropValue = (null == value) ? "" : value;
    	this.className  = "";
    }
    
    /**
     * Default constructor, initializes members.
     */
    public PropertySecurityInfo()
    {
    	PropValue = "";
    	this.className  = "";
    }
   
    /**
     * Getter for Prop type.
     */
    public PropertyType getPropType()
    {
        return propType;
    }

    /**
     * Setter for Prop type.
     */
    public void setPropType(final PropertyType propType)
    {
    	if(this.propType.equals(PropertyType.ENCRYPTED) && propType.equals(PropertyType.OBFUSCATED))
    		this.propType = PropertyType.ENCRYPTEDANDOBFUSCATED;
    	else if(this.propType.equals(PropertyType.OBFUSCATED) && propType.equals(PropertyType.ENCRYPTED))
    		this.propType = PropertyType.ENCRYPTEDANDOBFUSCATED;
    	else
    		this.propType = propType;
    }

    /**
     * @return the propValue
     */
    public String getPropValue()
    {
        return PropValue;
    }

    /**
     * @param propValue the propValue to set
     */
    public void setPropValue(final String propValue)
    {
        // As in the constructor, null becomes "", keeping the value non-null.
        PropValue = (null == propValue) ? "" : propValue;
    }

	/**
	 * @return the primaryPage.
	 */
	public ClipboardPage getPrimaryPage() {
		return primaryPage;
	}

	/**
	 * @param primaryPage the primaryPage to set.
	 */
	public void setPrimaryPage(final ClipboardPage primaryPage) {
		this.primaryPage = primaryPage;
	}

	/**
	 * Getter for ClassName.
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * Setter for className.
	 */
	public void setClassName(String className) {
		// Unlike the value setters, null is stored as is.
		this.className = className;
	}

	/**
	 * Getter for propertyName
	 */
	public String getPropertyName() {
		return propertyName;
	}

	/**
	 * Setter for propertyName.
	 */
	public void setPropertyName(String propertyName) {
		// Empties every parenthesised argument list so function calls compare by name, e.g.
		// "Encrypt(.a, .b)" becomes "Encrypt()". A null name throws NullPointerException.
		if(propertyName.indexOf("(")!= -1)
			this.propertyName =  propertyName.replaceAll("\\(.*?\\)", "\\(\\)");
		else
			this.propertyName = propertyName;
	}

	/**
	 * Is this property type is obfuscated or not.
	 */
	public boolean isObfuscated() {
		return obfuscated;
	}

	/**
	 * Setter for this property type is obfustated or not.
	 */
	public void setObfuscated(boolean obfuscated) {
		this.obfuscated = obfuscated;
		if(!obfuscated && this.propType.equals(PropertyType.ENCRYPTEDANDOBFUSCATED))
		   this.propType = PropertyType.ENCRYPTED;
		else if(!obfuscated && this.propType.equals(PropertyType.OBFUSCATED))
		   this.propType = PropertyType.UNSECURED;
	}

	/**
	 * Setter for All information for the obfuscated property. generally known at the time point of time.
	 */
	public void setInfo(final boolean obfuscated,final String className, final String propertyName,final ClipboardPage primaryPage)
	{
		this.setObfuscated(obfuscated);
		this.setClassName(className);
		this.setPropertyName(propertyName);
		this.setPrimaryPage(primaryPage);
	}

	/**
	 * Is this property type is encrypted or not..
	 */
	public boolean isEncrypted() {
		return (this.propType.equals(PropertyType.ENCRYPTED) ||this.propType.equals(PropertyType.ENCRYPTEDANDOBFUSCATED))? true:false;
	}

	/**
	 * @return the isFromRD
	 */
	public boolean isFromRD() {
		return isFromRD;
	}

	/**
	 * @param isFromRD the isFromRD to set
	 */
	public void setFromRD(boolean isFromRD) {
		this.isFromRD = isFromRD;
	}
}
