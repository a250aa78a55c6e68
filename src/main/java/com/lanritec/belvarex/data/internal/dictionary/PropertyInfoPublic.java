package com.lanritec.belvarex.data.internal.dictionary;

import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.data.external.dictionary.PropertyInfoPublicAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.PropertyInfo;

import java.util.Iterator;

/**
 * The Public implementation of property information from a class in the PRPC
 * Base Server. This implementation is tuned for speed without the
 * immutability restriction.
 */
public class PropertyInfoPublic extends PropertyInfoImpl implements PropertyInfo, PropertyInfoPublicAPI.I {

	// -- private fields

	private static final long serialVersionUID = 7526472395633976147L;

	private static final String VERSION = ModuleVersion.register("$Id: PropertyInfoPublic.java 44598 2013-01-25 15:19:43Z DevOne $");

	private static final LogHelper oLog = new LogHelper(PropertyInfoPublic.class);


	private EngineClassInfo mOwningClassInfo = null;
	/** Reference to the definition for this property. */
	private ClipboardPage mPropertyDefinition;
	/** Pre-fetched pyQualifier property. */
	private ClipboardProperty /*@lazy@*/ mPropertyQualifiers = null;
	/** Cached values used by getStreamName() and getClassName(). */
	private String /*@lazy@*/ mStreamName = null;
	private String /*@lazy@*/ mClassName = null;
	/** Property name. */
	private String mName = "";

	// -- Constructors

	PropertyInfoPublic(final ClipboardProperty aProperty) {
	  // The property must be a ClipboardPropertyAPI whose getPropertyInfo() returns a
	  // PropertyInfoImpl, or these casts throw ClassCastException before any field is set.
	  super((PropertyInfoImpl)((ClipboardPropertyAPI)aProperty).getPropertyInfo());
		// We need the property name and its definition, neither of
		// which is known to the mutable PropertyInfo object, so
		// this public class is the best place to perform this work.
		mName = aProperty.getName();
		// When the property has no parent page, mOwningClassInfo and mPropertyDefinition stay null.
		final ClipboardPage parentPage = aProperty.getParentPage();
		if ( parentPage != null ) {
			// We know exactly which class the property was part of, so
			// we can use the ClassInfo object in the parent page.
		    mOwningClassInfo = (EngineClassInfo)((ClipboardPageAPI)parentPage).getClassInfo();
			// Now we can resolve the property name to it's definition
			// without needing to know the owning class.
			mPropertyDefinition = mOwningClassInfo.getPropertyDefinition( mName );
		}
	}


	/**
	 * Unlike the other constructor, the owning class is supplied by the caller rather than taken
	 * from a parent page, so aClassInfo must not be null.
	 */
	PropertyInfoPublic(final EngineClassInfo aClassInfo, final String aPropName, final PropertyInfoImpl aImmPropInfo) {
		// super class does the hard work
		super(aImmPropInfo);
		mName = aPropName;
		mPropertyDefinition = aClassInfo.getPropertyDefinition( aPropName );
		mOwningClassInfo = aClassInfo;
	}


	/**
	 * Get the name of this property.
	 */
	@Override
	public final String getName() {
		return mName;
	}


	/**
	 * Get the stream name of this property.
	 * @return The pyStreamName value from the property definition.
	 */
	public final String getStreamName() {
		// A null pyStreamName is not cached, so a missing value is fetched again on every call;
		// the same holds for mClassName below.
		if ( mStreamName == null ) {
			mStreamName = mPropertyDefinition.getString( "pyStreamName" );
		}
		return mStreamName;
	}


	/**
	 * Ascertain whether access to this property is reserved to Pega software.
	 * @return True iff the caller should not have access to this property.
	 */
	@Override
	public final boolean hasAccessReserved() {
		// Access is judged from the property name alone, not from the definition page.
		return PropertyInfoBase.hasAccessReserved( getName() );
	}


	/**
	 * Get the name of the class in which this property underlying the
	 * PropertyInfo object is defined.  This is not necessarily the "Owning
	 * class", for which the name must be specified when the PropertyInfo
	 * object is first constructed.
	 */
	@Override
	public final String getClassName() {
		// This reads pyClassName from the definition, which can differ from the owner's class when
		// the property is inherited.
		if ( mClassName == null ) {
			mClassName = mPropertyDefinition.getString( "pyClassName" );
		}
		return mClassName;
	}


	/**
	 * Get the ClassInfo object corresponding to the owning class name
	 * specified when this PropertyInfo object was first constructed.
	 */
	@Override
	public final ClassInfo getOwner() {
		return mOwningClassInfo;
	}


	/**
	 * Get the property definition for this property.
	 * @return Reference to the definition page.
	 */
	@Override
	public final ClipboardPage getDefinition() {
		return mPropertyDefinition;
	}


	/**
	 * Get the content of the specified property from the definition page.
	 * @param aReference Reference to property in the form "pxX.pyY".
	 * @return A string describing the content of the property.	 
	 */
	@Override
	public final String fromDefinition( final String aReference ) {
		// A definition that could not be resolved yields an empty string rather than an exception.
		if ( mPropertyDefinition == null ) {
			return "";
		} else {
			return mPropertyDefinition.getString( aReference );
		}
	}


	/**
	 * Obtain the value of the specified qualifier.
	 * @param aQualifierName	Name of qualifier.
	 * @return The value of the qualifier, which will be a zero-length string
	 *	if the qualifier is not defined.
	 */
	@Override
	public final String getQualifier( final String aQualifierName ) {
		if ( mPropertyDefinition == null ) {
			return "";
		}
		// Pre-fetch the pyQualifier property.
		if ( mPropertyQualifiers == null ) {
			// A missing pyQualifier is not remembered, so each call on such a property repeats
			// this lookup.
			mPropertyQualifiers = mPropertyDefinition.getProperty( "pyQualifier" );
			if ( mPropertyQualifiers == null ) {
				return "";
			}
		}
		// Resolve the qualifier.
		final String value = mPropertyQualifiers.getPageValue().getStringIfPresent( aQualifierName );
		// An absent qualifier and a defined one are told apart here: null means absent and maps to
		// "", while "" means run-time only and leads to the exception below.
		if ( value == null ) {
			return "";
		}
		if ( value.length() > 0 ) {
			return value;
		}
		// A zero-length value indicates that the qualifier is defined as
		// run-time only, so its value must be retrieved at the
		// ClipboardProperty level.
		throw new PRRuntimeException( "Could not get qualifier " + aQualifierName + ": property "
				+ getName() + " in class " + getClassName()
				+ " has this Qualifier defined as run-time only.  Use ClipboardProperty.getQualifier() instead." );
	}


	/**
	 * Ascertain if a qualifier is defined on this property.
	 * @param aQualifierName	Name of the qualifier.
	 * @return True if the qualifier is present and its value is not zero-length.
	 */
	@Override
	public final boolean hasQualifier( final String aQualifierName ) {
		if ( mPropertyDefinition == null ) {
			return false;
		}
		// Pre-fetch the pyQualifier property.
		if ( mPropertyQualifiers == null ) {
			mPropertyQualifiers = mPropertyDefinition.getProperty( "pyQualifier" );
			if ( mPropertyQualifiers == null ) {
				return false;
			}
		}
		// Ascertain whether the qualifier is defined.
		for (final Iterator it = mPropertyQualifiers.iterator(); it.hasNext();) {
			final ClipboardProperty qual = (ClipboardProperty) it.next();
			// A qualifier with a zero-length value counts as not defined, matching the
			// run-time-only rule in getQualifier().
			if ( qual.getName().equals( aQualifierName ) && qual.getStringValue().length() > 0 ) {
				return true;
			}
		}
		return false;
	}

}
