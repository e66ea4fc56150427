package com.dalrorio.tutorials;

class TutorialItem {
    // the display text of list
     String title;
    // the tutorial url
     String url;

    TutorialItem(String t, String u) {
        title = t;
        url = u;
    }
}
