package com.lannomex.android.bormdm.app;

/**
 * An Android release such as "13", "8.1" or "7.1.2", compared part by part as numbers; missing
 * parts count as 0 and anything after the digits of a part ("-beta") is ignored.
 */
public class OsVersion implements Comparable<OsVersion> {

    private final int[] parts;

    public OsVersion(String version) {
        String[] split = version == null ? new String[0] : version.trim().split("\\.");
        parts = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            parts[i] = leadingNumber(split[i]);
        }
    }

    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(part.substring(0, end));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public int compareTo(OsVersion other) {
        int n = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < n; i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    public boolean isAtLeast(OsVersion other) {
        return compareTo(other) >= 0;
    }

    public boolean isAtMost(OsVersion other) {
        return compareTo(other) <= 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }
}
