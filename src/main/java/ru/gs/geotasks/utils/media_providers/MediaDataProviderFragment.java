/*
 * Shows a bottom panel for attaching photos, videos, sounds, files, users, issues and map points
 * to a message, and records the choices in a MediaDataKeeper. Each attach button starts a camera,
 * recorder, system picker or map screen, or opens a multi-choice dialog. Results come back through
 * onActivityResult, which sorts the returned URIs into the keeper's lists and then refreshes the
 * bottom button and the parent through ParentFragmentInteraction. A horizontal strip of recent
 * gallery images lets the user tick photos for the keeper's hot photo list. The parent hands over
 * its keeper and callback with setUpFragment, and showMediaDataProviderFragmentView and
 * hideMediaDataProviderFragmentView slide the panel in and out while hiding and restoring the soft
 * keyboard.
 */
package ru.gs.geotasks.utils.media_providers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.gs.geotasks.ApplicationPermission;
import ru.gs.geotasks.BaseActivity;
import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.IssueMapActivity;
import ru.gs.geotasks.issue.fieldblocks.media.FileInformation;
import ru.gs.geotasks.issue.fieldblocks.media.MediaManager;
import ru.gs.geotasks.map.MapWithSeveralPointsActivity;
import ru.gs.geotasks.tables.BasePoint;
import ru.gs.geotasks.tables.JIssue;
import ru.gs.geotasks.tables.JUser;
import ru.gs.geotasks.utils.parcelable.ParcelableLong;

public class MediaDataProviderFragment extends Fragment implements
		AdapterForHotGallery.FragmentInteraction {
	/**
	 * Argument key for an issue id. onStart attaches that issue to the keeper once, then removes
	 * the key.
	 */
	public static final String MEDIA_DATA_PROVIDER_ISSUE_ID = "MEDIA_DATA_PROVIDER_ISSUE_ID";

	/**
	 * Preferences key for the absolute path of the file the camera is asked to write. The camera
	 * result intent is not read for a path, so onActivityResult gets the path from here.
	 */
	private static final String CAPTURED_PATH_KEY = "CAPTURED_PATH_KEY";

	/**
	 * Request codes must stay distinct, because onActivityResult picks the handler by code alone.
	 */
	private static final int CAMERA_PHOTO_REQUEST_CODE = 11;
	private static final int CAMERA_VIDEO_REQUEST_CODE = 12;
	private static final int RECORD_AUDIO_REQUEST_CODE = 13;
	private static final int GALLERY_PHOTO_VIDEO_REQUEST_CODE = 10;
	private static final int GALLERY_AUDIO_REQUEST_CODE = 14;
	private static final int FILES_REQUEST_CODE = 15;

	private static final int POINT_REQUEST_CODE = 16;

	/**
	 * Both lists stay null until the async database queries started in onStart deliver them. The
	 * users and issues pickers show an error while they are null or empty.
	 */
	private ArrayList<JUser> usersFromDb;
	private ArrayList<JIssue> issuesFromDb;

	private TextView mHideViewOrSendMessageTextView;
	private ImageButton mHideViewOrSendMessageButton;
	private AdapterForHotGallery mAdapterForHotGallery;

	private ParentFragmentInteraction mFragmentInteraction;
	private RecyclerView mHotGalleryRecyclerView;

	private ArrayList<String> mImageUrls;
	private View mTopView;
	/**
	 * Set by hideKeyboard from the result of hiding the soft input. showKeyboard reopens the
	 * keyboard only when this is true.
	 */
	private boolean mIsKeyboardWasShown;
	private MediaDataKeeper mMediaDataKeeper;

	/**
	 * Stores the issue id in the arguments so it can be attached to the keeper once the issue list
	 * has loaded in onStart.
	 */
	public static MediaDataProviderFragment newInstance(long issueId) {
		MediaDataProviderFragment mediaDataProviderFragment = MediaDataProviderFragment.newInstance();
		Bundle bundle = new Bundle();
		bundle.putLong(MEDIA_DATA_PROVIDER_ISSUE_ID, issueId);
		mediaDataProviderFragment.setArguments(bundle);
		return mediaDataProviderFragment;
	}

	public static MediaDataProviderFragment newInstance() {
		return new MediaDataProviderFragment();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results change nothing, so the keeper, the button and the parent all
		// stay as they were.
		if (resultCode == Activity.RESULT_OK) {
			if (mMediaDataKeeper != null) {
				switch (requestCode) {
					case CAMERA_PHOTO_REQUEST_CODE: {
						// The path was saved before the camera started. An empty path or a missing
						// file means no photo was written, and then nothing is added.
						String capturedPath = MyApp.getInstance().getDefaultPreferences().getString(CAPTURED_PATH_KEY, "");
						if (!capturedPath.isEmpty()) {
							File file = new File(capturedPath);
							if (file.exists()) {
								mMediaDataKeeper.addPhotoPath(capturedPath);
							}
						}
						break;
					}
					case GALLERY_PHOTO_VIDEO_REQUEST_CODE:
					case CAMERA_VIDEO_REQUEST_CODE: {

						// The gallery picker and the video camera share this branch because both
						// return content URIs that may hold either images or videos. Each URI is
						// classified on its own.
						for (String filePath : getPickedPaths(data)) {
							String mimeType = FileInformation.getMimeType(filePath);
							Log.d(this.toString(), requestCode + " " + mimeType + " " + filePath);
							// a video mime type or "video" in the path marks the item as video
							if ((mimeType != null && mimeType.contains("video") || filePath.contains("video"))) {
								mMediaDataKeeper.addVideoPath(filePath);
							} else {
								mMediaDataKeeper.addPhotoPath(filePath);
							}
						}

						break;
					}
					case RECORD_AUDIO_REQUEST_CODE: {
						// The recorder returns a single URI in getData, which is stored as is.
						mMediaDataKeeper.addSoundPath(data.getData().toString());
						break;
					}
					case FILES_REQUEST_CODE: {
						for (String path : getPickedPaths(data)) {
							mMediaDataKeeper.addFilePath(path);
						}
						break;
					}
					case GALLERY_AUDIO_REQUEST_CODE: {
						for (String path : getPickedPaths(data)) {
							mMediaDataKeeper.addSoundPath(path);
						}
						break;
					}
					// A result with this code carries complete lists for every attachment kind,
					// and these replace the keeper's contents wholesale rather than being
					// appended.
					case 100: {
						setDataToKeeper(data);
                        break;
                    }
                    case POINT_REQUEST_CODE: {
                        String pointAddress = data.getStringExtra("marker_title");
                        // The zoom falls back to 0 when the extra is absent. A result without
                        // coordinates adds no point, even when it has an address.
                        Integer pointZoom = data.getIntExtra("marker_zoom", 0);
                        LatLng pointCoordinates = data.getParcelableExtra("marker_lat_lng");

                        if (pointCoordinates != null) {
                            mMediaDataKeeper.addPoint(new BasePoint(pointCoordinates, pointAddress, pointZoom));
                        }
                        break;

                    }
                }
            }
            // Runs for every OK result, even when there is no keeper, so the button text reflects
            // the current attachment count.
            showSendButtonIfNeeded();

			if (mFragmentInteraction != null) {
				mFragmentInteraction.updateMediaKeeperUI(mMediaDataKeeper);
			}
		}
	}

	/**
	 * Each setter receives whatever the intent holds under its key, including null for a missing
	 * key. Issues come back only as ids, so they are resolved against issuesFromDb. The hot
	 * gallery ticks are then synced to the restored hot photo list.
	 */
	private void setDataToKeeper(Intent data) {
		mMediaDataKeeper.setHotPhotoList(data
				.getStringArrayListExtra("HOT_PHOTOS_DATA_LIST_KEY"));
		mMediaDataKeeper.setPhotoList(data
				.getStringArrayListExtra("PHOTOS_DATA_LIST_KEY"));
		mMediaDataKeeper.setVideoList(data
				.getStringArrayListExtra("VIDEO_PATHS_LIST_KEY"));
		mMediaDataKeeper.setSoundList(data
				.getStringArrayListExtra("SOUNDS_PATHS_LIST_KEY"));
		mMediaDataKeeper.setFileList(data
				.getStringArrayListExtra("FILES_PATHS_LIST_KEY"));
		mMediaDataKeeper.setPointList(data
				.getParcelableArrayListExtra("POINTS_LIST_KEY"));

		ArrayList<ParcelableLong> listOfIssuesParcelables = data
				.getParcelableArrayListExtra("ISSUES_IDS_LIST_KEY");

		ArrayList<Long> listOfIssuesIds = ParcelableLong
				.getLongListFromParcelableLongList(listOfIssuesParcelables);
		setMediaDataKeeperIssuesByIds(listOfIssuesIds);
		if (mFragmentInteraction != null) {
			mFragmentInteraction.updateMediaKeeperUI(mMediaDataKeeper);
		}
		mAdapterForHotGallery.updateCheckedItems(mMediaDataKeeper.getHotPhotoList());
	}

	/**
	 * A single pick arrives in getData, and a multiple pick arrives in ClipData. When getData is
	 * set, ClipData is ignored. When neither is set, the list is empty, and the caller's loop adds
	 * nothing.
	 */
	private List<String> getPickedPaths(Intent data) {
		List<String> paths = new ArrayList<>();
		if (data.getData() != null) {
			paths.add(data.getData().toString());
		} else if (data.getClipData() != null) {
			ClipData clipData = data.getClipData();
			for (int i = 0; i < clipData.getItemCount(); i++) {
				paths.add(clipData.getItemAt(i).getUri().toString());
			}
		}
		return paths;
	}

	/**
	 * For example, with two photos and one file attached, the count is 3 and the button shows the
	 * send text formatted with "3". With nothing attached, it shows the hide arrow.
	 */
	private void showSendButtonIfNeeded() {
		if (mMediaDataKeeper.getOverallCount() != 0) {
			showSendButton();
		} else {
			showHideButton();
		}
	}

	/**
	 * Keeps the order of the given ids. Ids with no match in issuesFromDb are dropped, and a
	 * repeated id adds its issue once per repeat. This depends on issuesFromDb having been filled
	 * by the onStart query.
	 */
	private void setMediaDataKeeperIssuesByIds(ArrayList<Long> listOfIssuesIds) {
		ArrayList<JIssue> listIssuesForDataKeeper = new ArrayList<>();

		for (long issueId : listOfIssuesIds) {
			for (JIssue issuesFromBD : issuesFromDb) {
				if (issuesFromBD.getId() == issueId) {
					listIssuesForDataKeeper.add(issuesFromBD);
				}
			}
		}

		mMediaDataKeeper.setIssueList(listIssuesForDataKeeper);
	}

	public void showSendButton() {
		mHideViewOrSendMessageTextView.setText(String.format(getActivity()
						.getString(R.string.send_with_files_count),
				String.valueOf(mMediaDataKeeper.getOverallCount())));
		mHideViewOrSendMessageButton.setBackground(ContextCompat
				.getDrawable(getContext(),
						R.drawable.hide_view_drawable_for_attachments));
		mHideViewOrSendMessageButton.setImageDrawable(ContextCompat.getDrawable(
				getContext(), R.drawable.ic_send_white_24px));
	}

	public void showHideButton() {
		mHideViewOrSendMessageTextView.setText(getResources().getString(
				R.string.hide));
		mHideViewOrSendMessageButton.setBackground(ContextCompat.getDrawable(
				getContext(), R.drawable.circle_btn_blue_bg));
		mHideViewOrSendMessageButton.setImageDrawable(ContextCompat
				.getDrawable(getContext(),
						R.drawable.ic_keyboard_arrow_down_white_24px));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A keeper set through setUpFragment before onCreate is kept, so a fresh one is created
		// only when none exists yet.
		if (mMediaDataKeeper == null) {
			mMediaDataKeeper = new MediaDataKeeper();
		}
		mImageUrls = new ArrayList<>();
	}

	/**
	 * Fills mImageUrls with file paths of external images, newest first by date taken. Without
	 * read permission the cursor stays null and the list ends up empty. A new list object is
	 * assigned each time, so an adapter built on the old list sees the new paths only after
	 * setItems or a rebuild.
	 */
	private void setLastImagesUrlListFromGallery() {
		if (getActivity() == null)
			return;

		Cursor cursor = null;
		String[] items = new String[] { MediaStore.Images.Media.DATA,
				MediaStore.Images.Media._ID };

		if (ApplicationPermission.ReadExternalStoragePermission.isAllowed()) {
			cursor = getActivity().getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, items, null,
					null, "datetaken DESC");
		}

		mImageUrls = new ArrayList<>();
		if (cursor != null) {
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				int columnIndexPath = cursor
						.getColumnIndex(MediaStore.Images.Media.DATA);
				String path = cursor.getString(columnIndexPath);
				mImageUrls.add(path);
			}

			cursor.close();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        // Every attach button is wired to its picker. showSendButtonIfNeeded then sets the bottom
        // button from whatever the keeper already holds.
        View view = inflater.inflate(R.layout.media_data_provider_fragment_layout,
                container, false);

		mTopView = view.findViewById(R.id.top_view_in_data_provider_fragment);
		mHideViewOrSendMessageTextView = (TextView) view
						.findViewById(R.id.hide_view_or_send_message_text);
		mHideViewOrSendMessageButton = (ImageButton) view
						.findViewById(R.id.hide_view_or_send_message_image_btn);

		mHotGalleryRecyclerView = (RecyclerView) view
						.findViewById(R.id.last_images_from_gallery_list);

		view
				.findViewById(R.id.camera_photo_attach_image_btn)
				.setOnClickListener(
						(View view1) -> pickPhotoFromCamera()
				);

		view
				.findViewById(R.id.camera_video_attach_image_btn)
				.setOnClickListener((View view1) -> pickVideoFromCamera());

		view
				.findViewById(R.id.audio_recording_attach_image_btn)
				.setOnClickListener((View v1) -> recordSound());

		view
				.findViewById(R.id.gallery_photo_video_attach_image_btn)
				.setOnClickListener((View v1) -> pickPhotoVideoFromGallery());

		view
				.findViewById(R.id.gallery_sounds_attach_image_btn)
				.setOnClickListener((View v1) -> pickSoundFromGallery());

		view
				.findViewById(R.id.files_attach_image_btn)
				.setOnClickListener((View v1) -> pickFilesFromSystem());

		view
				.findViewById(R.id.users_attach_image_btn)
				.setOnClickListener((View v1) -> pickUsers());

		view
				.findViewById(R.id.issues_attach_image_btn)
				.setOnClickListener((View v1) -> pickIssues());

        view
                .findViewById(R.id.location_attach_image_btn)
                .setOnClickListener((View v1) -> pickPoints());

        setClickListenersForSendMessageAndTopView();
		showSendButtonIfNeeded();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Asks for storage permission, and loads the recent images only once it is granted.
		// setUpListWithPhotos runs right afterwards with whatever mImageUrls holds at that moment.
		if (getActivity() != null) {
			((BaseActivity) getActivity()).invokeWithPermissionsFirstTime(
					new BaseActivity.PermissionCallbackObject() {
						@Override
						public ApplicationPermission getNeedingPermission() {
							return ApplicationPermission.ReadExternalStoragePermission;
						}

						@Override
						public void permissionSuccessCallback() {
							setLastImagesUrlListFromGallery();
						}
					}

			);
		}
		setUpListWithPhotos();

		JUser
				.getNotDeletedAndNotSystemUsersAsync()
				.subscribe(dbUsers -> usersFromDb = dbUsers);
		// The issue argument can be resolved only after the issue list arrives, so it is handled
		// inside this subscription. Removing the key afterwards stops a later onStart from
		// attaching the same issue again. An id of 0 is treated as no issue.
		JIssue
				.getSortedOriginalIssue("ID", true)
				.subscribe(issues -> {
					issuesFromDb = issues;
					if (getArguments() != null) {
						long issueId = getArguments().getLong(MEDIA_DATA_PROVIDER_ISSUE_ID);
						if (issueId != 0) {
							ArrayList<Long> tempIssueList = new ArrayList<>();
							tempIssueList.add(issueId);
							setMediaDataKeeperIssuesByIds(tempIssueList);

							if (mFragmentInteraction != null) {
								mFragmentInteraction.updateMediaKeeperUI(mMediaDataKeeper);
							}

							getArguments().remove(MEDIA_DATA_PROVIDER_ISSUE_ID);
						}
					}
				});
	}

	/**
	 * A tap on the dimmed top area always closes the panel. The round button closes the panel when
	 * nothing is attached. Otherwise it also resets itself to the hide look and asks the parent to
	 * send.
	 */
	private void setClickListenersForSendMessageAndTopView() {
		mTopView.setOnClickListener((View v) -> hideMediaDataProviderFragmentView());

		mHideViewOrSendMessageButton
				.setOnClickListener((View view) -> {
					if (mMediaDataKeeper.getOverallCount() == 0) {
						hideMediaDataProviderFragmentView();
					} else {
						hideMediaDataProviderFragmentView();
						showHideButton();
                        mFragmentInteraction.sendMessage();
					}
                });
	}

	// ----------------------- pick objects ----------------------------------------

	public void pickPhotoFromCamera() {
		// The name is built from the current time, so each capture gets its own file in the app's
		// external temp folder.
		String filename = String.format("photo_%s.jpg",
				MediaManager.simpleDateFormatForCapturedFilesName
						.format(new Date()));
		File capturedPhotoFile = new File(MyApp.getInstance().getBaseContext()
				.getExternalFilesDir("/temp_from_camera/"), filename);

		// Saved before the camera starts, so the target path is readable in onActivityResult even
		// if this fragment instance has been recreated meanwhile.
		MyApp.getInstance().getDefaultPreferences()
				.edit()
				.putString(CAPTURED_PATH_KEY,
						capturedPhotoFile.getAbsolutePath()).apply();

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(capturedPhotoFile));
		// Started from the activity rather than the fragment, so the result reaches the activity
		// with this exact request code.
		getActivity().startActivityForResult(intent,
				CAMERA_PHOTO_REQUEST_CODE);
	}

	private void pickVideoFromCamera() {
		Intent videoIntent = new Intent(
				android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
		getActivity().startActivityForResult(videoIntent,
				CAMERA_VIDEO_REQUEST_CODE);
	}

	private void recordSound() {
		Intent tempIntent = new Intent(
				"android.provider.MediaStore.RECORD_SOUND");
		// Not every device has an app for this action. Without one, a snackbar shows instead of a
		// launch that would fail.
		if (tempIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			getActivity().startActivityForResult(tempIntent,
					RECORD_AUDIO_REQUEST_CODE);
		} else {
			if (getView() != null) {
				showError(R.string.app_for_audio_capturing_does_not_exist);
			}
		}
	}

	/**
	 * The system chooser opens only after storage read permission is granted, and the result comes
	 * back under the given request code.
	 */
	private void makeIntentToGallery(final Intent intent, final int requestCode) {
		((BaseActivity) getActivity()).invokeWithPermissions(
				new BaseActivity.PermissionCallbackObject() {
					@Override
					public ApplicationPermission getNeedingPermission() {
						return ApplicationPermission.ReadExternalStoragePermission;
					}

					@Override
					public void permissionSuccessCallback() {
						getActivity().startActivityForResult(Intent.createChooser(intent,
								getString(R.string.choose_from)), requestCode);
					}
				},
				BaseActivity.RationaleType.NoRationale);
	}

	private void pickPhotoVideoFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/* video/*");
		// Multiple selection is requested only on KitKat and newer. Older pickers return a single
		// item in getData, which getPickedPaths also handles.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		makeIntentToGallery(intent, GALLERY_PHOTO_VIDEO_REQUEST_CODE);
	}

	private void pickSoundFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("audio/*");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		makeIntentToGallery(intent, GALLERY_AUDIO_REQUEST_CODE);
	}

	private void pickFilesFromSystem() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		}
		makeIntentToGallery(intent, FILES_REQUEST_CODE);

	}

	// ---------------------------------------------------------------------

	private void pickUsers() {
		if (usersFromDb == null || usersFromDb.isEmpty()) {
			showError(R.string.no_cached_users);
		} else {
			// The dialog works on a copy of the keeper's users. Ticks made before Cancel are
			// therefore discarded, and OK replaces the keeper's user list with the adapter's
			// selection.
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle);
			builder.setTitle(R.string.select_users);

			final UsersDialogAdapter userChooserAdapter = new UsersDialogAdapter(getContext(),
					usersFromDb, new ArrayList<>(mMediaDataKeeper.getUserList()));

			builder.setAdapter(userChooserAdapter, null)
					.setPositiveButton(R.string.alert_ok,
							(DialogInterface dialogInterface, int i) ->
									mMediaDataKeeper.setUserList(
											userChooserAdapter.getSelectedObjects()))
					.setNegativeButton(R.string.cancel,
							(DialogInterface dialogInterface, int i) -> dialogInterface.dismiss())
					.show();
		}
	}

	private void pickIssues() {
		if (issuesFromDb == null || issuesFromDb.isEmpty()) {
			showError(R.string.no_cached_issues);
		} else {
			// Works like the users picker, but also refreshes the bottom button after OK, because
			// the issue selection changes the attachment count.
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle);
			builder.setTitle(R.string.select_cached_issues);

			final IssueDialogAdapter issueChooserAdapter = new IssueDialogAdapter(getContext(),
					issuesFromDb, new ArrayList<>(mMediaDataKeeper.getIssueList()));

			builder
					.setAdapter(issueChooserAdapter, null)
					.setPositiveButton(R.string.alert_ok, (dialogInterface, i) -> {
						mMediaDataKeeper.setIssueList(issueChooserAdapter.getSelectedObjects());
						showSendButtonIfNeeded();
					})
					.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss())
					.show();
		}
	}
	// -------------------------------------------

	private void pickPoints() {
		// The map screen returns the chosen marker's title, zoom and coordinates, which the
		// POINT_REQUEST_CODE branch reads.
		getActivity().startActivityForResult(
				MapWithSeveralPointsActivity.getIntentWithoutPoint(IssueMapActivity.class, true),
				POINT_REQUEST_CODE);
	}

	// -------------------------------------------
	public void hideMediaDataProviderFragmentView() {
		// Does nothing when the view does not exist. At the start of the slide-down, the top area
		// is hidden, the parent refreshes from the keeper, and the keyboard reopens if it was open
		// before. The view turns GONE only when the animation ends.
		final View mediaDataProviderFragmentView = getView();
		if (mediaDataProviderFragmentView != null) {
			Animation hideKeyboardAnimation = AnimationUtils.loadAnimation(
					getContext(), R.anim.translate_y_top_to_bottom);

			hideKeyboardAnimation
					.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							mTopView.setVisibility(View.GONE);
							if (mFragmentInteraction != null) {
								mFragmentInteraction
										.updateMediaKeeperUI(mMediaDataKeeper);
							}
							showKeyboard();
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mediaDataProviderFragmentView
									.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
			mediaDataProviderFragmentView.startAnimation(hideKeyboardAnimation);
		}
	}

	/**
	 * Called by the hot gallery adapter whenever ticks change, so the keeper and the button count
	 * stay in step with the strip.
	 */
	@Override
	public void updateCheckedItems(ArrayList<String> hotPhotoList) {
		mMediaDataKeeper.setHotPhotoList(hotPhotoList);
		showSendButtonIfNeeded();
	}

	/**
	 * A new adapter is built each call from the current mImageUrls. The strip is hidden when there
	 * are no images. Otherwise the previously ticked hot photos are re-applied, so they stay
	 * ticked after a rebuild.
	 */
	private void setUpListWithPhotos() {
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
                getContext(),
                LinearLayoutManager.HORIZONTAL,
                false);

		mHotGalleryRecyclerView.setLayoutManager(linearLayoutManager);
		mAdapterForHotGallery = new AdapterForHotGallery(
                getContext(),
                this,
                mImageUrls);
		mHotGalleryRecyclerView.setAdapter(mAdapterForHotGallery);
		mHotGalleryRecyclerView.setNestedScrollingEnabled(false);
		if(mImageUrls.isEmpty()) {
			mHotGalleryRecyclerView.setVisibility(View.GONE);
		} else {
			mHotGalleryRecyclerView.setVisibility(View.VISIBLE);
			mAdapterForHotGallery.updateCheckedItems(
					mMediaDataKeeper.getHotPhotoList());
		}
	}

	/**
	 * The adapter exists only after onStart, hence the null check.
	 */
	public void clearCheckedItems() {
		if (mAdapterForHotGallery != null)
			mAdapterForHotGallery.clearCheckedItems();
	}

	private void showError(int id) {
		if (getView() != null)
			Snackbar.make(getView(), id, Snackbar.LENGTH_SHORT).show();
	}

	public void showKeyboard() {
		// Only reopens a keyboard that hideKeyboard actually closed, so opening and closing the
		// panel leaves the keyboard as it was.
		if (mIsKeyboardWasShown) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}

	/**
	 * Can be called before or after the views exist. If this fragment already holds a different
	 * keeper, the incoming keeper's copyFrom is given the old one before the field is replaced.
	 * The gallery ticks and the button are refreshed only when the adapter and button have been
	 * created.
	 */
	public void setUpFragment(MediaDataKeeper mediaDataKeeper,
			ParentFragmentInteraction attachActivity) {
		// If we open media fragment after action and inner data keeper is the same, we need to keep it
		// if is different, then, we must use the new object
		if (mMediaDataKeeper != null && !mMediaDataKeeper.equals(mediaDataKeeper)) {
			mediaDataKeeper.copyFrom(mMediaDataKeeper);
		}
		mMediaDataKeeper = mediaDataKeeper;
		mFragmentInteraction = attachActivity;
		if (mAdapterForHotGallery != null && mHideViewOrSendMessageButton != null) {
			mAdapterForHotGallery.updateCheckedItems(
					mMediaDataKeeper.getHotPhotoList());
			showSendButtonIfNeeded();
		}
	}

	public void showMediaDataProviderFragmentView() {
		// Runs first so mIsKeyboardWasShown records the keyboard state before the panel covers it.
		hideKeyboard();

		final View mediaDataProviderFragmentView = getView();

		if (mediaDataProviderFragmentView != null) {
			// Reloads recent images each time the panel opens, so photos taken since the last
			// opening appear.
			updateHotGalleryList();
			mediaDataProviderFragmentView.setVisibility(View.VISIBLE);
			Animation showKeyboardAnimation = AnimationUtils.loadAnimation(
					getContext(), R.anim.translate_y_from_bottom_to_top);

			showKeyboardAnimation
					.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							// The top area stays hidden while the panel slides up, and it becomes
							// visible only once the animation ends.
							mTopView.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							mTopView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});

			mediaDataProviderFragmentView.startAnimation(showKeyboardAnimation);
		}
	}

	/**
	 * Needs the fragment view for its window token. The boolean result of the hide request is kept
	 * for showKeyboard.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mIsKeyboardWasShown = imm
				.hideSoftInputFromWindow(getView().getWindowToken(), 2);
	}

	private void updateHotGalleryList() {
		setLastImagesUrlListFromGallery();
		if (mAdapterForHotGallery != null) {
			// The old adapter gets the new list, and setUpListWithPhotos then rebuilds the strip
			// so its visibility and ticks match the fresh list.
			mAdapterForHotGallery.setItems(mImageUrls);
		}
		setUpListWithPhotos();
	}

	// -------------------------------

	public static class UsersDialogAdapter extends MultiChoiceDialogAdapter<JUser> {

		public UsersDialogAdapter(Context context, ArrayList<JUser> objects,
				ArrayList<JUser> selectedObjects) {
			super(context, objects, selectedObjects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated for every position, and convertView is not reused. The
			// checkbox state comes from the shared selection list.
			View userChooserDialogListItemRootView = LayoutInflater.from(
					getContext()).inflate(R.layout.user_dialog_adapter_view,
					parent, false);
			final JUser userItem = getItem(position);
			final CheckBox userChooserCheckBox = (CheckBox) userChooserDialogListItemRootView
					.findViewById(R.id.user_chooser_dialog_checkbox);

			userChooserCheckBox.setChecked(isObjectSelected(userItem));

			TextView userChooserDialogTextView = (TextView) userChooserDialogListItemRootView
					.findViewById(R.id.user_chooser_dialog_title);
			userChooserDialogTextView.setText(userItem.getName());
			userChooserDialogListItemRootView
					.findViewById(R.id.user_chooser_dialog_root)
					.setOnClickListener(
							(View v) -> {
									userChooserCheckBox
											.setChecked(!userChooserCheckBox.isChecked());
									itemChecked(userItem);
							}
					);
			return userChooserDialogListItemRootView;
		}
	}

	// -------------------------------

	public static class IssueDialogAdapter extends MultiChoiceDialogAdapter<JIssue> {

		public IssueDialogAdapter(Context context, ArrayList<JIssue> objects,
				ArrayList<JIssue> selectedObjects) {
			super(context, objects, selectedObjects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Same row pattern as the users adapter, plus an issue body line.
			View issueChooserDialogListItemRootView = LayoutInflater.from(
					getContext()).inflate(R.layout.issue_dialog_adapter_view,
					parent, false);
			final JIssue issueItem = getItem(position);
			final CheckBox issueChooserCheckBox = (CheckBox) issueChooserDialogListItemRootView
					.findViewById(R.id.issue_chooser_dialog_checkbox);

			issueChooserCheckBox.setChecked(isObjectSelected(issueItem));

			TextView issueChooserDialogTitleTextView = (TextView) issueChooserDialogListItemRootView
					.findViewById(R.id.issue_chooser_dialog_title);
			// The title is the issue type name and id. For example, type "Repair" with id 42 gives
			// "Repair #42".
			issueChooserDialogTitleTextView.setText(String.format("%s #%s",
					issueItem.type.getName(), issueItem.id));

			TextView issueChooserDialogBodyTextView = (TextView) issueChooserDialogListItemRootView
					.findViewById(R.id.issue_chooser_dialog_body);
			// Issues without text hide the body line, so rows have no empty gap. Since rows are
			// never reused, each row sets visibility explicitly.
			if (issueItem.text == null || issueItem.text.isEmpty()) {
				issueChooserDialogBodyTextView.setVisibility(View.GONE);
			} else {
				issueChooserDialogBodyTextView.setVisibility(View.VISIBLE);
				issueChooserDialogBodyTextView.setText(issueItem.text);
			}

			issueChooserDialogListItemRootView
					.findViewById(R.id.issue_chooser_dialog_root)
					.setOnClickListener(
							(View v) -> {
									issueChooserCheckBox
											.setChecked(!issueChooserCheckBox
													.isChecked());
									itemChecked(issueItem);
							}
					);

			return issueChooserDialogListItemRootView;
		}
	}

	// -------------------------------

	public static abstract class MultiChoiceDialogAdapter<T> extends
			ArrayAdapter<T> {

		/**
		 * Held by reference, so getSelectedObjects returns this same list with every toggle
		 * applied. Callers pass a copy when the original must stay untouched.
		 */
		private ArrayList<T> mSelectedObjects;

		public MultiChoiceDialogAdapter(Context context, ArrayList<T> objects,
				ArrayList<T> selectedObjects) {
			// The resource id is 0 because subclasses inflate their own rows in getView.
			super(context, 0, objects);
			mSelectedObjects = selectedObjects;
		}

		/**
		 * Toggles membership, using equals through contains and remove. Selecting an object
		 * already present removes one occurrence instead of adding a duplicate.
		 */
		protected void itemChecked(T object) {
			if (mSelectedObjects.contains(object)) {
				mSelectedObjects.remove(object);
			} else {
				mSelectedObjects.add(object);
			}
		}

		protected boolean isObjectSelected(T object) {
			return mSelectedObjects.contains(object);
		}

		public ArrayList<T> getSelectedObjects() {
			return mSelectedObjects;
		}
	}

}
