/*
 * IHCache holds one fixed description of interaction-history data: a fact class, a decisioning
 * class, dimension classes, fact and dimension properties with filtered variants, measurements,
 * four key properties and a dimension mapping. Callers fill an IHCacheBuilder through chained
 * setters, and build() passes the builder to the private constructor only once all thirteen values
 * are non-null. IHPropInfo is the value type used as set element and map key throughout, so its
 * equals and hashCode decide lookups in those collections. Container lets threads share one built
 * cache, keeping whichever was stored first. Both IHCache and IHPropInfo compute their hash codes
 * lazily and keep them.
 */
package com.lanritec.decision.dsm.ih.cache;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.PRRuntimeException;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Immutable snapshot of interaction-history metadata, built only through IHCacheBuilder; every
 * field is non-null once built. Collections are unmodifiable views, so the builder's source
 * collections must not be changed afterwards.
 */
public class IHCache implements Serializable {

    public static final String COPYRIGHT = "Copyright (c) 2013  Example Software Ltd.";

    /** The Constant VERSION. */
    public static final String VERSION = ModuleVersion.register("$Id: IHCache.java 0 2019-10-10 14:59:39Z - $");

    /**
     * A fixed serialVersionUID keeps serialized instances readable after recompiling, as long as
     * the field layout stays compatible.
     */
    private static final long serialVersionUID = 2641835638782000339L;

    /**
     * Holds at most one IHCache per container; the first non-null value set wins and is never
     * replaced.
     */
    public static class Container {
        /**
         * Starts as null, and compareAndSet gives first-wins storage without locking.
         */
        private final AtomicReference<IHCache> cache = new AtomicReference<IHCache>();

        public IHCache getCache() {
            // Returns null until setCacheIfNull has stored a non-null cache.
            return cache.get();
        }

        /**
         * Returns the cache actually held, which may be an earlier one rather than the argument,
         * so callers must use the return value.
         */
        public IHCache setCacheIfNull( final IHCache cache ) {
            // compareAndSet succeeds only while the reference is still null, so when threads race,
            // exactly one write lands and the others are dropped. Passing null leaves the
            // container empty.
            this.cache.compareAndSet( null, cache );
            // Reads the reference again rather than returning the argument, so a caller that lost
            // the race gets the winner. Example: thread A stores c1, then thread B calls with c2;
            // the compare fails and B receives c1.
            return this.cache.get();
        }

        @Override
        public String toString() {
            // Throws NullPointerException while no cache has been set.
            return cache.get().toString();
        }
    }

    /**
     * Describes one property with its name, description, column and a single-character type code.
     * Equality and hash use all four fields.
     */
    public static class IHPropInfo implements Serializable {

        private static final long serialVersionUID = -2514647671435361995L;

        private final String name;
        private final String description;
        private final String columnName;
        /**
         * Kept as a char: toString prints the character itself, while getPRPCType returns its
         * numeric code, for example 83 for 'S'.
         */
        private final char PRPCType;
        /**
         * Lazily computed hash; 0 means not yet computed, so a true hash of 0 is recomputed on
         * every call.
         */
        private int hash;

        /**
         * No argument is checked, so any field may be null; toString then prints "null", and the
         * EqualsBuilder and HashCodeBuilder calls accept null values.
         */
        public IHPropInfo( final String name, final String description, final String columnName,
                final char PRPCType ) {
            this.name = name;
            this.description = description;
            this.columnName = columnName;
            this.PRPCType = PRPCType;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getColumnName() {
            return columnName;
        }

        /**
         * Returns the type code widened to int, so callers get the character's numeric value
         * rather than a char.
         */
        public int getPRPCType() {
            return PRPCType;
        }

        @Override
        public String toString() {
            return "(" + name + ", " + description + ", " + columnName + ", " + PRPCType + ")";
        }

        @Override
        public int hashCode() {
            // The race between threads is benign because fields are final and every thread
            // computes the same value.
            if ( hash == 0 ) {
                // Must append the same four fields that equals compares, so that equal descriptors
                // hash alike. If a field is added to one method and not the other, set and map
                // lookups break.
                this.hash = new HashCodeBuilder().append( name ).append( description ).append( columnName ).append( PRPCType ).toHashCode();
            }
            return this.hash;
        }

        @Override
        public boolean equals( final Object obj ) {

            if ( obj == this ) {
                return true;
            }

            // instanceof is false for null, so a null argument returns false here. Subclass
            // instances pass this test.
            if ( ! ( obj instanceof IHPropInfo ) ) {
                return false;
            }

            final IHPropInfo other = ( IHPropInfo ) obj;
            // Each pair is compared with equals, or with == for the char, and the result stops at
            // the first mismatch.
            return new EqualsBuilder().append( this.name, other.name ).append( this.description, other.description ).
                    append( this.columnName, other.columnName ).append( this.PRPCType, other.PRPCType ).
                    isEquals();
        }

    }

    /**
     * Collects every field for IHCache; build() fails unless all thirteen values have been set.
     */
    public static class IHCacheBuilder {

        private String factClass;
        private String decisioningClass;
        private Set<String> dimClasses;
        private Set<IHPropInfo> factProperties;
        private Map<IHPropInfo, Set<IHPropInfo>> dimProperties;
        private Set<IHPropInfo> filteredFactProperties;
        private Map<IHPropInfo, Set<IHPropInfo>> filteredDimProperties;
        private Set<IHPropInfo> measurements;
        private IHPropInfo outcomeTimeProperty;
        private IHPropInfo decisionTimeProperty;
        /**
         * Named subjectID and factID here; the IHCache constructor copies them into
         * subjectIDProperty and factIDProperty.
         */
        private IHPropInfo subjectID;
        private IHPropInfo factID;
        private Map<IHPropInfo, String> dimMapping;

        /**
         * Each setter stores its value and returns this so calls can be chained; calling a setter
         * again replaces the earlier value.
         */
        public IHCacheBuilder setFactClass( final String aFactClass ) {
            this.factClass = aFactClass;
            return this;
        }

        public IHCacheBuilder setDecisioningClass( final String aDecisioningClass ) {
            this.decisioningClass = aDecisioningClass;
            return this;
        }

        /**
         * Collections.unmodifiableSet throws NullPointerException on a null argument, so this
         * fails at the setter rather than at build().
         */
        public IHCacheBuilder setDimClasses( final Set<String> aDimClasses ) {
            // Wraps rather than copies, so later changes to the caller's set show through; a null
            // argument throws NullPointerException here rather than in build().
            this.dimClasses = Collections.unmodifiableSet( aDimClasses );
            return this;
        }

        public IHCacheBuilder setFactProperties( final Set<IHPropInfo> aFactProperties ) {
            this.factProperties = Collections.unmodifiableSet( aFactProperties );
            return this;
        }

        public IHCacheBuilder setDimProperties( final Map<IHPropInfo, Set<IHPropInfo>> aDimProperties ) {
            this.dimProperties = Collections.unmodifiableMap( aDimProperties );
            return this;
        }

        public IHCacheBuilder setFilteredFactProperties( final Set<IHPropInfo> aFilteredFactProperties ) {
            this.filteredFactProperties = Collections.unmodifiableSet( aFilteredFactProperties );
            return this;
        }

        public IHCacheBuilder setFilteredDimProperties( final Map<IHPropInfo, Set<IHPropInfo>> aFilteredDimProperties ) {
            this.filteredDimProperties = Collections.unmodifiableMap( aFilteredDimProperties );
            return this;
        }

        public IHCacheBuilder setMeasurements( final Set<IHPropInfo> aMeasurements ) {
            this.measurements = Collections.unmodifiableSet( aMeasurements );
            return this;
        }

        /**
         * Single properties are stored as given with no null check; a null passed here is caught
         * only by build().
         */
        public IHCacheBuilder setOutcomeTimeProperty( final IHPropInfo aOutcomeTimeProperty ) {
            this.outcomeTimeProperty = aOutcomeTimeProperty;
            return this;
        }

        public IHCacheBuilder setSubjectIDProperty( final IHPropInfo aSubjectIDProperty ) {
            this.subjectID = aSubjectIDProperty;
            return this;
        }

        public IHCacheBuilder setFactIDProperty( final IHPropInfo aFactIDProperty ) {
            this.factID = aFactIDProperty;
            return this;
        }

        public IHCacheBuilder setDecisionTimeProperty( final IHPropInfo aDecisionTimeProperty ) {
            this.decisionTimeProperty = aDecisionTimeProperty;
            return this;
        }

        public IHCacheBuilder setDimMapping( final Map<IHPropInfo, String> aDimMapping ) {
            this.dimMapping = Collections.unmodifiableMap( aDimMapping );
            return this;
        }

        /**
         * All thirteen fields are required; any null field, including a setter never called,
         * throws PRRuntimeException.
         */
        public IHCache build() {
            // The collection fields can only be null here if their setter was never called,
            // because the wrapping setters already throw on null. The plain String and IHPropInfo
            // fields can be null from either cause.
            if ( factClass != null
                    && decisioningClass != null
                    && dimClasses != null
                    && factProperties != null
                    && dimProperties != null
                    && filteredFactProperties != null
                    && filteredDimProperties != null
                    && measurements != null
                    && outcomeTimeProperty != null
                    && decisionTimeProperty != null
                    && dimMapping != null
                    && subjectID != null
                    && factID != null ) {
                // The builder is not reset, so it can be built again. Two caches built from one
                // builder share the same wrapped collections and compare equal.
                return new IHCache( this );
            } else {
                throw new PRRuntimeException( "Unable to create IHCache, not all parameters are set" );
            }
        }
    }

    private final String factClass;

    private final String decisioningClass;

    private final Set<String> dimClasses;

    private final Set<IHPropInfo> factProperties;

    private final Map<IHPropInfo, Set<IHPropInfo>> dimProperties;

    private final Set<IHPropInfo> filteredFactProperties;

    private final Map<IHPropInfo, Set<IHPropInfo>> filteredDimProperties;

    private final Set<IHPropInfo> measurements;

    private final IHPropInfo outcomeTimeProperty;

    private final IHPropInfo decisionTimeProperty;

    private final IHPropInfo subjectIDProperty;

    private final IHPropInfo factIDProperty;

    private final Map<IHPropInfo, String> dimMapping;

    /**
     * Cached hash, same rule as IHPropInfo: 0 means not computed. It is transient state computed
     * from the final fields.
     */
    private int hash;

    /**
     * Copies references only, with no defensive copies. Because the constructor is private, the
     * checked build() is the only way to create an instance.
     */
    private IHCache( final IHCacheBuilder builder ) {
        this.factClass = builder.factClass;
        this.decisioningClass = builder.decisioningClass;
        this.dimClasses = builder.dimClasses;
        this.factProperties = builder.factProperties;
        this.dimProperties = builder.dimProperties;
        this.filteredFactProperties = builder.filteredFactProperties;
        this.filteredDimProperties = builder.filteredDimProperties;
        this.measurements = builder.measurements;
        this.outcomeTimeProperty = builder.outcomeTimeProperty;
        this.decisionTimeProperty = builder.decisionTimeProperty;
        this.dimMapping = builder.dimMapping;
        this.subjectIDProperty = builder.subjectID;
        this.factIDProperty = builder.factID;
    }

    public String getFactClass() {
        return factClass;
    }

    public String getDecisioningClass() {
        return decisioningClass;
    }

    /**
     * The returned view throws UnsupportedOperationException on add, remove or clear, but it still
     * reflects changes made to the set originally given to the builder.
     */
    public Set<String> getDimClasses() {
        return dimClasses;
    }

    public Set<IHPropInfo> getFactProperties() {
        return factProperties;
    }

    /**
     * Only the outer map is wrapped. The Set values are the builder's original sets, so changes
     * through a value returned by get are not blocked.
     */
    public Map<IHPropInfo, Set<IHPropInfo>> getDimProperties() {
        return dimProperties;
    }

    public Set<IHPropInfo> getFilteredFactProperties() {
        return filteredFactProperties;
    }

    public Map<IHPropInfo, Set<IHPropInfo>> getFilteredDimProperties() {
        return filteredDimProperties;
    }

    public Set<IHPropInfo> getMeasurements() {
        return measurements;
    }

    public IHPropInfo getOutcomeTimeProperty() {
        return outcomeTimeProperty;
    }

    public IHPropInfo getSubjectIDProperty() {
        return subjectIDProperty;
    }

    public IHPropInfo getFactIDProperty() {
        return factIDProperty;
    }

    public IHPropInfo getDecisionTimeProperty() {
        return decisionTimeProperty;
    }

    public Map<IHPropInfo, String> getDimMapping() {
        return dimMapping;
    }

    @Override
    public int hashCode() {
        // The hash depends on the contained collections, so it stays valid only while the wrapped
        // source collections are unchanged.
        if ( hash == 0 ) {
            // Set and Map hash codes are built from their contents, so the first call visits every
            // element and each IHPropInfo hash. The append order must stay in step with the fields
            // compared in equals.
            this.hash = new HashCodeBuilder().append( factClass ).append( decisioningClass ).append( dimClasses ).
                    append( factProperties ).append( dimProperties ).append( filteredFactProperties ).
                    append( filteredDimProperties ).append( measurements ).append( outcomeTimeProperty ).
                    append( decisionTimeProperty ).append( subjectIDProperty ).append( factIDProperty ).append( dimMapping ).
                    toHashCode();
        }

        return this.hash;
    }

    @Override
    public boolean equals( final Object obj ) {
        if ( obj == this ) {
            return true;
        }

        if ( !( obj instanceof IHCache ) ) {
            return false;
        }

        final IHCache other = ( IHCache ) obj;
        // Collections are compared by content through their equals methods, so caches built from
        // separate but equal collections are equal and, matching hashCode, hash alike.
        return new EqualsBuilder().append( this.factClass, other.factClass ).
                append( this.decisioningClass, other.decisioningClass ).
                append( this.dimClasses, other.dimClasses ).
                append( this.factProperties, other.factProperties ).
                append( this.dimProperties, other.dimProperties ).
                append( this.filteredFactProperties, other.filteredFactProperties ).
                append( this.filteredDimProperties, other.filteredDimProperties ).
                append( this.measurements, other.measurements ).
                append( this.outcomeTimeProperty, other.outcomeTimeProperty ).
                append( this.decisionTimeProperty, other.decisionTimeProperty ).
                append( this.subjectIDProperty, other.subjectIDProperty).
                append( this.factIDProperty, other.factIDProperty).
                append( this.dimMapping, other.dimMapping ).
                isEquals();

    }

    @Override
    public String toString() {
        // Every field is dereferenced, which is safe only because build() rejects nulls.
        String result = factClass + ", ";
        result += decisioningClass + ", ";

        result += dimClasses.toString() + ", ";

        result += factProperties.toString() + ", ";

        result += dimProperties.toString() + ", ";

        result += filteredFactProperties.toString() + ", ";
        result += filteredDimProperties.toString() + ", ";

        result += measurements.toString() + ", ";

        result += outcomeTimeProperty.toString() + ", ";

        result += decisionTimeProperty.toString() + ", ";

        result += subjectIDProperty.toString() + ", ";

        result += factIDProperty.toString() + ", ";

        result += dimMapping.toString();

        return result;
    }

}
