/*
 * Stand-in for AltBeacon's RangeNotifier (not served): didRangeBeaconsInRegion gets the beacons seen
 * in one ranging round of a region.
 */
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
