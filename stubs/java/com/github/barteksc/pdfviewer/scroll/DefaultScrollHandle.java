/* Stand-in for the PDF viewer library (com.github.barteksc.pdfviewer), which no registry serves. */
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/** A badge showing "page / pages". */
public class DefaultScrollHandle extends TextView implements ScrollHandle {
    public DefaultScrollHandle(Context context) {
        super(context);
        setBackgroundColor(Color.argb(160, 0, 0, 0));
        setTextColor(Color.WHITE);
        setPadding(16, 8, 16, 8);
    }

    @Override
    public void setPage(int page, int pageCount) {
        setText(page + " / " + pageCount);
    }
}
