/*
 * Stand-in for AltBeacon's Region (not served): the beacons whose given identifiers match; a null
 * identifier matches any.
 */
package org.altbeacon.beacon;

public class Region {
    private final String uniqueId;
    private final Identifier[] identifiers;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        this.uniqueId = uniqueId;
        this.identifiers = new Identifier[] {id1, id2, id3};
    }

    public String getUniqueId() {
        return uniqueId;
    }

    boolean matches(Beacon beacon) {
        Identifier[] ids = {beacon.getId1(), beacon.getId2(), beacon.getId3()};
        for (int i = 0; i < identifiers.length; i++) {
            if (identifiers[i] != null && !identifiers[i].equals(ids[i])) {
                return false;
            }
        }
        return true;
    }
}
