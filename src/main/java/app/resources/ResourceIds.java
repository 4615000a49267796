/*
 * Holds three integer resource identifiers as named public constants.
 */
package app.resources;

public final class ResourceIds {
	public static final int firstId = 0x7f09012f;
	public static final int secondId = 0x7f090259;
	public static final int thirdId = 0x7f0902c7;
}
