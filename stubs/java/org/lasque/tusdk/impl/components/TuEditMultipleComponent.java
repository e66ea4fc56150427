/*
 * Stand-in for the TuSDK photo editor (org.lasque.tusdk), which no registry serves: a dialog that
 * shows the picture with a button per tool (rotate, black and white, brighten), and hands the
 * edited picture to the delegate on Done.
 */
package org.lasque.tusdk.impl.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.modules.components.TuSdkComponent;
import org.lasque.tusdk.modules.components.edit.TuEditActionType;

import java.util.EnumSet;

public class TuEditMultipleComponent {
    private final Activity activity;
    private final TuSdkComponent.TuSdkComponentDelegate delegate;
    private final Options options = new Options();
    private Bitmap image;
    private boolean autoDismiss;

    public TuEditMultipleComponent(Activity activity, TuSdkComponent.TuSdkComponentDelegate delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    public static class FilterOption {
        /** This editor has no online filters to offer, so there is nothing to turn on or off. */
        public void setEnableOnlineFilter(boolean enable) {
        }
    }

    public static class MultipleOption {
        private boolean saveToAlbum;
        private final EnumSet<TuEditActionType> disabled = EnumSet.noneOf(TuEditActionType.class);

        public void setSaveToAlbum(boolean save) {
            saveToAlbum = save;
        }

        public void disableModule(TuEditActionType type) {
            disabled.add(type);
        }
    }

    public static class Options {
        private final FilterOption filter = new FilterOption();
        private final MultipleOption multiple = new MultipleOption();

        public FilterOption editFilterOption() {
            return filter;
        }

        public MultipleOption editMultipleOption() {
            return multiple;
        }
    }

    public Options componentOption() {
        return options;
    }

    public TuEditMultipleComponent setImage(Bitmap image) {
        this.image = image.copy(Bitmap.Config.ARGB_8888, true);
        return this;
    }

    public TuEditMultipleComponent setAutoDismissWhenCompleted(boolean dismiss) {
        autoDismiss = dismiss;
        return this;
    }

    /** The picture after one use of the tool. */
    static Bitmap apply(TuEditActionType tool, Bitmap source) {
        if (tool == TuEditActionType.TypeRotate) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }
        ColorMatrix colors = new ColorMatrix();
        if (tool == TuEditActionType.TypeFilter) {
            colors.setSaturation(0);
        } else {
            colors.setScale(1.2f, 1.2f, 1.2f, 1f);
        }
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(colors));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }

    public void showComponent() {
        final ImageView preview = new ImageView(activity);
        preview.setAdjustViewBounds(true);
        preview.setImageBitmap(image);
        LinearLayout tools = new LinearLayout(activity);
        String[] labels = {"Rotate", "Black & white", "Brighten"};
        for (final TuEditActionType tool : TuEditActionType.values()) {
            if (options.multiple.disabled.contains(tool)) {
                continue;
            }
            Button button = new Button(activity);
            button.setText(labels[tool.ordinal()]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    image = apply(tool, image);
                    preview.setImageBitmap(image);
                }
            });
            tools.addView(button);
        }
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(preview);
        content.addView(tools);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(content)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delegate.onComponentFinished(null, null, null);
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TuSdkResult result = new TuSdkResult();
                result.image = image;
                if (options.multiple.saveToAlbum) {
                    MediaStore.Images.Media.insertImage(activity.getContentResolver(), image, null, null);
                }
                delegate.onComponentFinished(result, null, null);
                if (autoDismiss) {
                    dialog.dismiss();
                }
            }
        });
    }
}
