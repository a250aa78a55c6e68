/*
 * Represents a platform release as a major and a minor number. It parses strings with one- or
 * two-digit parts separated by hyphens or dots; a third part is accepted but discarded. Versions
 * order by major, then minor, and print in dot form.
 */
package com.lanritec.platform.pegamanagement.backgroundprocess;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.BuildInfo;

import java.util.Objects;
import java.util.regex.Pattern;

final class PlatformVersion implements Comparable<PlatformVersion> {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Both patterns allow one or two digits per part, so "8-7-3" and "8.7" match, but "123-4" does
     * not and the public parse returns null.
     */
    private static final Pattern DEFAULT_VERSION_PATTERN = Pattern.compile("^\\d\\d?-\\d\\d?(-\\d\\d?)?$");
    private static final Pattern DOT_VERSION_PATTERN = Pattern.compile("^\\d\\d?\\.\\d\\d?(\\.\\d\\d?)?$");
    private static final PlatformVersion CURRENT_PLATFORM_VERSION = parse(
            BuildInfo.getMajorVersion() + '-' + BuildInfo.getMinorVersion()
    );

    private final int major;
    private final int minor;

    @VisibleForTesting
    PlatformVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public static PlatformVersion currentPlatformVersion() {
        return CURRENT_PLATFORM_VERSION;
    }

    public static PlatformVersion parse(String version) {
        if (DEFAULT_VERSION_PATTERN.matcher(version).matches()) {
            return parse(version, "-");
        } else if (DOT_VERSION_PATTERN.matcher(version).matches()) {
            // The dot is escaped because split treats its argument as a regular expression.
            return parse(version, "\\.");
        } else {
            return null;
        }
    }

    private static PlatformVersion parse(String version, String regexDelimiter) {
        if (version == null) {
            return null;
        }
        String[] parts = version.split(regexDelimiter);
        if (parts.length < 2) {
            return null;
        }
        // Only the first two parts are kept, so "8-7-1" and "8-7-2" yield equal versions.
        return new PlatformVersion(
                Integer.parseUnsignedInt(parts[0]),
                Integer.parseUnsignedInt(parts[1])
        );
    }

    @Override
    public int compareTo(PlatformVersion other) {
        if (this.major != other.major) {
            // For parsed values, which are at most 99, subtraction cannot overflow; comparing 8.7
            // with 8.10 gives 7 - 10 = -3.
            return this.major - other.major;
        } else {
            return this.minor - other.minor;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PlatformVersion that = (PlatformVersion) o;
        return major == that.major &&
                minor == that.minor;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor);
    }

    @Override
    public String toString() {
        // Always prints in dot form, which parse accepts again: a version parsed from 8-7 prints
        // as "8.7".
        return String.format(
                "%d.%d",
                this.major,
                this.minor
        );
    }
}
