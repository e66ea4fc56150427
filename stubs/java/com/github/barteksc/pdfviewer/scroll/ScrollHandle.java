/* Stand-in for the PDF viewer library (com.github.barteksc.pdfviewer), which no registry serves. */
package com.github.barteksc.pdfviewer.scroll;

public interface ScrollHandle {
    /** page counts from 1 */
    void setPage(int page, int pageCount);
}
