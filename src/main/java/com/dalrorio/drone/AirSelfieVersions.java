/*
 * Version handler that DroneVersions.getInstance creates for drone ID 4.
 */
package com.dalrorio.drone;

import android.content.Context;

public class AirSelfieVersions extends DroneVersions {

    public AirSelfieVersions(Context context) {
        super(context);
    }
}
