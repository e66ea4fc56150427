package com.dalrorio.efly;

import android.app.Application;

public class eFlyApplication extends Application {
}
