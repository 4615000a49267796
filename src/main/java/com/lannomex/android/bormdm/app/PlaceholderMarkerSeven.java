/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.lannomex.android.bormdm.app;

public final class PlaceholderMarkerSeven {
}
