/*
 * Version handler that DroneVersions.getInstance creates for drone ID 7.
 */
package com.dalrorio.drone;

import android.content.Context;

public class EsFunVersions extends DroneVersions {

    public EsFunVersions(Context context) {
        super(context);
    }
}
