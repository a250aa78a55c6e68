package com.lanritec.belvarex.data.internal.rd.reference;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;

/**
 * Describes a resolved property {@link BasePropertyReference}
 */
public class PropertyReference extends BasePropertyReference {
	private static final String VERSION = ModuleVersion.register("$Id: PropertyReference.java 161649 2015-11-04 14:37:55Z MarySample $");
	/**
	 * Prefix
	 */
	private String prefix;
	/**
	 * Mapped prefix
	 */
	private String mappedPrefix;
	/**
	 * Name of the column for the property. Could be "NULL"
	 */
	private String columnName;
	/**
	 * Type of the column for the property. Could be "NULL"
	 */
	private ColumnType columnType;
	/**
	 * If the is a section of an embedded page then mapped alias of the section
	 * is required to get the column of the section.
	 */
	private String mappedAlias;
	/**
	 * Property is from source stream by default is false.
	 */
	private boolean sourceStream;
	
	/**
	 * Builder for simplification of the instantiation of this object.
	 */
	public static class Builder {
		private String aPrefix;
		private String aPropertyName;
		private String aClassName;
		private String aMappedPrefix;
		private String aColumnName;
		private ColumnType aColumnType;
		private PropertyType aPropertyType;
		private Type aType;
		private String aReference;
		private String aMappedAlias;
		private boolean aSourceStream;

		/** @return this builder with the prefix set */
		public PropertyReference.Builder prefix(String prefix) {
			this.aPrefix = prefix;
			return this;
		}

		/**
		 * @return this builder with the mapped prefix set
		 */
		public PropertyReference.Builder mappedPrefix(String mappedPrefix) {
			this.aMappedPrefix = mappedPrefix;
			return this;
		}

		/**
		 * @return this builder with the property name set
		 */
		public PropertyReference.Builder propertyName(String propertyName) {
			this.aPropertyName = propertyName;
			return this;
		}	
		
		/**
		 * @return this builder with the class name set
		 */
		public PropertyReference.Builder className(String className) {
			this.aClassName = className;
			return this;
		}
		
		/**
		 * @return this builder with the column name set
		 */
		public PropertyReference.Builder columnName(String columnName) {
			this.aColumnName = columnName;
			return this;
		}
		
		/**
		 * @return this builder with the column type set
		 */
		public PropertyReference.Builder columnType(ColumnType columnType) {
			this.aColumnType = columnType;
			return this;
		}

		/**
		 * @return this builder with the property type set
		 */
		public PropertyReference.Builder propertyType(PropertyType propertyType) {
			this.aPropertyType = propertyType;
			return this;
		}

		/**
		 * @return this builder with the reference type set
		 */
		public PropertyReference.Builder type(Type type) {
			this.aType = type;
			return this;
		}

		/**
		 * @return this builder with the reference set
		 */
		public PropertyReference.Builder reference(String reference) {
			this.aReference = reference;
			return this;
		}

		/**
		 * @return this builder with the mapped alias set
		 */
		public PropertyReference.Builder mappedAlias(String mappedAlias) {
			this.aMappedAlias = mappedAlias;
			return this;
		}
		
		/**
		 * @return this builder with the source stream flag set
		 */
		public PropertyReference.Builder sourceStream(boolean sourceStream) {
			this.aSourceStream = sourceStream;
			return this;
		}

		/**
		 * @return A new {@link PropertyReference} built from this builder
		 */
		public PropertyReference build() {
			return new PropertyReference(this);
		}
	}
	
	/**
	 * Private constructor.
	 * @param b
	 */
	private PropertyReference(Builder b) {
		this.prefix = b.aPrefix;
		this.propertyName = b.aPropertyName;
		this.className = b.aClassName;
		this.mappedPrefix = b.aMappedPrefix;
		this.columnName = b.aColumnName;
		this.columnType = b.aColumnType;
		this.propertyType = b.aPropertyType;
		this.type = b.aType;
		this.reference = b.aReference;
		this.mappedAlias = b.aMappedAlias;
		this.sourceStream = b.aSourceStream;
	}

	
	/**
	 * @return the prefix
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * @return the mappedPrefix
	 */
	public String getMappedPrefix() {
		return mappedPrefix;
	}


	/**
	 * @return the columnName
	 */
	public String getColumnName() {
		return columnName;
	}

	/**
	 * @return the columnType
	 */
	public ColumnType getColumnType() {
		return columnType;
	}

	/**
	 * @return the mappedAlias
	 */
	public String getMappedAlias() {
		return mappedAlias;
	}

	/**
	 * @return the sourceStream
	 */
	public boolean isSourceStream() {
		return sourceStream;
	}

}
