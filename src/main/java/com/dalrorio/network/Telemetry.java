/*
 * Keeps the latest drone telemetry in one lazily created instance and forwards event codes to
 * registered listeners. start runs a HandlerThread whose runnable calls the native udp_receive,
 * passes any non-negative result to notifyUser and reposts itself, so receiving and dispatch share
 * that one thread until mRunning is cleared. The setMsg methods store their values and then notify
 * with their MSG_ code, and the getters return stored values without locking. Listeners are held
 * through weak references, so registering one does not keep it alive.
 */
package com.dalrorio.network;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Telemetry {
	
	private static final String TAG = "Telemetry";

	// MSG_CHECK_ERROR
	private int mDroneErrStatus;

	// from MSG_WECAM_FLT
	private int mCpuTime;
	private int mFlightTime;
	private float mPhi;
	private float mTheta;
	private float mPsi;

	private String mBarometer;
	private String mBaroZ;
	private int mRSSI;
	private String mSNString;
	private String mStatisticsBundle;
	private float mTempStart, mTempEnd;

	// from MSG_WECAM_NAV
	private float mAltitude;
	private float mDist2Home;
	private float mSpeed;
	private float mLongitude;
	private float mLatitude;

	private String mAcceleration;
	private String mMagnetism;
	private String mAttitude;
	private String mGyro;
	private int mFix;
	private int mGPSCount;
	private String mVersionString;
	
	/**
	 * -1 here and in mEncryptResult marks that no result has been received since construction or
	 * the last reset.
	 */
	private int mUpdateResult;
	
	private int mOpticalQual;
	private int mOpticalX_int;
	private int mOpticalY_int;
	private float mOpticalX_v;
	private float mOpticalY_v;
	private int mSonarTimestamp;
	private int mOptcialTimestamp;
	private int mSonarHeight;
	
	private int mPicTaken, mPicTotal;
	
	private FlightStatus mFlightStatus;
	
	private int mEncryptResult;
	
	private HandlerThread mUDPThread;
	private Handler mUDPHandler;
	/**
	 * volatile because start and destroy may run on threads other than the loop that reads it on
	 * each pass.
	 */
	private volatile boolean mRunning;

	/**
	 * Event codes that listeners receive in onEvent; the loop forwards any non-negative
	 * udp_receive result as such a code.
	 */
	public static final int MSG_CHECK_ERROR = 0;
	public static final int MSG_WECAM_FLT = 1;
	public static final int MSG_WECAM_NAV = 2;
	public static final int MSG_ACCEL_ID = 3;
	public static final int MSG_MAG_ID = 4;
	public static final int MSG_BARO_Z_ID = 5;
	public static final int MSG_CALI_DATA = 6;
	public static final int MSG_BARO_RAW = 7;
	public static final int MSG_SVINFO = 8;
	public static final int GPS_FACTORY = 9;
	public static final int OPTICAL_RAW = 10;
	public static final int MSG_UPDATE_RESULT = 11;
	public static final int MSG_RC_DATA = 12;
	public static final int MSG_RC_BTN_EVENT = 13;
	public static final int MSG_RC_GPS_INFO = 14;
	public static final int MSG_RC_FACTORY_CLI_INPUTDATA = 15;
	public static final int MSG_RC_FACTORY_CLI_RESULT = 16;
	public static final int MSG_RC_FACTORY_BATTERY_INFO = 17;
	public static final int MSG_GYRO_ID = 18;
	public static final int MSG_CAPTURE_STAT = 19;
	public static final int MSG_FLIGHT_STATUS = 20;
	public static final int MSG_POWER_OFF = 21;
	public static final int MSG_WIFI_RSSI = 22;
	public static final int MSG_HEARTBEAT = 23;
	public static final int MSG_VERSION_RSP = 24;
	public static final int MSG_CALIBRATION = 25;
	public static final int MSG_SN_RSP = 26;
	public static final int MSG_SEND_ENCRYPT = 27;
	public static final int MSG_STATISTICS = 28;
	public static final int MSG_TEMPERTURE_CALIB = 29;
	
	public static final int MSG_ENTER_FACTORY = 100;
	public static final int MSG_EXIT_FACTORY = 101;

	public static final int STANDARD_BAROMETER_VALUE = 101300;
	public static final int STANDARD_BAROMETER_DIFF = 5000;

	private static Telemetry mInstance = null;

	/**
	 * Returns the single instance, creating it on the first call; construction only sets defaults
	 * and does not start the receive loop.
	 */
	public static Telemetry createInstance() {
		if (mInstance == null) {
			mInstance = new Telemetry();
		}

		return mInstance;
	}

	private Telemetry() {
		mPhi = 0;
		mTheta = 0;
		mPsi = 0;
		mAcceleration = "";
		mMagnetism = "";
		mAttitude = "";
		mBarometer = "";
		mBaroZ = "";
		mGyro = "";
		mFix = 0;
		mGPSCount = 0;
		mUpdateResult = -1;
		mOpticalQual = 0;
		mOpticalX_int = 0;
		mOpticalY_int = 0;
		mOpticalX_v = 0;
		mOpticalY_v = 0;
		mSonarTimestamp = 0;
		mOptcialTimestamp = 0;
		mSonarHeight = 0;
		mPicTaken = 0;
		mPicTotal = 0;
		mFlightStatus = new FlightStatus();
		mEncryptResult = -1;
		mRunning = false;
		
		initData();
	}
	
	/**
	 * Zeroes the error status, navigation values and flight times; in this class only the
	 * constructor calls it.
	 */
	private void initData() {
		mDroneErrStatus = 0;
		mAltitude = 0;
		mDist2Home = 0;
		mSpeed = 0;
		mCpuTime = 0;
		mFlightTime = 0;
	}

	/**
	 * A second start while running is ignored. The handler is bound to the new thread's looper, so
	 * the posted runnable and each of its reposts run there.
	 */
	public void start() {
		if (mRunning) {
			return;
		}
		mRunning = true;
		
		mUDPThread = new HandlerThread("UDPClient");
		mUDPThread.start();
		
		mUDPHandler = new Handler(mUDPThread.getLooper());
		mUDPHandler.post(mDoUdpReceive);
	}

	/**
	 * Stops the loop only when no listener is left; cleared weak references are dropped first.
	 * Teardown happens on the loop thread at its next pass, not here.
	 */
	public void destroy() {
		synchronized (mTelemetryReceiveCallback) {
			for (int i = mTelemetryReceiveCallback.size() - 1; i >= 0; i--) {
				if (mTelemetryReceiveCallback.get(i).get() == null) {
					mTelemetryReceiveCallback.remove(i);
				}
			}
		}
		if (mRunning && mTelemetryReceiveCallback.size() == 0) {
			mRunning = false;
		}
	}
	
	/**
	 * Each pass makes one udp_receive call and then posts itself again instead of looping. Other
	 * runnables posted to the handler, such as the RSSI notification, therefore run between
	 * passes, and a cleared mRunning is seen at the next pass.
	 */
	private Runnable mDoUdpReceive = new Runnable() {
		
		@Override
		public void run() {
			if (mRunning) {
				int event = udp_receive();
				
				if (event >= 0) {
					notifyUser(event);
				}
				
				// The null check skips the repost if a teardown pass has already cleared the
				// handler.
				if (mUDPHandler != null) {
					mUDPHandler.post(mDoUdpReceive);
				}
			} else {
				// Runs only after mRunning was cleared. It releases the native side before
				// quitting the thread, so that udp_deinit is called on the same thread as
				// udp_receive.
				// A start after destroy may already have made the next thread, so this pass quits
				// its own and clears the fields only while they are still its own.
				udp_deinit();

				Looper.myLooper().quit();
				if (mUDPThread == Thread.currentThread()) {
					mUDPThread = null;
					mUDPHandler = null;
				}
			}
		}
	};

	public int probe() {
		return udp_probe_cmd();
	}

	private native int udp_probe_cmd();

	private native int udp_receive();
	
	private native int udp_deinit();
	

	// ////////////////////////////////////////////////////////////////////////////////////////////////

	private final ArrayList<WeakReference<TelemetryListener>> mTelemetryReceiveCallback = new ArrayList<WeakReference<TelemetryListener>>();

	public interface TelemetryListener {

		public abstract void onEvent(int event);
	}

	/**
	 * Duplicates are detected with equals against live listeners only. The listener is stored
	 * weakly, so the caller must keep its own strong reference, or events stop once the listener
	 * is collected.
	 */
	public void addTelemetryCallback(TelemetryListener notifier) {
		synchronized (mTelemetryReceiveCallback) {
			for (WeakReference<TelemetryListener> callback : mTelemetryReceiveCallback) {
				TelemetryListener receiveCallback = callback.get();

				if (receiveCallback != null) {
					if (receiveCallback.equals(notifier)) {
						Log.w(TAG, "same callback registered, ignored");
						return;
					}
				}
			}

			WeakReference<TelemetryListener> weakReferrence = new WeakReference<TelemetryListener>(
					notifier);

			mTelemetryReceiveCallback.add(weakReferrence);
		}
	}

	/**
	 * Removes the first live reference whose listener equals the argument; cleared references stay
	 * until destroy prunes them.
	 */
	public void removeTelemetryCallback(TelemetryListener notifier) {
		synchronized (mTelemetryReceiveCallback) {
			WeakReference<TelemetryListener> reference = null;

			for (WeakReference<TelemetryListener> callback : mTelemetryReceiveCallback) {
				TelemetryListener receiveCallback = callback.get();

				if (receiveCallback != null) {
					if (receiveCallback.equals(notifier)) {
						reference = callback;
						break;
					}
				}
			}

			if (reference != null) {
				mTelemetryReceiveCallback.remove(reference);
			} else {
				Log.w(TAG, "callback not exists");
			}
		}
	}

	/**
	 * Runs on the loop thread when called from mDoUdpReceive or the RSSI runnable, and on the
	 * caller's thread when called from the setMsg methods. The lock is held during each onEvent,
	 * so a slow listener delays registration changes and other notifications.
	 */
	private void notifyUser(int event) {
		synchronized (mTelemetryReceiveCallback) {
			for (WeakReference<TelemetryListener> callback : mTelemetryReceiveCallback) {
				TelemetryListener receiveCallback = callback.get();

				if (receiveCallback != null) {
					receiveCallback.onEvent(event);
				}
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////

	public String getAcceleration() {
		return mAcceleration;
	}

	public String getMagnetism() {
		return mMagnetism;
	}

	public String getAttitude() {
		return mAttitude;
	}

	public String getBarometer() {
		return mBarometer;
	}

	public String getGyro() {
		return mGyro;
	}

	public int getFix() {
		return mFix;
	}

	public int getGPSCount() {
		return mGPSCount;
	}

	public float getPhi() {
		return mPhi;
	}

	public float getTheta() {
		return mTheta;
	}

	public float getPsi() {
		return mPsi;
	}

	public int getCpuTime() {
		return mCpuTime;
	}

	public int getFlightTime() {
		return mFlightTime;
	}

	public int getRSSI() {
		return mRSSI;
	}

	public String getBaroZ() {
		return mBaroZ;
	}

	public int getDroneErrStatus() {
		return mDroneErrStatus;
	}

	public float getFlightAltitude() {
		return mAltitude;
	}

	public float getFlightDist2Home() {
		return mDist2Home;
	}

	public float getFlightSpeed() {
		return mSpeed;
	}

	public float getLongitude() {
		return mLongitude;
	}

	public float getLatitude() {
		return mLatitude;
	}

	public String getVersion() {
		return mVersionString;
	}

	public String getSN() {
		return mSNString;
	}
	
	public String getStatisticsBundle() {
		return mStatisticsBundle;
	}

	// 1 MSG_WECAM_FLT
	public void setMsgFlt(int cpuTime, int flightTime, float phi, float theta,
			float psi) {
		// All five fields are written before notifyUser, so a listener calling the getters from
		// onEvent sees this update.
		mCpuTime = cpuTime;
		mFlightTime = flightTime;
		mPhi = phi;
		mTheta = theta;
		mPsi = psi;

		notifyUser(MSG_WECAM_FLT);
	}

	// 0 check error
	public void setMsgCheckError(int status) {
		mDroneErrStatus = status;

		notifyUser(MSG_CHECK_ERROR);
	}

	// 2 MSG_WECAM_NAV
	public void setMsgNav(float altitude, float dist2h, float speed,
			float longtitude, float latitude) {
		mAltitude = altitude;
		mDist2Home = dist2h;
		mSpeed = speed;

		mLongitude = longtitude;
		mLatitude = latitude;

		notifyUser(MSG_WECAM_NAV);
	}

	/**
	 * Stores the value at once but dispatches MSG_WIFI_RSSI on the loop thread, in order with
	 * received events. This requires mUDPHandler to be set, meaning start has run and no teardown
	 * pass has cleared it.
	 */
	public void notifyRSSIExternal(final int RSSI) {
		mRSSI = RSSI;

		mUDPHandler.post(new Runnable() {
			
			@Override
			public void run() {
				notifyUser(Telemetry.MSG_WIFI_RSSI);
			}
		});
	}
	
	public int getSonarTimestamp() {
		return mSonarTimestamp;
	}

	public int getOpticalTimestamp() {
		return mOptcialTimestamp;
	}

	public int getOpticalQual() {
		return mOpticalQual;
	}

	public int getOpticalX_int() {
		return mOpticalX_int;
	}
	
	public int getOpticalY_int() {
		return mOpticalY_int;
	}
	
	public float getOpticalX_v() {
		return mOpticalX_v;
	}
	
	public float getOpticalY_v() {
		return mOpticalY_v;
	}
	
	public int getSonarHeight() {
		return mSonarHeight;
	}

	public int getUpdateResult() {
		return mUpdateResult;
	}

	/**
	 * Restores the -1 sentinel, so the next non-negative value read can be told apart from the
	 * earlier result.
	 */
	public void resetUpdateResult() {
		mUpdateResult = -1;
	}
	
	public int getPicTaken() {
		return mPicTaken;
	}

	public int getPicTotal() {
		return mPicTotal;
	}
	
	/**
	 * Returns the same FlightStatus object each time, created once in the constructor, so all
	 * callers share it.
	 */
	public FlightStatus getFlightStatus() {
		return mFlightStatus;
	}
	
	public int getEncryptResult() {
		return mEncryptResult;
	}

	public void resetEncryptResult() {
		mEncryptResult = -1;
	}

	/**
	 * Builds a new object on each call from the two stored temperatures as they are at that
	 * moment.
	 */
	public TempertureCalibStatus getTempertureCalibStatus() {
		return new TempertureCalibStatus(mTempStart, mTempEnd);
	}

}
