/*
 * Packs axis values and mode flags into a channel frame and hands it to the Elink singleton. init
 * must fetch that singleton before any fillControlData call.
 */
package com.dalrorio.rc;

import android.util.Log;

import com.dalrorio.network.Elink;

public class ElinkControlData extends SendControlData {
	private Elink elink;
	
	private short toChannel(float p){
		// Maps -1..1 onto 0..4096: -1 gives 0, 0 gives 2048 and 1 gives 4096. A value past the end
		// is cut back, so 1.2 computes 4505 and returns 4096.
		short val = (short)((p + 1.0f) * 2048);
		if(val > 4096)
			return 4096;
		else if(val < 0)
			return 0;
		else
			return val;
	}
	
	@Override
	public int fillControlData(RcData value, int option, int speed, int flags,
			int turnFlag, boolean tolerance, boolean carefree, boolean followMe, boolean landKill,
			boolean manualOverride) {
		
		// Bit 0x0001 is taken from tolerance.
		short singleFlags = (short)(tolerance ? 1 : 0);
		
		// bit 0x0002 replaces bit 0x0001 when set
		if(landKill){
			// landKill wins over tolerance: bit 0x0001 is cleared and 0x0002 is set, so the two
			// bits are never set together.
			singleFlags &= ~0x0001;
			singleFlags |= 0x0002;
		}
		else
			singleFlags &= ~0x0002;
		
		if(carefree)
			singleFlags |= 0x0004;
		else
			singleFlags &= ~0x0004;
		
		if(followMe)
			singleFlags |= 0x0008;
		else
			singleFlags &= ~0x0008;
		
		if(manualOverride)
			singleFlags |= 0x0010;
		else
			singleFlags &= ~0x0010;
		
		byte newCamMode = (byte)option;
		// Speed is inverted: 0 sends 1, and any other value sends 0.
		byte newCamSpeed = (byte)(speed != 0 ? 0 : 1);
		
		elink.sendRC(toChannel(value.roll), toChannel(value.pitch), toChannel(value.throttle), 
				toChannel(value.yaw), newCamMode, newCamSpeed, singleFlags);
		return 0;
	}

	@Override
	public void init(String params) {
		Log.d("ElinkRCData", "elink rc data engaged");
		elink = Elink.getInstance();
		native_init("rc=elink");
	}
}
