/*
 * Version handler that DroneVersions.getInstance creates for drone ID 5.
 */
package com.dalrorio.drone;

import android.content.Context;

public class EsMoreVersions extends DroneVersions {

    public EsMoreVersions(Context context) {
        super(context);
    }
}
