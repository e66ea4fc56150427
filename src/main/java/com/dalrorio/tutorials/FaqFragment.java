/*
 * Points the grouped list at the /tutorial/qa/ locale.txt and manifests.
 */
package com.dalrorio.tutorials;

public class FaqFragment extends ExpandableTutorialFragment {

    @Override
    protected String getLocaleUrl() {
        return getServer() + "/tutorial/qa/locale.txt";
    }

    @Override
    protected String getBaseUrl() {
        return getServer() + "/tutorial/qa/";
    }
}
