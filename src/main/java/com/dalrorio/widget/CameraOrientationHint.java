/*
 * Pops a centred, long-duration toast whose image shows which way the drone faces, based on the
 * drone-face value in the app settings. A single static toast is kept, so each call cancels the
 * previous hint before showing the new one.
 */
package com.dalrorio.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalrorio.efly.R;
import com.dalrorio.settings.AppSettings;

public class CameraOrientationHint {
    /**
     * Shared by every call so a new hint replaces, rather than queues behind, the one still on
     * screen.
     */
    private static Toast toast;

    public static void show(Context context) {
        int face = AppSettings.getInstance(context).getDroneFace();

        if (toast != null) {
            toast.cancel();
        }

        toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        View view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.camera_orientation_hint, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.camera_orientation_hint);
        // A face value of 0 selects the forwards image; any other value selects the face-me image.
        imageView.setImageResource(
                face == 0 ? R.drawable.hint_face_forwards : R.drawable.hint_face_me
        );
        toast.setView(imageView);

        toast.show();
    }
}
