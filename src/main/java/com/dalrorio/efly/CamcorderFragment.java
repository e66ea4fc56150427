/*
 * Abstract fragment holding the camcorder controls. Subclasses inflate the layout in createLayout
 * and assign the three protected views, and onCreateView checks them before wiring the snapshot
 * progress bar's click and the record toggle's touch back to this class. User actions go out to a
 * CamcorderListener as start, stop or snapshot. The host drives the display through showProgress,
 * showRecordButton, setRecording and setElapsedTime. While a listener is set, the toggle's checked
 * state changes only through setRecording, so it mirrors the recording state rather than the last
 * touch.
 */
package com.dalrorio.efly;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dalrorio.device.DeviceUtils;
import com.dalrorio.widget.NumberCircleProgressBar;

public abstract class CamcorderFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * createLayout must assign these three views; onCreateView throws if any is still null.
     */
    protected ToggleButton recordToggle;
    protected NumberCircleProgressBar progressBar;
    protected TextView timeLabel;

    private CamcorderListener listener;

    /**
     * Called from onCreateView; implementations return the inflated root and must assign
     * recordToggle, progressBar and timeLabel first.
     */
    abstract protected View createLayout(LayoutInflater inflater, ViewGroup container);

    interface CamcorderListener{
        void onStartRecording();
        void onStopRecording();
        void onSnapshot();
    }

    public void showProgress(){
        recordToggle.setVisibility(View.INVISIBLE);
        timeLabel.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void setProgress(int progress){
        progressBar.setProgress(progress);
    }

    public void setListener(CamcorderListener listener){
        this.listener = listener;
    }

    public void setProgressEnabled(boolean enabled){
        progressBar.setEnabled(enabled);
    }

    /**
     * Resets the label text to 00:00 but leaves its visibility as showProgress set it;
     * setRecording(true) shows it again.
     */
    public void showRecordButton(){
        resetTime();
        recordToggle.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    public void setElapsedTime(int second){
        timeLabel.setText(DeviceUtils.formatTime(second));
    }

    public void setRecordEnabled(boolean enabled){
        recordToggle.setEnabled(enabled);
    }

    @SuppressLint("SetTextI18n")
    public void resetTime(){
        timeLabel.setText("00:00");
    }

    /**
     * The host calls this to reflect the real recording state; onTouch reads isChecked to choose
     * start or stop, so it must follow each start and stop.
     */
    public void setRecording(boolean on){
        if(on){
            recordToggle.setChecked(true);
            timeLabel.setVisibility(View.VISIBLE);
        }else{
            recordToggle.setChecked(false);
            timeLabel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the progress bar is registered for clicks; a click requests a snapshot and is
        // ignored when no listener is set.
        if(v.equals(progressBar)) {
            if(listener != null)
                listener.onSnapshot();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = createLayout(inflater, container);
        // Fails fast when a subclass layout lacks one of the views, before any listener is set on
        // a null view.
        if(progressBar == null || recordToggle == null || timeLabel == null) {
            throw new IllegalArgumentException("corresponding view should be assigned");
        }
		progressBar.setOnClickListener(this);
        recordToggle.setOnTouchListener(this);
		return rootView;
    }

    /**
     * Returning true stops the toggle's own click handling, so it never flips itself. isChecked()
     * reflects the last setRecording call, not this touch: a touch while it is checked (recording)
     * stops recording, otherwise it starts it. With no listener, false is returned and the default
     * toggling runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on any other view are consumed and ignored.
        if(!v.equals(recordToggle))
            return true;
        if(listener == null)
            return false;
        // The pressed look is set by hand because consuming the event bypasses the toggle's own
        // handling.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setPressed(true);
            return true;
        } else if(event.getAction() == MotionEvent.ACTION_UP) {
            v.setPressed(false);
            if(recordToggle.isChecked())
                listener.onStopRecording();
            else
                listener.onStartRecording();
        }

        return true;
    }
}
