/*
 * Loads a tutorial list in two network steps through FileCache: locale.txt through localeCallback,
 * then a manifest picked by loadManifest through manifestCallback. Both steps end in showContent
 * or showError. When the device is offline, or a download fails for a reason other than 404, the
 * cached copy of the same url is used instead. The languages list and localeFolder carry state
 * from the first step into the 404 fallback in loadFallbackManifest. Subclasses supply the urls
 * and item handling, and when expandable is true they also build and fill the list themselves.
 */
package com.dalrorio.tutorials;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.dalrorio.device.DeviceUtils;
import com.dalrorio.device.download.FileCache;
import com.dalrorio.efly.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 每种Tutorial（当前共有3种，视频，手册，FAQ）都使用一个BaseTutorialFragment实现。
 *
 * 启动加载的时候，首先使用getLocaleUrl()拉取locale.txt文件。
 * 该文件列出目前支持的所有的tutorial语言。
 * 在支持的语言列表中查找当前手机语言。如果找到，则使用这个语言加上品牌后缀的文件夹，拼接出manifest.txt的url,拉取和展示。
 * 如果没有找到该语言，则使用带品牌前缀的manifest.txt。
 * 如果带品牌的manifest返回404，则退回到不带品牌的manifest.txt。
 *
 * 只要找到了一个可以加载的文件来显示，就加载文件中的内容来展示。
 *
 * manifest.txt中的内容以逗号分隔，每行的第一列为说明文字，第二列为文件的url。
 */
public abstract class BaseTutorialFragment extends Fragment implements OnClickListener {
	protected ExpandableListView listView;
	protected ProgressBar progressBar;
	protected TextView emptyView;
	/**
	 * Language folder matched in locale.txt by loadManifest, such as zh. loadFallbackManifest
	 * reuses it to build the unbranded path zh/manifest.txt.
	 */
	private String localeFolder;
    private OnGroupClickListener groupClickListener = new OnGroupClickListener() {

		@Override
		public boolean onGroupClick(
				ExpandableListView parent, final View v,
				int groupPosition, long id) {
			TutorialItem item = (TutorialItem)parent.getItemAtPosition(groupPosition);
			// An entry whose url reads null (in any case, with spaces trimmed) is not passed to
			// onItemSelected. Returning false lets the list handle the click as usual.
			if (!"null".equalsIgnoreCase(item.url.trim())) {
				onItemSelected(item);
			}
			return false;
		}
	};

	protected List<TutorialItem> items = new ArrayList<TutorialItem>();
	
	// loaded from  locale.txt, to store current support languages
	private List<String> languages = new ArrayList<String>();

    // false if this fragment shows the manifest items with a TutorialListAdapter
    // true if sub-classes set up and populate the ExpandableListView themselves
	protected boolean expandable = false;

	/** The tutorial server: the system property tutorial.server, by default the real one. */
	protected static String getServer() {
		return System.getProperty("tutorial.server", "http://www.tutorials.example");
	}

	protected abstract String getLocaleUrl();
	/**
	 * Must end with a slash, because manifest names are appended directly, as in base +
	 * "manifest.txt".
	 */
	protected abstract String getBaseUrl();
	protected void onItemSelected(TutorialItem item) {
	}

	/**
	 * Hooks used only when expandable is true: setupListView is called from onCreateView, and
	 * populateListView is called from showContent with the manifest file.
	 */
	protected void setupListView(ExpandableListView listView) {}
	protected void populateListView(ExpandableListView listView, File file) {}

	private FileCache.FileCacheListener localeCallback = new FileCache.FileCacheListener() {

		@Override
		public void onSuccess(File file) {
			loadManifest(file);
		}

		@Override
		public void onError(String request, String error) {
			// A failed locale download falls back to the cached copy for the same url. When there
			// is none, the error view is shown.
			String url = getLocaleUrl();
			FileCache fc = FileCache.getInstance(getActivity());
			File file = fc.getCachedFile(url);
			if (file == null) {
				showError();
				return;
			}
			loadManifest(file);
		}};

	private FileCache.FileCacheListener manifestCallback = new FileCache.FileCacheListener() {

		@Override
		public void onSuccess(File file) {
			showContent(file);
		}

		@Override
		public void onError(String request, String error) {
			Log.i("OnlineListFragment", "req url:" + request + " reason:" + error);
			// A failure other than a 404, such as a timeout, shows the cached copy of this same
			// manifest. The literal comparison is false, so a 404 always goes to the else branch.
			if ("global".equals("acme") || !error.contains("404")) {
				FileCache fc = FileCache.getInstance(getActivity());
				// The copy cached by the last load of the same manifest.
				String url = request;
				File file = fc.getCachedFile(url);
				if (file == null) {
					showError();
				} else {
					showContent(file);
				}
			} else {
				// Only a 404 on a branded url falls back to the unbranded manifest. A 404 on the
				// default unbranded url shows the error view, so the fallback happens at most
				// once.
				if (request.contains("acme")) {
					loadFallbackManifest();
				} else {
					showError();
				}
			}
		}};

	/**
	 * Appends every line of locale.txt as a language code, unchanged, so stray spaces prevent a
	 * match. A read error is printed, and the lines already read are kept.
	 */
	private void loadLanguages(File file) {

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String strLine;
			while ((strLine = reader.readLine()) != null)   {
				languages.add(strLine);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) { }
			}
		}

	}

	/**
	 * Second try after a 404 on the branded manifest. It uses the same language match without the
	 * brand suffix: zh/manifest.txt instead of zh_acme/manifest.txt, or manifest.txt instead of
	 * acme_manifest.txt.
	 */
	private void loadFallbackManifest() {
		// A callback can arrive after the fragment is detached, and without an activity there are
		// no resources or cache to use.
		if (getActivity() == null) {
			return;
		}
		Locale locale = getActivity().getResources().getConfiguration().locale;
		String strLocale = locale.getLanguage();
		int i = 0;
		for (; i < languages.size(); i++) {
			if (languages.get(i).equalsIgnoreCase(strLocale)) {
				break;
			}
		}

		String s = getBaseUrl();

		String path;
		if (i >= languages.size()) {
			path = s + "manifest.txt";
		} else {
			path = s + localeFolder + File.separator + "manifest.txt";
		}
		Log.i("OnlineListFragment", "fail back mainfest path:" + path);


		FileCache fc = FileCache.getInstance(getActivity());
		if (!DeviceUtils.isNetworkAvailable(getActivity())) {
			File file = fc.getCachedFile(path);
			if (file == null) {
				showError();
			} else {
				showContent(file);
			}
		} else {
			// The result comes back through manifestCallback, so a 404 here reaches its onError
			// with an unbranded url.
			fc.download(path, manifestCallback);
		}
	}

	/**
	 * Each line is title,url, and only lines that split into exactly two fields become items. For
	 * example, a,b,c is skipped, and so is Title, because split drops the trailing empty field.
	 */
	private void loadItems(File file) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String strLine;
			while ((strLine = reader.readLine()) != null)   {
				String[] lines = strLine.split(",");
				if (lines.length == 2) {
					TutorialItem item = new TutorialItem(lines[0], lines[1]);
					items.add(item);
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) { }
			}
		}
	}

	/**
	 * Worked example: locale.txt lists en and zh and the phone language is zh. The loop stops at i
	 * = 1, localeFolder becomes zh, and the path is base + zh_acme/manifest.txt. With no match, i
	 * ends equal to languages.size().
	 */
	protected void loadManifest(File file) {
		if (getActivity() == null) {
			return;
		}
		loadLanguages(file);
		Locale locale = getActivity().getResources().getConfiguration().locale;
		String strLocale = locale.getLanguage();
		int i = 0;
		for (; i < languages.size(); i++) {
			if (languages.get(i).equalsIgnoreCase(strLocale)) {
				break;
			}
		}

		String s = getBaseUrl();
		String flavorManifest = "acme_manifest.txt";

		String path;
		// No supported language matched. The literal comparison is false, so the branded
		// acme_manifest.txt at the base url is chosen.
		if (i >= languages.size()) {
			if ("global".equals("acme")) {
				path = s + "manifest.txt";
			} else {
				path = s + flavorManifest;
			}
		} else {
			// Saved before the suffix is added, so that the fallback can build the unbranded
			// folder name.
			localeFolder = languages.get(i);
			String folder = localeFolder;
			if (!"global".equals("acme")) {
				folder = localeFolder + "_" + "acme";
			}
			path = s + folder + File.separator + "manifest.txt";
		}
		Log.i("OnlineListFragment", "mainfest path:" + path);


		FileCache fc = FileCache.getInstance(getActivity());
		// When offline, the download is skipped and the cached manifest for this exact path is
		// used, if there is one.
		if (!DeviceUtils.isNetworkAvailable(getActivity())) {
			File mainfest = fc.getCachedFile(path);
			if (mainfest == null) {
				showError();
			} else {
				showContent(mainfest);
			}
		} else {
			fc.download(path, manifestCallback);
		}
	}

	protected void showError() {
		progressBar.setVisibility(View.INVISIBLE);
		listView.setVisibility(View.INVISIBLE);
		emptyView.setVisibility(View.VISIBLE);
	}
	
	protected void showContent(File file) {
		emptyView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		listView.setVisibility(View.VISIBLE);
		
		// Flat list: parse the title,url rows into items and bind a new adapter. Otherwise the
		// subclass reads the file itself.
		if (!expandable) {
			// A view made again loads the manifest again.
			items.clear();
			loadItems(file);
			TutorialListAdapter adapter = new TutorialListAdapter(items);
			listView.setAdapter(adapter);
		} else {

            populateListView(listView, file);
		}
	}
	
	@Override
	public void onClick(View v) {
		// A tap on the error text retries from locale.txt. When offline, the tap does nothing and
		// the error text stays.
		if (v.equals(emptyView)) {
			FileCache fc = FileCache.getInstance(getActivity());
			if (DeviceUtils.isNetworkAvailable(getActivity())) {
				fc.download(getLocaleUrl(), localeCallback);
				emptyView.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				return;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_tutorial_videos, container, false);

		listView = (ExpandableListView) view.findViewById(R.id.list);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		emptyView = (TextView) view.findViewById(R.id.refresh);
		emptyView.setOnClickListener(this);
		// The subclass constructor has already set expandable by this point. The flat list hides
		// group arrows and treats each group tap as a selection.
		if (!expandable) {
			listView.setGroupIndicator(null);
			listView.setOnGroupClickListener(groupClickListener);
		} else {
			setupListView(listView);
		}

		FileCache fc = FileCache.getInstance(getActivity());
		String locale = getLocaleUrl();
        // When online, locale.txt is downloaded every time. When offline, the cached copy drives
        // the same manifest choice.
        if (DeviceUtils.isNetworkAvailable(getActivity())) {
            fc.download(locale, localeCallback);
        } else {
            File file = fc.getCachedFile(locale);
            if (file == null) {
                showError();
            } else {
                loadManifest(file);
            }
        }

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Page end and page start are keyed by the concrete subclass name, so each tutorial type
		// is counted as its own page.
		StatService.onPageEnd(getActivity(), getClass().getSimpleName());
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onPageStart(getActivity(), getClass().getSimpleName());
	}
}
