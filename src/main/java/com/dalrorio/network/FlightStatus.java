package com.dalrorio.network;

/**
 * Flight status reported by the drone (Telemetry.MSG_FLIGHT_STATUS).
 */
public class FlightStatus {
    /** flight mode */
    public int flight;
    /** battery reading and its capacity in percent */
    public int battery;
    public int batt_cap;
    /** sensor state bits */
    public int sensor;
    public int gps;
    public int hacc;
    public int vacc;
}
