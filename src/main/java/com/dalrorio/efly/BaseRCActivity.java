package com.dalrorio.efly;

/**
 * Base of the two-stick flight screen; all it needs is in FlyBaseActivity.
 */
public abstract class BaseRCActivity extends FlyBaseActivity {
}
