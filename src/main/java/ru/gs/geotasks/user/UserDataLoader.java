/*
 * Loads one user in the background and wraps it for the user screen, caching the wrapper so that a
 * restarted loader delivers it without loading again. Online, the user is fetched from the server,
 * given a reverse-geocoded address when its location has a non-zero date, and saved locally.
 * Offline, it is read from local storage by id. Reset drops both the cached wrapper and the
 * activity used for error dialogs.
 */
package ru.gs.geotasks.user;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.rest.retrofit.Rest;
import ru.gs.geotasks.rest.send.GeocodingData;
import ru.gs.geotasks.tables.JIssuePoint;
import ru.gs.geotasks.tables.JUser;
import ru.gs.geotasks.users.WrappedUser;
import ru.gs.geotasks.utils.exceptions.Exc;

public class UserDataLoader extends AsyncTaskLoader<WrappedUser>{

	private long mUserId;
	private Activity mActivity;
	private WrappedUser wrappedUser;
	
	/**
	 * Delegates to the one-argument constructor, then stores the id and the activity that error
	 * dialogs are shown on.
	 */
	public UserDataLoader(Activity activity, Long userId ) {
		this(activity);
		Log.d("USER_FRAGMENT","UserDataLoader(Context activity,Long userId)");
		mUserId = userId;
		mActivity = activity;
	}
	
	/**
	 * Used alone, this constructor leaves the user id at 0 and no activity, so load errors show no
	 * dialog.
	 */
	public UserDataLoader(Context activity) {
		super(activity);
		Log.d("USER_FRAGMENT","UserDataLoader(Context activity)");
	}

	@Override
	protected void onStartLoading() {
		Log.d("USER_FRAGMENT","UserDataLoader - onStartLoading");
		// A cached wrapper is delivered at once; a new background load starts only when there is
		// none.
		if (wrappedUser != null)		
			deliverResult(wrappedUser);
		else forceLoad();
	}
	
	@Override
	protected void onReset() {
		Log.d("USER_FRAGMENT","UserDataLoader - onReset");
		wrappedUser = null;
		mActivity = null;
	}
	
	@Override
	public WrappedUser loadInBackground() {
		Log.d("USER_FRAGMENT","UserDataLoader - loadInBackground");
		JUser user =null;
		if (MyApp.getInstance().isNetworkStateOnline()) {
			try {
				user = Rest.issues.getUser(mUserId, MyApp.getCurrentCircleId());
				if (user.location != null) {
					// Only a location with a non-zero date is geocoded, and only the first answer
					// becomes the address.
					if (user.location.date!=0) {
					List<GeocodingData.GeocodeAnswer.GeocodeAnswerData> attachedItems = JIssuePoint
							.getAddressesForReverseGeocode(new LatLng(user.location.lat,
									user.location.lon));
					if (attachedItems != null && !attachedItems.isEmpty())
						user.location.address = attachedItems
								.get(0).toString();
					}
				}
				// The fetched user, with any new address, is written to local storage.
				user.save();
			} catch (final Exception ex) {
				// This runs off the main thread, so the error dialog is posted to the main looper;
				// with no activity the error is only swallowed. If the failure happens after the
				// fetch, the fetched user is still wrapped and returned.
				if (mActivity!=null)
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Exc.showErrorDialog(mActivity, ex);
					}
				});
			}
		} else 
			user = JUser.getUserById(mUserId);
		// With no user, null is delivered and the cached wrapper is left as it was.
		if(user==null)
			return null;
		wrappedUser = new WrappedUser(user);
		return wrappedUser;
	}

}
