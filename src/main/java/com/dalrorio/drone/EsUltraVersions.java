/*
 * Version handler that DroneVersions.getInstance creates for drone ID 6.
 */
package com.dalrorio.drone;

import android.content.Context;

public class EsUltraVersions extends DroneVersions {

    public EsUltraVersions(Context context) {
        super(context);
    }
}
