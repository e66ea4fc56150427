/*
 * Grid cell that inflates the gallery item layout into itself and implements Checkable, so a grid
 * in multiple-choice mode can mark it; the checked flag is mirrored by showing or hiding the
 * check-mark image.
 */
package com.dalrorio.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalrorio.efly.R;

public class CheckableGalleryItem extends RelativeLayout implements Checkable {
    private boolean checked;
    private ImageView checkMark;

    public CheckableGalleryItem(Context context) {
        this(context, null, 0);
    }

    public CheckableGalleryItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = LayoutInflater.from(context);

        inflater.inflate(R.layout.gallery_item, this);
        checkMark = (ImageView)findViewById(R.id.image_check);

        checked = false;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * INVISIBLE rather than GONE keeps the cell's layout the same in both states.
     */
    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        if(checked){
            checkMark.setVisibility(View.VISIBLE);
        }else{
            checkMark.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void toggle() {
        setChecked(!checked);

    }
}
