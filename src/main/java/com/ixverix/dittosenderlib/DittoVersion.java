/*
 * Holds a three-part version number with a DittoVersionType, parsed from a string, printed as
 * "major.minor.micro" and ordered by a private comparator. Numbers are compared only within a
 * type; across types the type order decides.
 */
package com.ixverix.dittosenderlib;

import java.util.Comparator;

public final class DittoVersion implements Comparable<DittoVersion> {
    private static final String TAG = "DT-Ver";

    private int major;
    private int minor;
    private int micro;

    private DittoVersionType type;

    /**
     * Starts as 0.0.0 with type UNKNOWN.
     */
    public DittoVersion() {
        set();
    }

    /**
     * A null or blank string, or one containing "NULL", gives 0.0.0 with UNKNOWN and ignores the
     * type argument. Fields not found stay 0, so "7" gives 7.0.0.
     */
    public DittoVersion(String versionString, DittoVersionType type) {
        Logger.d(TAG, Utilities.getIdentifier(versionString));

        if (versionString == null) {
            set();

            return;
        }

        if (versionString.trim().isEmpty()) {
            set();

            return;
        }

        if (versionString.trim().contains("NULL")) {
            set();

            return;
        }

        int count = 0;

        String string = "";

        // Digits accumulate, and each non-digit stores the digits before it into the next field; the
        // end of the string counts as one more non-digit. Examples: "2.5.13-b" gives 2.5.13, and
        // "1.2.3" gives 1.2.3.
        for (int i = 0, l = versionString.length(); i <= l; i++) {
            char ch = i < l ? versionString.charAt(i) : '.';

            // An empty field, as in "1..2" or a leading space or letter, is skipped.
            if (!Character.isDigit(ch)) {
                if (string.isEmpty()) {
                    continue;
                }
                // A digit run too large for an int makes parseInt throw NumberFormatException out
                // of the constructor.
                switch (count) {
                    case 0: {
                        major = Integer.parseInt(string);
                    }

                    break;

                    case 1: {
                        minor = Integer.parseInt(string);
                    }

                    break;

                    case 2: {
                        micro = Integer.parseInt(string);
                    }

                    break;

                    default: {
                        string = null;
                    }

                    break;
                }

                if (string == null) {
                    break;
                }

                count++;

                string = "";
            }
            else {
                string += ch;
            }
        }

        // The given type is kept only on this parse path.
        this.type = type;
    }

    /**
     * The type is left out, and the text is logged on every call.
     */
    @Override
    public String toString() {
        String value = "";

        value += getMajor();

        value += ".";

        value += getMinor();

        value += ".";

        value += getMicro();

        Logger.d(TAG, value);

        return value;
    }

    public void set() {
        major = 0;

        minor = 0;

        micro = 0;

        type = DittoVersionType.UNKNOWN;
    }

    /**
     * Builds a new comparator for each call and compares this against the argument.
     */
    @Override
    public int compareTo(DittoVersion version) {
        return new DittoVersionComparator().compare(this, version);
    }

    public int getMajor() {
        return major;
    }

    public int getMicro() {
        return micro;
    }

    public int getMinor() {
        return minor;
    }

    public DittoVersionType getType() {
        return type;
    }

    private static final class DittoVersionComparator implements Comparator<DittoVersion> {
        public DittoVersionComparator() {
        }

        @Override
        public int compare(DittoVersion version1, DittoVersion version2) {
            // A pair that Utilities.checkEquality reports equal gives 0 at once; otherwise a null
            // sorts before any version.
            if (Utilities.checkEquality(version1, version2)) {
                return 0;
            }
            else {
                if (version1 == null) {
                    return -1;
                }
                else {
                    if (version2 == null) {
                        return 1;
                    }
                    else {
                        // Numbers are compared only when the types match. Mismatched types order by
                        // type, last declared first, so any typed version sorts before UNKNOWN.
                        if (Utilities.checkEquality(version1.getType(), version2.getType())) {
                            // Major, then minor, then micro decide: 1.4.0 against 1.3.9 has equal
                            // majors and 4 > 3, so it returns 1.
                            if (version1.getMajor() == version2.getMajor()) {
                                if (version1.getMinor() == version2.getMinor()) {
                                    if (version1.getMicro() == version2.getMicro()) {
                                        return 0;
                                    }
                                    else {
                                        if (version1.getMicro() < version2.getMicro()) {
                                            return -1;
                                        }
                                        else {
                                            return 1;
                                        }
                                    }
                                }
                                else {
                                    if (version1.getMinor() < version2.getMinor()) {
                                        return -1;
                                    }
                                    else {
                                        return 1;
                                    }
                                }
                            }
                            else {
                                if (version1.getMajor() < version2.getMajor()) {
                                    return -1;
                                }
                                else {
                                    return 1;
                                }
                            }
                        }
                        else {
                            // Enum compareTo gives the ordinal difference: DT_SSP against SSP
                            // yields SSP.compareTo(DT_SSP) = 1 - 2 = -1.
                            return version2.getType().compareTo(version1.getType());
                        }
                    }
                }
            }
        }

    }
}
