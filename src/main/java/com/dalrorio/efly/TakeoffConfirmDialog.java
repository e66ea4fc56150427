/*
 * Slide-to-confirm dialog preset with the takeoff title and message on the default layout
 * (layoutId 0).
 */
package com.dalrorio.efly;

import android.content.Context;

public class TakeoffConfirmDialog extends SlideConfirmDialog {

    public TakeoffConfirmDialog(Context context) {
        super(context, 0, context.getString( R.string.rc_confirm_tko_title ),
                context.getString( R.string.rc_confirm_tko_msg ));
    }
}
