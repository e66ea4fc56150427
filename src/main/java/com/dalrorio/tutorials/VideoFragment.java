/*
 * Opens the chosen tutorial video in TutorialVideoActivity and names the server paths of the video
 * list and its locale file.
 */
package com.dalrorio.tutorials;

import android.content.Intent;
import android.net.Uri;

public class VideoFragment extends BaseTutorialFragment {
	@Override
	protected void onItemSelected(TutorialItem item) {
		// The fragment may be detached when the tap arrives, and then there is no context for the
		// intent.
		if (getActivity() == null) {
			return;
		}

		Intent intent = new Intent(getActivity(), TutorialVideoActivity.class);
		// The item's url goes to the activity as the intent's data.
		intent.setData(Uri.parse(item.url));
		startActivity(intent);
	}

	@Override
	protected String getLocaleUrl() {
		return getServer() + "/tutorial/videos/locale.txt";
	}

	@Override
	protected String getBaseUrl() {
		return getServer() + "/tutorial/videos/";
	}
}
