/*
 * A cancelable dialog that asks the user to confirm by sliding a SlideView. A completed slide
 * reports true; the cancel button, or cancelling the dialog, reports false to an optional
 * OnConfirmListener.
 */
package com.dalrorio.efly;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dalrorio.widget.SlideView;

public class SlideConfirmDialog extends Dialog
    implements DialogInterface.OnCancelListener, View.OnClickListener, SlideView.OnSlideListener {
    /**
     * Three-stop gradient (white, light grey, white) passed as the slider's appearance.
     */
    private static final int[] gradientColors = new int[]
    { Color.argb(255,255,255,255),  Color.argb(255, 225, 225, 225), Color.argb(255,255,255,255) };

    public interface OnConfirmListener {
        void onConfirmResult(Dialog dialog, boolean confirmed);
    }

    /**
     * Optional; while it is null, results are not reported, but the dialog still dismisses.
     */
    private OnConfirmListener listener;

    public SlideConfirmDialog(Context context, int layoutId, String title, String msg) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);


        // A layoutId of 0 selects the default layout. A custom layout must still contain
        // confirm_slider and cancel_button, and also title and message whenever those arguments
        // are non-null.
        if ( layoutId == 0  ) {
            setContentView(R.layout.rc_confirm_dialog);
        } else {
            setContentView(layoutId);
        }
        if ( title != null ) {
            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setText(title);
        }
        if ( msg != null ) {
            TextView msgView = (TextView) findViewById(R.id.message);
            msgView.setText(msg);
        }

        SlideView slider =  (SlideView) findViewById(R.id.confirm_slider);
        Button btn = (Button) findViewById(R.id.cancel_button);
        slider.setAppearance(null, 0, gradientColors);
        slider.setSlideListener(this);
        btn.setOnClickListener(this);

        setOnCancelListener(this);
    }

    @Override
    public void onSlideComplete() {

        // The listener is told before the dialog dismisses.
        if ( listener != null ){
            listener.onConfirmResult(this, true);
        }

        dismiss();
    }

    public void setListener(SlideConfirmDialog.OnConfirmListener listener_in) {
        listener = listener_in;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs for back-press or outside-touch cancels. A plain dismiss does not trigger it, so
        // the slide and button paths report only once.
        if ( listener != null ){
            listener.onConfirmResult(this, false);
        }
    }

    @Override
    public void onClick(View v) {
        // Uses dismiss rather than cancel, so onCancel does not report false a second time.
        if ( listener != null ){
            listener.onConfirmResult(this, false);
        }

        dismiss();
    }
}
