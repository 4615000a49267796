/*
 * Declares a final class in this package that declares no members.
 */
package com.lannomex.android.bormdm.app;

public final class UninstalledFragment {
}
