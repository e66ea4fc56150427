/*
 * Shows one gallery item full screen and offers actions on it. The item is a local file under the
 * gallery path, or a remote photo or video reached through the device's URL resolver. Photos load
 * through a FileLoader with a progress display. Videos show a placeholder, and tapping it opens a
 * player. The options menu and the long-press context menu share configureMenu and
 * onMenuItemSelected. Editing moves the unedited file into an "Origin/" folder, and an action mode
 * can show or restore that backup. The bitmap and the close-broadcast receiver are set up in
 * onResume and released in onPause, and deletions report to the host through Callback.
 */
package com.dalrorio.gallery.details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrorio.cache.FileLoader;
import com.dalrorio.cache.ImageCache;
import com.dalrorio.cache.LocalFileLoader;
import com.dalrorio.cache.RemoteFileLoader;
import com.dalrorio.cache.ThumbnailCache;
import com.dalrorio.drone.DeviceInfo;
import com.dalrorio.device.DeviceUtils;
import com.dalrorio.efly.R;
import com.dalrorio.drone.RecorderSet;
import com.dalrorio.share.ResolveInfoAdapter;
import com.dalrorio.storage.StoragePaths;
import com.dalrorio.widget.NumberCircleProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.lasque.tusdk.TuSdkGeeV1;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.components.TuEditMultipleComponent;
import org.lasque.tusdk.modules.components.TuSdkComponent;
import org.lasque.tusdk.modules.components.edit.TuEditActionType;

import tv.danmaku.ijk.media.player.VideoPlayerActivity;
import uk.co.senab.photoview.PhotoViewAttacher;

public class BigImageFragment extends Fragment {

	private static final String TAG = "BigImageFragment";

	/**
	 * Deletes one item off the UI thread; the constructor flag chooses between a file in the
	 * gallery directory and a device-side file reached through urlResolver.
	 */
	private class DeleteTask extends AsyncTask<String, Void, Integer> {

		private boolean local;

		public DeleteTask(boolean local) {
			this.local = local;
		}

		@Override
		protected Integer doInBackground(String... names) {
			return deleteFiles(names);
		}

		/**
		 * Only names[0] is used; the local path is the gallery path with the name appended, so a
		 * bare file name is expected, and the remote branch relies on urlResolver, which
		 * onCreateView sets only for non-local items.
		 */
		protected Integer deleteFiles(String... names) {

			boolean ret = true;

			if (local) {
				File file = new File(StoragePaths.getGalleryPath() + names[0]);
				Log.i(TAG, "## Start delete, file: " + file.getAbsolutePath()
						+ ", " + file.exists());
				ret = file.delete();
			} else {
				Log.i(TAG, "## Start delete remote file: " + names[0]);
				ret = urlResolver.deleteFile(urlResolver.getRemotePath(names[0]));
			}

			// Turns the single outcome into a failure count of 0 or 1.
			return ret ? 0 : 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			onDeleteResult(result);
		}

		/**
		 * Runs on the UI thread; only a successful delete tells the host through notifyDeleted.
		 */
		protected void onDeleteResult(Integer result) {
			super.onPostExecute(result);

			Log.i(TAG, "## delete file fail count:" + result);

			if (result.intValue() > 0) {
				DeviceUtils.showToast(getActivity(), R.string.gallery_operation_failure);
			} else {
				DeviceUtils.showToast(getActivity(), R.string.gallery_operate_completed);
				notifyDeleted();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	private ImageView photoView;
	private TextView hintView;
	private NumberCircleProgressBar progressBar;
	private PhotoViewAttacher photoAttacher;
	private FileLoader fileLoader;
	private String imagePath;// full path
	private String photoName;// only name
	/**
	 * Read from the "local" argument; it picks the loader, the menu resource, the details class
	 * and the delete branch.
	 */
	private boolean isLocal;
	/**
	 * Set only for remote items.
	 */
	private RecorderSet.UrlResolver urlResolver;
	/**
	 * Captured in onPrepareOptionsMenu; the revert action and the editor callback add or remove
	 * the view-origin item through it, so it is null until the options menu has been prepared.
	 */
	private Menu menu;
	/**
	 * The decoded image on screen; set by the load listener and recycled and nulled in onPause,
	 * and download and edit rely on it being loaded.
	 */
	private Bitmap bitmap;
	/**
	 * Set when view-origin starts the action mode; the close broadcast finishes it through this
	 * field.
	 */
	private ActionMode actionMode;
	/**
	 * While active, shows the backup from "Origin/" in place of the current bitmap; ending the
	 * mode puts the current bitmap back.
	 */
	private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

		// Decoded in onCreateActionMode and recycled in onDestroyActionMode, so it lives only as
		// long as the mode.
		private Bitmap originBitmap;

		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.revert: {
				// revertOrigin moves the backup back over imagePath, after which hasOrigin is
				// false, so the view-origin item is removed too.
				if (hasOrigin()) {
					revertOrigin();
				}
				bitmap.recycle();
				// A mutable copy is taken because finish() leads to onDestroyActionMode, which
				// recycles originBitmap and then displays this copy.
				bitmap = originBitmap.copy(Bitmap.Config.ARGB_8888, true);
				menu.removeItem(R.id.action_view_origin);
				actionMode.finish();
				return true;
			}
			}
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			if (!hasOrigin()) {
				// We are using actionmode, so enter implementation directly and
				// there has no original file, then return.
				return false;
			}
			// Decodes the whole backup file on the UI thread.
			originBitmap = BitmapFactory.decodeFile(StoragePaths.getGalleryPath() + "Origin/"
					+ getArguments().getString("photoname"));
			photoView.setImageBitmap(originBitmap);
			if (photoAttacher != null) {
				photoAttacher.update();
			}
			if (getActivity() == null) {
				return false;
			}
			getActivity().getMenuInflater().inflate(
					R.menu.gallery_view_origin_action, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode actionMode) {
			if (originBitmap != null) {
				originBitmap.recycle();
				originBitmap = null;
			}
			// Restores the current bitmap and refreshes the attacher so zoom state matches the new
			// drawable.
			photoView.setImageBitmap(bitmap);
			if (photoAttacher != null) {
				photoAttacher.update();
			}
		}

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			return true;
		}
	};

	/**
	 * Registered in onResume and unregistered in onPause, so only a resumed fragment ends its
	 * action mode on this broadcast.
	 */
	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.dalrorio.broadcast.close_actionmode".equals(intent.getAction())) {
				if (actionMode != null) {
					actionMode.finish();
				}
			}
		}
	};

	/**
	 * Keeps only the ACTION_SEND image handlers whose activity class name contains an entry of
	 * share_apps; an activity that matches two entries is added twice.
	 */
	public List<ResolveInfo> getShareApps() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");
		List<ResolveInfo> resInfo = getActivity().getPackageManager()
				.queryIntentActivities(shareIntent, 0);
		String[] shareApps = getResources().getStringArray(R.array.share_apps);
		List<ResolveInfo> installedApps = new ArrayList<ResolveInfo>();
		for (ResolveInfo info : resInfo) {
			for (String appName : shareApps) {
				if (info.activityInfo.name != null
						&& info.activityInfo.name.contains(appName)) {
					installedApps.add(info);
				}
			}
		}

		return installedApps;
	}

	/**
	 * Implemented by the host; onAttach wires it only when the host is an ImageActivity.
	 */
	interface Callback {

		void onImageDeleted();
	}

	private Callback callback;

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Sends the loaded file to exactly the chosen activity by setting both its package and its
	 * component on the intent.
	 */
	private AdapterView.OnItemClickListener shareItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long l) {
			if (getActivity() == null) {
				return;
			}
			File file = fileLoader.getFile(imagePath);
			// A remote photo is shared from its download, which may not have finished yet.
			if (file == null) {
				DeviceUtils.showToast(getActivity(), R.string.gallery_operation_failure);
				return;
			}

			ResolveInfo info = (ResolveInfo) adapterView
					.getItemAtPosition(position);
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("image/*");
			i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			i.setPackage(info.activityInfo.packageName);
			i.setComponent(new ComponentName(info.activityInfo.packageName,
					info.activityInfo.name));
			getActivity().startActivity(i);
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The cast assumes ImageActivity implements Callback.
		if (activity instanceof ImageActivity) {
			setCallback((Callback) activity);
		}
	}

	/**
	 * Used by both the options and context menus so they offer the same actions; view-origin stays
	 * only while a backup exists, and edit only when the buildin_beautify resource is true.
	 */
	@SuppressWarnings("deprecation")
	private void configureMenu(Menu menu, MenuInflater inflater) {
		if (isLocal) {
			inflater.inflate(R.menu.local_big_image_action, menu);
			if (!hasOrigin()) {
				menu.removeItem(R.id.action_view_origin);
			}
			if (getActivity() != null
					&& !getResources().getBoolean(R.bool.buildin_beautify)) {
				menu.removeItem(R.id.action_edit);
			}
		} else {
			inflater.inflate(R.menu.remote_big_image_action, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return onMenuItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		configureMenu(menu, getActivity().getMenuInflater());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		configureMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_big_image, container,
				false);
		photoView = (ImageView) view.findViewById(R.id.show_photo);
		// Created here and again in onResume, because onPause cleans it up and nulls it.
		photoAttacher = new PhotoViewAttacher(photoView);
		hintView = (TextView) view.findViewById(R.id.download_hint);
		progressBar = (NumberCircleProgressBar) view
				.findViewById(R.id.circle_progressbar);
		// The "photoname" argument is required; without it the fragment throws before any loader
		// is made.
		photoName = getArguments().getString("photoname");
		isLocal = getArguments().getBoolean("local");
		if (photoName == null) {
			throw new NullPointerException(
					"BigImageFragment must have a imgUrl");
		}
		if (isLocal) {
			imagePath = StoragePaths.getGalleryPath() + photoName;
		} else {
			urlResolver = DeviceInfo.getInstance(getActivity()).getUrlResolver();
			// A remote name that is neither photo nor video leaves imagePath null, and loadImage
			// then only shows the hint.
			if (DeviceUtils.isPhoto(photoName)) {
				imagePath = urlResolver.getPhotoUrl(photoName);
			} else if (DeviceUtils.isVideo(photoName)) {
				imagePath = urlResolver.getVideoUrl(photoName);
			}
		}
		fileLoader = isLocal ? new LocalFileLoader(getActivity())
				: new RemoteFileLoader(getActivity());
		fileLoader.setCacheDir(StoragePaths.getCacheDir());
		setHasOptionsMenu(true);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the loader's work for this path; imagePath may be null for an unrecognised
		// remote name.
		fileLoader.release(imagePath);
		unregisterForContextMenu(photoView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return onMenuItemSelected(item);
	}

	/**
	 * Removes the cached thumbnail so the list regenerates it after the file changes; a null
	 * thumbnail file is not treated as an error.
	 */
	private void deleteThumbnail(String path) {
		ThumbnailCache cache = new ThumbnailCache(getActivity());

		File file = cache.getThumbnailFile(path);
		if (file != null && !file.delete()) {
			Log.e(TAG, "delete thumbnail cache failed");
		}
	}

	/**
	 * Once an activity is attached it returns true for every item, including ids it does not
	 * handle.
	 */
	private boolean onMenuItemSelected(MenuItem item) {
		if (getActivity() == null) {
			return false;
		}
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().finish();
			break;
		case R.id.action_detail: {
			FileInfo info;
			if (isLocal) {
				// Local files give EXIF details; remote ones go through RemoteFileInfo, whose
				// constructor can block this UI thread for up to one second.
				info = new ExifFileInfo(imagePath);
				new AttributeFragment().showAttributes(getFragmentManager(),
						info);
			} else {
				info = new RemoteFileInfo(imagePath);
				new AttributeFragment().showAttributes(getFragmentManager(),
						info);
			}
		}
			break;
		case R.id.action_download: {
			// Requires the image to have finished loading, though saveToAlbum copies the loader's
			// file rather than the bitmap.
			if (bitmap != null) {
				saveToAlbum(imagePath);
			} else {
				DeviceUtils
						.showToast(getActivity(), R.string.gallery_operation_failure);
			}
		}
			break;
		case R.id.action_edit: {
			editImage();
		}
			break;
		case R.id.action_share: {
			if (DeviceUtils.isNetworkAvailable(getActivity()))
				shareImage();
			else
				DeviceUtils.showToast(getActivity(), R.string.hint_no_internet);
		}
			break;
		case R.id.action_delete: {
			new DeleteTask(isLocal).execute(new String[] { photoName });
		}
			break;
		case R.id.action_view_origin: {
			// startActionMode returns null when onCreateActionMode declines, which happens when no
			// backup exists.
			actionMode = getActivity().startActionMode(actionModeCallback);
		}
			break;
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The attacher is dropped so onResume can attach a fresh one.
		photoAttacher.cleanup();
		photoAttacher = null;
		if (bitmap != null) {
			// The drawable is cleared before recycling so the view never draws a recycled bitmap.
			photoView.setImageDrawable(null);
			bitmap.recycle();
			// Loaded again on resume.
			bitmap = null;
		}
		getActivity().unregisterReceiver(closeReceiver);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		this.menu = menu;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The attacher must exist before loadImage, which sets tap listeners on it.
		photoAttacher = new PhotoViewAttacher(photoView);
		loadImage();
		getActivity().registerReceiver(closeReceiver,
				new IntentFilter("com.dalrorio.broadcast.close_actionmode"));
	}

	/**
	 * Shows the hint first; videos get a placeholder whose tap opens VideoPlayerActivity with
	 * imagePath as the URI, and other items load through fileLoader.
	 */
	private void loadImage() {
		hintView.setVisibility(View.VISIBLE);

		if (imagePath == null) {
			Log.i(TAG, "no image url,setup view have problem");
			return;
		}

		if (DeviceUtils.isVideo(imagePath)) {
			hintView.setVisibility(View.INVISIBLE);
			photoView.setImageResource(R.drawable.gallery_item_video);
			if (photoAttacher != null) {
				Log.i(TAG, "UI update");
				photoAttacher.update();
				// Videos drop context-menu registration so a long press does not offer photo
				// actions.
				unregisterForContextMenu(photoView);
			}
			photoAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float x, float y) {
					if (getActivity() == null) {
						return;
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClass(getActivity(), VideoPlayerActivity.class);
					intent.setDataAndType(Uri.parse(imagePath), "video/*");
					startActivity(intent);
				}
			});
		} else {
			fileLoader.load(imagePath, true, new FileLoader.LoadListener() {
				@Override
				public void onProgress(int percent) {
					// Only the first progress update swaps the hint for the progress bar.
					if (progressBar.getVisibility() == View.INVISIBLE) {
						progressBar.setVisibility(View.VISIBLE);
						hintView.setVisibility(View.INVISIBLE);
					}
					progressBar.setProgress(percent);
				}

				@Override
				public void onLoaded(final Bitmap target, String path) {
					// A null target means the load failed, and the hint switches to the failure
					// text.
					if (target != null) {
						bitmap = target;
						photoView.setImageBitmap(target);
						hintView.setVisibility(View.INVISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
						if (photoAttacher != null) {
							photoAttacher.update();
							// Tapping the photo toggles the action bar
							photoAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
								@Override
								public void onViewTap(View view, float x, float y) {
									if (getActivity() == null
											|| getActivity().getActionBar() == null) {
										return;
									}

									if (getActivity().getActionBar()
											.isShowing()) {
										getActivity().getActionBar().hide();
									} else {
										getActivity().getActionBar().show();
									}
								}
							});

							photoAttacher
									.setOnLongClickListener(new View.OnLongClickListener() {
										@Override
										public boolean onLongClick(View view) {
											if (getActivity() != null) {
												getActivity().openContextMenu(
														photoView);
											}
											return true;
										}
									});
							// Registration is what lets the long-press openContextMenu show
							// configureMenu's items.
							registerForContextMenu(photoView);
						}
					} else {
						hintView.setText(R.string.gallery_loading_failed);
						hintView.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.INVISIBLE);
					}
				}
			});
		}
	}

	/**
	 * Copies the loader's file into the gallery directory under the photo name, then asks the
	 * media scanner to index it; success is reported only at end of stream, any exception shows
	 * the failure toast, and both streams are closed in finally.
	 */
	private void saveToAlbum(String src) {

		if (getActivity() == null) {
			return;
		}
		File file = fileLoader.getFile(src);

		if (file == null) {
			DeviceUtils.showToast(getActivity(), R.string.gallery_operation_failure);
			return;
		}
		DeviceUtils.makeDirs(StoragePaths.getGalleryPath());
		String path = StoragePaths.getGalleryPath() + getArguments().getString("photoname");
		FileInputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			inputStream = new FileInputStream(file);
			outputStream = new FileOutputStream(path);
			int readLength = 0;
			// Chunks are 50 × 1024 = 51200 bytes.
			byte[] buffer = new byte[50 * 1024];
			while (true) {
				readLength = inputStream.read(buffer, 0, 50 * 1024);
				if (readLength != -1) {
					outputStream.write(buffer, 0, readLength);
				} else {
					MediaScannerConnection.scanFile(getActivity(),
							new String[] { path }, null, null);
					DeviceUtils.showToast(getActivity(), R.string.gallery_operation_success);
					return;
				}
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException:" + e.getMessage());
			DeviceUtils.showToast(getActivity(), R.string.gallery_operation_failure);
		} catch (IOException e) {
			Log.e(TAG, "IOException:" + e.getMessage());
			DeviceUtils.showToast(getActivity(), R.string.gallery_operation_failure);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Moves the current file into "Origin/" under the same name only if no backup exists yet, so
	 * after repeated edits the backup is still the first unedited version.
	 */
	private void backupOrigin() {
		DeviceUtils.makeDirs(StoragePaths.getGalleryPath() + "Origin/");
		File originFile = new File(StoragePaths.getGalleryPath() + "Origin/"
				+ getArguments().getString("photoname"));
		File file = new File(imagePath);
		if (originFile.exists()) {
			Log.i(TAG, "origin file existed");
			return;
		}
		// A failed rename is only logged; the edit still goes on to overwrite imagePath.
		if (!file.renameTo(originFile)) {
			Log.e(TAG, "move file failed");
		}
	}

	/**
	 * Moves the backup back over imagePath, then drops the thumbnail and clears the shared image
	 * cache so stale decodes are not shown.
	 */
	private void revertOrigin() {
		File file = new File(imagePath);
		File originFile = new File(StoragePaths.getGalleryPath() + "Origin/"
				+ getArguments().getString("photoname"));
		if (!originFile.renameTo(file)) {
			Log.e(TAG, "revert file failed");
		}
		deleteThumbnail(imagePath);
		// clear image cache
		ImageCache.getInstance().clear();
	}

	/**
	 * The backup file's presence is the only marker that the item has been edited.
	 */
	private boolean hasOrigin() {
		File originFile = new File(StoragePaths.getGalleryPath() + "Origin/"
				+ getArguments().getString("photoname"));
		return originFile.exists();
	}

	/**
	 * Edits the current bitmap. backupOrigin runs before result.image overwrites imagePath, and
	 * only when an image came back. Online filters, saving to the
	 * album and the skin module are turned off.
	 */
	private void editImage() {
		TuSdkComponent.TuSdkComponentDelegate delegate = new TuSdkComponent.TuSdkComponentDelegate() {
			@SuppressWarnings("deprecation")
			@Override
			public void onComponentFinished(TuSdkResult result, Error error,
					TuFragment lastFragment) {
				if (getActivity() == null) {
					return;
				}

				if (result != null) {
					if (result.image != null) {
						backupOrigin();
						File file = new File(imagePath);
						// Writes the edited image to imagePath, whose old content backupOrigin has
						// just moved away.
						DeviceUtils.saveBitmap(result.image, true, file);
						deleteThumbnail(imagePath);
						// clear image cache
						ImageCache.getInstance().clear();
						// Adds view-origin at order 100 to the stored menu so the new backup can
						// be viewed at once.
						menu.add(0, R.id.action_view_origin, 100,
								R.string.gallery_view_origin)
								.setShowAsAction(
										MenuItem.SHOW_AS_ACTION_ALWAYS);
					}
				}
			}
		};

		// The editor starts from the loaded bitmap, so editing needs a finished load.
		TuEditMultipleComponent multipleCommponent = TuSdkGeeV1
				.editMultipleCommponent(getActivity(), delegate);
		multipleCommponent.componentOption().editFilterOption()
				.setEnableOnlineFilter(false);
		multipleCommponent.componentOption().editMultipleOption()
				.setSaveToAlbum(false);
		multipleCommponent.componentOption().editMultipleOption()
				.disableModule(TuEditActionType.TypeSkin);
		multipleCommponent.setImage(bitmap).setAutoDismissWhenCompleted(true)
				.showComponent();
	}

	/**
	 * Lays out share targets in a 3-column grid; spacing of 10 and 15 dp is scaled by density, so
	 * at density 2.0 it is 20 and 30 px, and the padding uses the horizontal value on all sides.
	 */
	private void shareImage() {
		if (getActivity() == null) {
			return;
		}
		GridView gv = new GridView(getActivity());
		gv.setNumColumns(3);
		final float scale = getResources().getDisplayMetrics().density;
		int horizontalSpacing = (int) (10 * scale);
		int verticalSpacing = (int) (15 * scale);
		gv.setHorizontalSpacing(horizontalSpacing);
		gv.setVerticalSpacing(verticalSpacing);
		gv.setPadding(horizontalSpacing, horizontalSpacing, horizontalSpacing,
				horizontalSpacing);
		List<ResolveInfo> resInfos = getShareApps();
		// With no matching apps only a toast is shown and no dialog is built.
		if (resInfos.size() == 0) {
			DeviceUtils.showToast(getActivity(), R.string.gallery_no_share_apps);
			return;
		}
		gv.setAdapter(new ResolveInfoAdapter(resInfos));
		gv.setOnItemClickListener(shareItemClickListener);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(gv)
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		builder.create().show();
	}

	private void notifyDeleted() {
		if (callback != null) {
			callback.onImageDeleted();
		}
	}
}
