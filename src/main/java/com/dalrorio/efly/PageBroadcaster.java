/*
 * Relays two app-wide broadcasts, a tab switch and a page change, that each carry one int position
 * under the same extra key. The static send methods build and send the intents, so any context can
 * post without an instance. Receiving needs an instance: each register method stores one listener
 * and registers that instance's receiver for its single action, and the matching unregister method
 * must later be called on the same instance and context. A receiver hands the listener -1 when the
 * position extra is missing.
 */
package com.dalrorio.efly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class PageBroadcaster {
	public static void sendTabSwitch(Context context, int position) {
		Intent intent = new Intent(PageBroadcaster.ACTION_SWITCH_TAB);
		intent.putExtra(PageBroadcaster.EXTRA_POSITION, position);
		context.sendBroadcast(intent);
	}
	
	public interface TabSwitchListener {
		void onTabSwitched(int position);
	}

	/**
	 * Delivers only the tab-switch action; tabSwitchListener is set before this receiver is
	 * registered, so it is never null when called.
	 */
	private BroadcastReceiver tabSwitchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (ACTION_SWITCH_TAB.equals(action))
				tabSwitchListener.onTabSwitched(intent.getIntExtra(EXTRA_POSITION, -1));
		}
	};

	private static final String ACTION_SWITCH_TAB = "com.dalrorio.broadcast.tab_switch";
	private TabSwitchListener tabSwitchListener;

	/**
	 * The listener is rejected before registration, so the receiver can never be registered
	 * without one.
	 */
	public void registerTabSwitch(Context context, TabSwitchListener listener) {
		if (listener == null)
			throw new NullPointerException("listener must be set");

		tabSwitchListener = listener;
		context.registerReceiver(tabSwitchReceiver, new IntentFilter(ACTION_SWITCH_TAB));
	}

	/**
	 * Android throws if this receiver is not currently registered with the context, so each call
	 * must follow a registerTabSwitch on this instance.
	 */
	public void unregisterTabSwitch(Context context) {
		context.unregisterReceiver(tabSwitchReceiver);
	}

	public static void sendPageChanged(Context context, int position) {
		Intent intent = new Intent(ACTION_PAGE_CHANGED);
		intent.putExtra(EXTRA_POSITION, position);
		context.sendBroadcast(intent);
	}

	private static final String ACTION_PAGE_CHANGED = "com.dalrorio.broadcast.page_chanegd";
	private static final String EXTRA_POSITION = "position";

	public interface PageChangeListener {
		void onPageChanged(int position);
	}

	/**
	 * Same pattern as the tab-switch receiver, but for page changes.
	 */
	private BroadcastReceiver pageChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_PAGE_CHANGED.equals(action))
				pageChangeListener.onPageChanged(intent.getIntExtra(EXTRA_POSITION, -1));
		}
	};

	private PageChangeListener pageChangeListener;

	public void registerPageChange(Context context, PageChangeListener listener) {
		if (listener == null)
			throw new NullPointerException("listener must be set");

		pageChangeListener = listener;
		IntentFilter filter = new IntentFilter(ACTION_PAGE_CHANGED);
		context.registerReceiver(pageChangeReceiver, filter);
	}

	/**
	 * Must pair with registerPageChange on this instance, or Android throws.
	 */
	public void unregisterPageChange(Context context) {
		context.unregisterReceiver(pageChangeReceiver);
	}
}
