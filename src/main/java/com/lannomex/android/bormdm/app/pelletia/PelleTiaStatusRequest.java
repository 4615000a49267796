/*
 * Holds one boolean status in a JsonModel subclass, fixed by the constructor.
 */
package com.lannomex.android.bormdm.app.pelletia;

import com.lannomex.android.bormdm.app.JsonModel;

public class PelleTiaStatusRequest extends JsonModel {

    private final boolean pelleTiaStatus;

    public PelleTiaStatusRequest(boolean pelleTiaStatus) {
        this.pelleTiaStatus = pelleTiaStatus;
    }
}
