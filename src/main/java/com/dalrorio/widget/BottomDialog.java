/*
 * Shows a bottom-anchored choice sheet with a title row, two option rows and a cancel row. The
 * constructor inflates the layout into a separate Dialog and shows it at once. Taps on the title
 * and the two options go to the listener given to setListener, and cancel closes the sheet. The
 * outer BottomDialog object is never shown by this code; it holds the listener and is handed back
 * in each callback so the caller can call dismissDialog.
 */
package com.dalrorio.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyboardShortcutGroup;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalrorio.efly.R;

import java.util.List;

public class BottomDialog extends Dialog {
    private TextView titleView;
    private TextView oneView;
    private TextView twoView;
    private TextView cancelView;
    private BottomDialogListener listener;
    /**
     * The window that is actually displayed, built with the bottom style in createAndShow;
     * dismissDialog and the cancel row act on this, not on the outer instance.
     */
    private Dialog dialog;

    public BottomDialog(Context context) {
        super(context);

        createAndShow();
    }

    @SuppressLint("InflateParams")
    private void createAndShow() {
        dialog = new Dialog(getContext(), R.style.BottomDialogStyle);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_bottom, null);
        titleView = (TextView) view.findViewById(R.id.tv_dialog_title);
        oneView = (TextView) view.findViewById(R.id.tv_dialog_one);
        twoView = (TextView) view.findViewById(R.id.tv_dialog_two);
        cancelView = (TextView) view.findViewById(R.id.tv_dialog_cancel);
        // Every row gets its own instance of the same handler, which tells them apart by view id.
        titleView.setOnClickListener(new BottomDialogClickListener());
        oneView.setOnClickListener(new BottomDialogClickListener());
        twoView.setOnClickListener(new BottomDialogClickListener());
        cancelView.setOnClickListener(new BottomDialogClickListener());

        dialog.setContentView(view);
        // getWindow can return null, so sizing is skipped rather than failing; the sheet is still
        // shown with default layout.
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setGravity( Gravity.BOTTOM);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            Display display = dialogWindow.getWindowManager().getDefaultDisplay();
            // The width is 95% of the display width, cut to whole pixels. For example, 1080 px
            // gives 1026. With bottom gravity, a y of 20 raises the sheet 20 px above the bottom
            // edge.
            lp.width = (int) (display.getWidth() * 0.95);
            lp.y = 20;
            dialogWindow.setAttributes(lp);
        }

        dialog.show();
    }

    public void dismissDialog() {
        // The isShowing check means repeated calls, or calls after the cancel row has closed the
        // sheet, do nothing.
        if(dialog!=null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void setListener(BottomDialogListener listener) {
        this.listener = listener;
    }

    public interface  BottomDialogListener {
        void onTitleClick(BottomDialog dialog);
        void onOneClick(BottomDialog dialog);
        void onTwoClick(BottomDialog dialog);
    }

    /**
     * Maps the clicked view's id to an action. Cancel is handled here directly, while the other
     * three rows call the listener with the outer BottomDialog.
     */
    private class BottomDialogClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            switch (viewId) {
                case R.id.tv_dialog_title:
                    listener.onTitleClick(BottomDialog.this);
                    break;
                case R.id.tv_dialog_one:
                    listener.onOneClick(BottomDialog.this);
                    break;
                case R.id.tv_dialog_two:
                    listener.onTwoClick(BottomDialog.this);
                    break;
                case R.id.tv_dialog_cancel:
                    dialog.dismiss();
                    break;
            }
        }
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {

    }
}
