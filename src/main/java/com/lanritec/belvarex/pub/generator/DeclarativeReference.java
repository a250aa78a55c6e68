package com.lanritec.belvarex.pub.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * A class to store information about a declarative reference.
 *
 */
public class DeclarativeReference {

	private static final String VERSION = ModuleVersion.register("$Id: DeclarativeReference.java 172964 2016-01-28 09:22:26Z CaseyMorgan $");
	
	// .Field1.Field2.Field3 etc.
	public String mUnmodifiedPath = null;
	
	// .pyPageForm.Employee.FirstName etc.
	public String mFullDesignatedClassPath = null;
	
	//.pyPageForm  NOTE: This is the designated page name!!!!
	public String mDesignatedClassPath = null;
	
	// e.g. FirstName
	public String mDesignatedProperty = null;
	
	//Employee
	public String mDesignatedClass = null;
	
	// true if the reference depends on a context class
	public boolean mUsesContext = true;
	
	/**
	 * Constructor
	 */	
	public DeclarativeReference(String aUnmodifiedPath, String aFullDesignatedClassPath, String aDesignatedClassPath,
								String aDesignatedProperty, String aDesignatedClass, boolean aUsesContext) {
		// Every argument is stored as given. Null paths are accepted here and are handled by
		// isEqual and toString, but designationsMatch and isReferenceWithPageName will fail on
		// them.
		mUnmodifiedPath = aUnmodifiedPath ;
		mFullDesignatedClassPath = aFullDesignatedClassPath;
		mDesignatedClassPath = aDesignatedClassPath;
		mDesignatedProperty = aDesignatedProperty;
		mDesignatedClass = aDesignatedClass;
		mUsesContext = aUsesContext;
	}
	
	/**
	 * Gets the raw unmodified property reference for this object
	 * @return the String with the raw reference
	 */	
	public String getUnmodifiedPath() {
		return mUnmodifiedPath;
	}
	
	/**
	 * Gets the 'class path' to the property
	 * in the case where the property is a property on a page, this may be a 'pages' qualified path to the property,
	 * e.g. pyPageForm(pyFormPage).EmployeeID
	 * If the innermost path component is a property reference, then it is qualified with its class. 
	 * @return the class path
	 */	
	public String getFullDesignatedClassPath() {
		return mFullDesignatedClassPath;
	}
	
	/**
	 * Gets the 'short' class path (leading page name) for this property
	 * in the case where the property is a property on a page, this may be a 'pages' qualified path to the property,
	 * e.g. pyPageForm.EmployeeID
	 * @return the class path
	 */	
	public String getDesignatedClassPath() {
		return mDesignatedClassPath;
	}

	/**
	 * Gets the designated property for this property reference
	 * @return the property
	 */	
	public String getDesignatedProperty() {
		return mDesignatedProperty;
	}

	/**
	 * Gets the class for this property reference
	 * @return the class
	 */	
	public String getDesignatedClass() {
		return mDesignatedClass;
	}
	
	/**
	 * True if this reference has a dependency on a context class
	 * @return true if this reference has a context class dependency
	 */		
	public boolean isUsesContext() {
		return mUsesContext;
	}


	/** Determine if the Clipboard Change page has the same designations (class, property,unmodified path) as the DecRef
	 * @param aChange The change the page describing a property change
	 * @param aDeclRef the declRef to compare it to
	 * @return True if the designations match.
	 */	
	public static boolean designationsMatch(ClipboardPage aChange, DeclarativeReference aDeclRef) {
		// Each of the four strings read from aChange must be non-null, or the equals call below
		// throws NullPointerException. mFullDesignatedClassPath and mUsesContext are not compared,
		// so two references that differ only in those fields match.
		String sDesignatedClassPath = aChange.getString("pyDesignatedClassPath");
		String sDesignatedClass = aChange.getString("pyDesignatedClass");
		String sDesignatedProperty = aChange.getString("pyDesignatedProperty");
		String sUnmodifiedPath = aChange.getString("pyUnmodifiedPath");
		// The && chain stops at the first mismatch, so the remaining getString values are read but
		// never compared.
		boolean result = sDesignatedClassPath.equals(aDeclRef.mDesignatedClassPath) &&
						 sDesignatedClass.equals(aDeclRef.mDesignatedClass) &&
						 sDesignatedProperty.equals(aDeclRef.mDesignatedProperty) &&
						 sUnmodifiedPath.equals(aDeclRef.mUnmodifiedPath);
		return result;
	}
	
	/**
	 * Return true if the reference has a paged name in it.  If it does not, e.g. Field1.Field2.Field3, then
	 * we may want to do something different with it.
	 */
	public boolean isReferenceWithPageName() {
		// The check ignores case. mUnmodifiedPath must not be null. A leading '.', as in
		// ".Field1.Field2", gives indexOf 0, which counts as no page name.
		String unmodifiedPath = mUnmodifiedPath.toLowerCase();
		// For example, "Emp.Name" returns true, while "top.Emp" and "Parent.X" return false. Any
		// path starting with "top" or "parent" is excluded, even "topaz.X", because no dot is
		// required after the prefix.
		if (unmodifiedPath.indexOf('.') > 0) { // anything with a '.' qualifies unless it has a top. or parent.
			// watch out for top. and parent.
			return ! ( unmodifiedPath.startsWith("top") || unmodifiedPath.startsWith("parent"));
		}
		// Also reached for a single name with no dot at all, such as "Name".
		return false;
	}

	/**
	 * Compares this object with another
	 * @param aOther The object to compare to
	 * @return True if equal.
	 */
	public boolean isEqual(DeclarativeReference aOther) {
	     // Field-by-field value comparison. This class does not override equals or hashCode, so
	     // collections still compare references by identity.
	     if (this == aOther) {
	          return(true);
	     }
	     if ((aOther == null)) {
	          return(false);
	     }

	     //mUnmodifiedPath
	     if (mUnmodifiedPath != aOther.mUnmodifiedPath && (mUnmodifiedPath == null || !mUnmodifiedPath.equals(aOther.mUnmodifiedPath))) { 
           // Each string check treats two nulls as equal. A null on only one side is unequal,
           // because either the identity test or the null guard fails.
           return(false); 
	     } 

	     //mFullDesignatedClassPath
	     if (mFullDesignatedClassPath != aOther.mFullDesignatedClassPath && (mFullDesignatedClassPath == null || !mFullDesignatedClassPath.equals(aOther.mFullDesignatedClassPath))) { 
           return(false); 
	     } 
	     
	     //mDesignatedClassPath
	     if (mDesignatedClassPath != aOther.mDesignatedClassPath && (mDesignatedClassPath == null || !mDesignatedClassPath.equals(aOther.mDesignatedClassPath))) { 
           return(false); 
	     } 
	     
	     //mDesignatedProperty
	     if (mDesignatedProperty != aOther.mDesignatedProperty && (mDesignatedProperty == null || !mDesignatedProperty.equals(aOther.mDesignatedProperty))) { 
           return(false); 
	     } 
	     
	     //mDesignatedClass
	     if (mDesignatedClass != aOther.mDesignatedClass && (mDesignatedClass == null || !mDesignatedClass.equals(aOther.mDesignatedClass))) { 
           return(false); 
	     } 
	     
	     //mUsesContext
	     if (!(mUsesContext == aOther.mUsesContext)) {
	          return(false);
	     }
	     
	     return(true);
	}
	
    /**
     * on the fly debug information
     * @return String
     */
	public String toString() {
		// Null fields print as "null" instead of throwing.
		StringBuffer str = new StringBuffer();
		str.append(mDesignatedClass);
		str.append(".");
		str.append(mDesignatedProperty);
		str.append(" (DesignatedClassPath: ");
		str.append(mDesignatedClassPath);
		str.append(" Full: ");
		str.append(mFullDesignatedClassPath);
		str.append(" Unmodified: ");
		str.append(mUnmodifiedPath);
		str.append(" UsesContext: ");
		str.append(mUsesContext);
		str.append(")");
		return str.toString();
	}

	/**
	 * Set the mDesignatedClass attribute 
	 * @param aDesignatedClass
	 */
	public void setDesignatedClass(String aDesignatedClass) {
		// This is the only setter. The other fields are public and non-final and can be reassigned
		// directly.
		mDesignatedClass = aDesignatedClass;	
	}
}
