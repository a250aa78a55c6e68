package com.lanritec.belvarex.data.internal.rd.query.resolution.es;

import com.google.common.base.MoreObjects;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;

/**
 * ESField represents sub object of ESSelectionField object.
 * ESField is responsible for keeping PropertyReference and sub object field type(property, constant, subselect).
 *
 */
public class ESField {
   private static final String VERSION = ModuleVersion.register("$Id:$");
   private ESPropertyReference propertyReference;
   private ReferenceType referenceType;
   private String alias;

   /**
    * Get property reference.
    *
    * @return property reference.
    */
   public ESPropertyReference getPropertyReference() {
      return propertyReference;
   }

   /**
    * Get reference type.
    *
    * @return reference type.
    */
   public ReferenceType getReferenceType() {
      return referenceType;
   }

   /**
    * Set property reference.
    *
    * @param propertyReference property reference.
    */
   public void setPropertyReference(ESPropertyReference propertyReference) {
      this.propertyReference = propertyReference;
   }

   /**
    * Set reference type.
    *
    * @param referenceType reference type.
    */
   public void setReferenceType(ReferenceType referenceType) {
      this.referenceType = referenceType;
   }

   /**
    * Set ESField alias.
    *
    * @param alias alias
    */
   public void setAlias(String alias) {
      this.alias = alias;
   }

   /**
    * Get ESField alias.
    *
    * @return ESField alias.
    */
   public String getAlias() {
      return alias;
   }

   @Override
   public String toString() {
      return createStringHelper().toString();
   }

   /**
    * Null fields are left out of the output. This method is protected so subclasses can add their
    * own fields to the same helper.
    */
   protected MoreObjects.ToStringHelper createStringHelper() {
      return MoreObjects.toStringHelper(this).omitNullValues().add("ref", propertyReference).add("type", referenceType).add("alias", alias);
   }
}
