/*
 * Stand-in for AltBeacon's BeaconDataNotifier (not served): what a beacon data factory hands the
 * data it fetches for a beacon to. The callers only pass it on, so it declares none of its members.
 */
package org.altbeacon.beacon;

public interface BeaconDataNotifier {
}
