/*
 * Maps an rcSource code to a sender: 1 yields the ControlDataSource singleton, 2 and 3 yield
 * shared static instances, and any other code throws IllegalArgumentException.
 */
package com.dalrorio.rc;

public class ControlDataFactory {
	private static NativeControlData nativeData = new NativeControlData();
	private static ElinkControlData elinkData = new ElinkControlData();
	
	public static SendControlData create(int rcSource){
		if(rcSource == 1){
			return ControlDataSource.getInstance();
		}
		else if(rcSource == 2){
			return nativeData;
		}
		if(rcSource == 3){
			return elinkData;
		}
		else
			throw new IllegalArgumentException("unknown type:" + rcSource);
	}
}
