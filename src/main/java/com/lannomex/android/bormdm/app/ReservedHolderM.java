/*
 * Empty final class declaring no fields, constructors beyond default, or methods.
 */
package com.lannomex.android.bormdm.app;

public final class ReservedHolderM {}
