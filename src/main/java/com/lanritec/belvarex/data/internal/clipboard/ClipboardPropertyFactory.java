/*
 * Creates clipboard properties, choosing among a synchronized property, a minimal string property
 * and the ordinary ClipboardPropertyImpl, and hands them back to one of two pool factories on
 * release. The public entry getMostSuitableClipboardObject consults the parent page's class
 * dictionary for the property's mode and feature combination, then passes both to the acquire
 * chain. Each acquire overload narrows to the private acquire, which applies the parent's
 * synchronized, read-only and special-Java state to the new property. The two factory fields are
 * filled by the singleton built at class initialization, so they must stay without initializers.
 */
package com.lanritec.belvarex.data.internal.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.dictionary.EngineClassInfo;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoBase;
import com.lanritec.belvarex.data.internal.dictionary.PropertyInfoDatumImpl;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.AbstractObjectFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.dictionary.ImmutablePropertyInfo;

public class ClipboardPropertyFactory
{
   private static final String VERSION = ModuleVersion.register("$Id: ClipboardPropertyFactory.java 183782 2016-03-25 16:45:25Z devuser3 $");

   private static final ClipboardPropertyFactory gPropertyFactory = new ClipboardPropertyFactory();

	private static ClipboardPropertyImplFactory gClipboardPropertyImplFactory;
	private static SynchClipboardPropertyImplFactory gSynchClipboardPropertyImplFactory;


   /**
    * Read once at class initialization from the engine settings, with a default of true; later
    * changes to the setting do not affect this static final value.
    */
   protected static final boolean gEnableMinFeatureProperties =
      PREngineProvider.getExec().getSettings().getAsBoolean("clipboard/useMinFeatureClipboard", true);

	ClipboardPropertyFactory()
	{
	   gClipboardPropertyImplFactory = new ClipboardPropertyImplFactory();
	   gSynchClipboardPropertyImplFactory = new SynchClipboardPropertyImplFactory();
	}

	/**
	 * Get the most suitable Clipboard Object based on the given Mode
	 */
   public static ClipboardProperty getMostSuitableClipboardObject(String aReference, char aMode, ClipboardPage aProspectiveParent)
   {
      // The dictionary path runs only when the setting is on, the reference is not pxObjClass and
      // the mode is one of the two handled below. All other cases go straight to acquire with
      // feature ID -1. A null aReference throws NullPointerException here.
      if (gEnableMinFeatureProperties && !aReference.equals("pxObjClass"))
      {
         if ((aMode == 's') || (aMode == '?'))
         {
            boolean setPropertyInfo = true;
            char mode = aMode;
            ClipboardPropertyImpl prop = null;
            int uniqueFeatureId = -1;
            // With no parent, no property is acquired on this path, so the method returns null.
            if (aProspectiveParent != null)
            {
               // The parent must be a ClipboardPageAPI, its class info an EngineClassInfo and the
               // datum a PropertyInfoDatumImpl, or these casts throw.
               EngineClassInfo classInfo = (EngineClassInfo) ((ClipboardPageAPI) aProspectiveParent).getClassInfo();

               if (classInfo!=null)
               {
                  PropertyInfoDatumImpl propInfoDatum = (PropertyInfoDatumImpl) classInfo.getPropertyInfoDatum(aReference, aReference, null);
                  if (propInfoDatum!=null)
                  {
                     // Its return value is unused; the call runs before the features and property
                     // info are read from the datum.
                     classInfo.getPropertyInfoFromDatum(propInfoDatum, aReference, aReference, false, true);
                     uniqueFeatureId = propInfoDatum.getFeaturesApplicable();
                     if (propInfoDatum.getPropertyInfo()!=null)
                     {
                        mode = propInfoDatum.getPropertyInfo().getMode();
                     }
                     // Example: a '?' request whose dictionary mode is not 's' keeps '?' and later
                     // gets its info through setPropertyInfoFromDictionary instead of
                     // lookupDictionaryDefinition. A dictionary mode of 's' switches the request
                     // to 's'.
                     if ((aMode == '?') && (mode!='s'))
                     {
                        mode = aMode;
                        setPropertyInfo = false;
                     }
                  }
                  // Without a datum, uniqueFeatureId stays -1, so the private acquire never picks
                  // the minimal string property and leaves the features unset.
                  prop = (ClipboardPropertyImpl)acquire((ClipboardObject)aProspectiveParent,null, mode, uniqueFeatureId);
                  if (propInfoDatum!=null)
                  {
                    ImmutablePropertyInfo propInfo = classInfo.getPropertyInfoFromDatum(propInfoDatum, aReference, aReference, false, true);
                    if (setPropertyInfo)
                    {
                       prop.lookupDictionaryDefinition(true, propInfo);
                    }
                    else
                    {
                       prop.setPropertyInfoFromDictionary(propInfo);
                    }

                    if (prop!=null)
                    {
                       prop.setIsDefinedAsTransient(((propInfoDatum!=null) && propInfoDatum.isTransientProperty()) ? 'y' : 'n');
                       prop.setIsDefinedAsAssociation(propInfoDatum);
                       prop.setIsDefinedAsReference(propInfoDatum.isReference());
                       prop.setIsDefinedAsLightweightFlag(propInfoDatum.isLightweight());
                    }

                  }

               }
               else
               {
                  // Without class info, the property is acquired with the requested mode and
                  // feature ID -1.
                  prop = (ClipboardPropertyImpl)acquire((ClipboardObject)aProspectiveParent,null, mode, uniqueFeatureId);
               }

            }
            return prop;
         }
         else
         {
            return (ClipboardPropertyImpl) acquire((ClipboardObject)aProspectiveParent,null,aMode);
         }
      }
      else
      {
         return (ClipboardPropertyImpl) acquire((ClipboardObject)aProspectiveParent,null,aMode);
      }
   }


	/**
	 * Unlike the page pools, acquire builds a new ClipboardPropertyImpl through newProduct on
	 * every call instead of using the base factory's acquireObject; release still hands properties
	 * to releaseObject.
	 */
	public class ClipboardPropertyImplFactory extends AbstractObjectFactory
	{
		private static final int MAXSIZE = 20;

		ClipboardPropertyImpl acquire()
		{
		    return ((ClipboardPropertyImpl) newProduct());
		}

      void release(ClipboardPropertyImpl aProp)
      {
         releaseObject(aProp);
      }

		protected void clearObject(Object aProperty)
		{
		}

		ClipboardPropertyImplFactory()
		{
			super("ClipboardPropertyImpl", MAXSIZE, null);
		}

		protected Object newProduct()
		{
			return new ClipboardPropertyImpl();
		}
	}
	
	
	/**
	 * Same structure as above, for synchronized properties.
	 */
	public class SynchClipboardPropertyImplFactory extends AbstractObjectFactory
	{
		private static final int MAXSIZE = 20;

		SynchClipboardPropertyImpl acquire()
		{
		    return ((SynchClipboardPropertyImpl) newProduct());
		}

      void release(SynchClipboardPropertyImpl aProp)
      {
         releaseObject(aProp);
      }

		protected void clearObject(Object aProperty)
		{
		}

		SynchClipboardPropertyImplFactory()
		{
			super("SynchClipboardPropertyImpl", MAXSIZE, null);
		}

		protected Object newProduct()
		{
			return new SynchClipboardPropertyImpl();
		}
	}

	/**
    * Method to acquire a clipboard property for a given clipboard object.
    */
	static ClipboardProperty acquire(ClipboardObject aProspectiveParent)
	{
		// Uses no template and the mode constant that the private acquire treats as needing no
		// entry code.
		return acquire(aProspectiveParent, null, (char)0x003F);
	}

	/**
	 * Method to acquire a property for a given clipboard object based on an optional template property
	 */
	static ClipboardProperty acquire(ClipboardObject aProspectiveParent, ClipboardProperty aTemplateProp)
	{
      return acquire(aProspectiveParent, aTemplateProp, (char)0x003F);
	}
	
    static ClipboardProperty acquire(ClipboardObject aProspectiveParent, char aMode)
    {
      return acquire(aProspectiveParent, null, aMode);
   }

  static ClipboardProperty acquire(ClipboardObject aProspectiveParent, ClipboardProperty aTemplateProp, char aMode)
  {
    return acquire(aProspectiveParent, aTemplateProp, aMode, -1);
  }

  /**
   * Method to acquire a property for a given clipboard object based on the feature combination ID
   */
  static ClipboardProperty acquire(ClipboardObject aProspectiveParent, char aMode, int aUniqueFeatureCombID)
  {
    return acquire(aProspectiveParent, null, aMode, aUniqueFeatureCombID);
  }

   /**
    * Method to acquire a property for a given clipboard object based on the feature combination ID
    * and an optional template property.
    */
   static ClipboardProperty acquire(ClipboardObject aProspectiveParent, ClipboardProperty aTemplateProp, char aMode, int aUniqueFeatureCombID)
   {
      // Folds the parent into three flags: synchronized from the parent itself, read-only from a
      // read-only parent property or page, and special Java from a special parent property or
      // page. A null parent throws NullPointerException.
      return acquire(
                     aProspectiveParent.isSynchronized(),
                     aTemplateProp,
                     (aProspectiveParent instanceof ClipboardProperty) && ((ClipboardProperty)aProspectiveParent).isReadOnly() ||
                     (aProspectiveParent instanceof ClipboardPage) && ((ClipboardPage)aProspectiveParent).isReadOnly(),
                     (aProspectiveParent instanceof ClipboardPropertyAPI) && ((ClipboardPropertyAPI)aProspectiveParent).isSpecialJavaProperty() ||
                     (aProspectiveParent instanceof ClipboardPageAPI) && ((ClipboardPageAPI)aProspectiveParent).isSpecialJavaPage(),
                     aMode,
                     aUniqueFeatureCombID);
   }

   private static ClipboardProperty acquire(boolean aIsSynchronized, ClipboardProperty aTemplateProp, boolean aIsReadOnly, boolean aIsSpecialJavaProperty, char aMode, int aUniqueFeatureID)
   {
      ClipboardPropertyAPI prop=null;
      // A template matters only for unsynchronized parents. Only a
      // ClipboardPropertyStrMinFeatureImpl template yields a property of its own type, with the
      // template's feature set copied; other templates fall through to the checks below.
      if (aTemplateProp!=null &&
            !aIsSynchronized)
      {
         if (aTemplateProp instanceof ClipboardPropertyStrMinFeatureImpl)
         {
            prop = new ClipboardPropertyStrMinFeatureImpl();
         }
         if (prop!=null)
         {
            ((ClipboardPropertyImpl)prop).setFeaturesApplicable(((ClipboardPropertyAPI)aTemplateProp).getFeaturesApplicable());
         }
      }
      if (prop==null)             // prop can be null from investigating the aTemplateProp
      {
   		if (aIsSynchronized)
   		{
   			prop = gSynchClipboardPropertyImplFactory.acquire();
   		}
   		else
         {
            // A minimal string property needs a feature ID of exactly 0 together with the matching
            // mode constant; the default -1 never qualifies.
            if ((aUniqueFeatureID==0) &&
                ((aMode==(char)0x0073)))
            {
               prop = new ClipboardPropertyStrMinFeatureImpl();
            }
         }
      }
      
      if (prop==null)
      {
         prop = gClipboardPropertyImplFactory.acquire();
      }
      if (aIsReadOnly)
      {
         prop.setIsReadOnly(true);
      }
      if (aIsSpecialJavaProperty)
      {
         prop.setAsSpecialJavaProperty(true);
      }
      // Entry codes are set only for modes other than the two constants checked here, using the
      // default code for that mode.
      if ((aMode!=(char)0x003F) && (aMode!=(char)0x0073))
      {
         prop.setEntryCode(PropertyInfoBase.getDefaultEntryCode(aMode));
      }
      // A non-negative ID overwrites any feature set copied from a template. For example, template
      // features 5 with ID 3 end at 3, while ID -1 keeps 5.
      if (aUniqueFeatureID>=0)
      {
        ((ClipboardPropertyImpl)prop).setFeaturesApplicable(aUniqueFeatureID);
      }
      return prop;
   }

	static void release(ClipboardProperty aProp)
	{
      // Any property that is not a SynchClipboardPropertyImpl is cast to ClipboardPropertyImpl, so
      // other types throw ClassCastException.
      if (aProp instanceof SynchClipboardPropertyImpl)
      {
   		gSynchClipboardPropertyImplFactory.release((SynchClipboardPropertyImpl) aProp);
      }
      else
      {
         gClipboardPropertyImplFactory.release((ClipboardPropertyImpl) aProp);
      }
	}
}
