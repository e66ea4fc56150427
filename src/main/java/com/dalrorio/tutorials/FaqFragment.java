package com.dalrorio.tutorials;

public class FaqFragment extends ExpandableTutorialFragment {

    @Override
    protected String getLocaleUrl() {
        return "http://www.tutorials.example/tutorial/qa/locale.txt";
    }

    @Override
    protected String getBaseUrl() {
        return "http://www.tutorials.example/tutorial/qa/";
    }
}
