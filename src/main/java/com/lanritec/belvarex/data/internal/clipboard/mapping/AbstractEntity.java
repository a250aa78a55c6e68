package com.lanritec.belvarex.data.internal.clipboard.mapping;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractEntity {

   protected String name = "";

   // The context from top-most entity label (top entity has no context) like this: '{context[0]}.{context[1]}.{context[2]}...'
   protected String context[] = null;

   // A flag that tells us if this entity should automap or not
   protected boolean autoMap = false;

   // Number of elements in the path
   protected int depth = 0;
   
   /**
    * Sets this entity's context. A single dotted string is split into its path elements; null or empty
    * input clears the context.
    */
   public void setContext(String... aContext) {
      // Null, a single null and a single empty string all give an empty context and depth 0.
      if (aContext == null) {
         context = new String[] {};
         depth = 0;
      }
      else if (aContext.length == 1) {
         if (aContext[0] == null) {
            context = new String[] {};
            depth = 0;
         }
         else if (aContext[0].contains(".")) {
            // The dot is quoted because split takes a regex, e.g. "x.y.p" gives three elements and
            // depth 3.
            context = aContext[0].split(Pattern.quote("."));
            depth = context.length;
         }
         else if (aContext[0].isEmpty()) {
            context = new String[] {};
            depth = 0;
         }
         else {
            context = aContext;
            depth = 1;
         }
      }
      else {
         context = aContext;
         depth = context.length;
      }

   }

   /**
    * Resolves the context from the context of its parent entity and the name of the parent entity. E.g., child entity "c", with parent entity "p"
    * that has context "x.y": This child entity "c" resolves its context to: "x.y.p"
    * 
    * If the parent context is empty, the parent entity is a top-level entity and its name becomes the whole context.
    */
   protected void setContextFromParentEntity(String parentName, String[] parentContext) {
      if (parentContext == null) {
         // Probably this can't happen any longer...
         setContext("");
      }
      else if (parentContext.length == 0 || ((parentContext.length == 1) && (parentContext[0].isEmpty()))) {
         setContext(parentName);
      }
      else {
         // The parent's name is appended to a copy of its context, so the parent array is not
         // shared.
         context = new String[parentContext.length + 1];
         System.arraycopy(parentContext, 0, context, 0, parentContext.length);
         context[context.length - 1] = parentName;
         depth = context.length;
      }
   }

   /**
    * Sets this entity's name; null is stored as an empty string.
    */
   public void setName(String value) {
      name = StringUtils.defaultString(value);
   }

   /**
    * @return the autoMap flag
    */
   public boolean isAutoMap() {
      return autoMap;
   }

   /**
    * @param autoMap the autoMap to set
    */
   public void setAutoMap(boolean autoMap) {
      this.autoMap = autoMap;
   }

   /**
    * @return the name
    */
   public String getName() {
      return name;
   }

   /**
    * @return the context
    */
   public String[] getContext() {
      return context;
   }

   public String getParentName() {
      String ret = "";
      if (context != null && context.length > 0) {
         // Uses depth rather than context.length. This is correct only while depth is kept in sync
         // by setContext and setContextFromParentEntity.
         ret = context[depth - 1];
      }
      return ret;
   }

   /**
    * Returns whether or not the entity is not set at all: both the name and its context are not set.
    */
   public boolean isEmpty() {
      // Throws a NullPointerException if the context was never set, since the field starts as
      // null.
      return (StringUtils.isBlank(name)) && (context.length == 0);
   }
}
