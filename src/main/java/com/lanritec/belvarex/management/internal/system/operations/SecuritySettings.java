/*
 * Holds three optional security flags and maps them to and from JSON with Jackson: the field and
 * getter annotations give the property names, and the class annotations fix their order. Instances
 * come from the three-argument constructor, or from Jackson through the no-argument constructor
 * and the annotated fields, since there are no setters. Equality and hashing compare the three
 * flags by value.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Objects;

/**
 * The security group of the cleaned search settings: encryption of the search index, masking of
 * secured properties and whether only the selected fields go into full text search. Null flags
 * are left out of the JSON, as in the other groups.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"encryptionEnabled", "obfuscateSecuredProperties", "includeOnlySelectedFields"})
public class SecuritySettings {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    // Boolean rather than boolean, so an unset flag stays null, is told apart from false and is
    // omitted from the output.
    @JsonProperty("encryptionEnabled")
    private Boolean encryptionEnabled;
    @JsonProperty("obfuscateSecuredProperties")
    private Boolean obfuscateSecuredProperties;
    @JsonProperty("includeOnlySelectedFields")
    private Boolean includeOnlySelectedFields;

    public SecuritySettings() {
    }

    // Any argument may be null; a null argument leaves that flag unset.
    public SecuritySettings(Boolean encryptionEnabled, Boolean obfuscateSecuredProperties, Boolean includeOnlySelectedFields) {
        this.encryptionEnabled = encryptionEnabled;
        this.obfuscateSecuredProperties = obfuscateSecuredProperties;
        this.includeOnlySelectedFields = includeOnlySelectedFields;
    }

    @JsonProperty("encryptionEnabled")
    public Boolean getEncryptionEnabled() {
        return encryptionEnabled;
    }

    @JsonProperty("obfuscateSecuredProperties")
    public Boolean getObfuscateSecuredProperties() {
        return obfuscateSecuredProperties;
    }

    @JsonProperty("includeOnlySelectedFields")
    public Boolean getIncludeOnlySelectedFields() {
        return includeOnlySelectedFields;
    }

    // Two settings are equal when each flag matches, with null matching only null; because of the
    // getClass check, a subclass instance never equals a plain SecuritySettings.
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SecuritySettings that = (SecuritySettings) o;
        return Objects.equals(encryptionEnabled, that.encryptionEnabled) &&
                Objects.equals(obfuscateSecuredProperties, that.obfuscateSecuredProperties) &&
                Objects.equals(includeOnlySelectedFields, that.includeOnlySelectedFields);
    }

    // Hashes the same three flags that equals compares, so equal settings share a hash code.
    @Override
    public int hashCode() {
        return Objects.hash(encryptionEnabled, obfuscateSecuredProperties, includeOnlySelectedFields);
    }
}
