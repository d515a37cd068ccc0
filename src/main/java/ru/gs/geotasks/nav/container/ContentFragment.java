package ru.gs.geotasks.nav.container;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;

/**
 * Base for screens shown in the navigation container; the hosting activity must implement
 * HostNavigation, since onAttach casts it without a check.
 */
public class ContentFragment extends Fragment {
	
	protected HostNavigation hostNavigation;
	
	public interface HostNavigation {
		boolean isDrawerOpen();
		void invalidateActionBar();
		void setContentTitle(CharSequence title, CharSequence subTitle);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement HostNavigation throws ClassCastException here, at attach
		// time.
		hostNavigation = (HostNavigation) getActivity();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called, so the title and logout item would
		// not be applied.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Title is pushed on every menu rebuild, so invalidateActionBar also refreshes it; null
		// from getTitle is passed through unchanged.
		hostNavigation.setContentTitle(getTitle(), getSubTitle());
	}
	
    /**
     * Return the text to set as the Activity's title in the ActionBar
     * 
     * @return the text to set as the Activity's title in the ActionBar
     */
    public String getTitle() {return null;};
    
    /**
     * Return the text to set as the Activity's subtitle in the ActionBar
     * 
     * @return the text to set as the Activity's subtitle in the ActionBar
     */
    public String getSubTitle() {
    	return null;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Only the logout item is consumed here; everything else goes to the base handler.
	    boolean handled = true;
	    switch (item.getItemId()) {
            case R.id.logout:
                MyApp.logoutFromApp(getActivity());
                break;
	        default:
	        	handled = super.onOptionsItemSelected(item);
	        	break;
	    }
	    return handled;
	}
	
	public boolean menuIsOpen() {
		// hostNavigation is null before attach, so this reports the call instead of throwing and
		// answers false.
		if (hostNavigation != null) { 
			return hostNavigation.isDrawerOpen();
		} else {
            Log.e(this.toString(), "menuIsOpen called but hostNavigation is null");
            Toast.makeText(MyApp.context, this.toString() + "\nmenuIsOpen called but hostNavigation is null", Toast.LENGTH_LONG).show();
		}
		return false;
	}
	
	protected void invalidateActionBar() {
		// Unlike menuIsOpen, this has no null check and throws if called before attach.
		hostNavigation.invalidateActionBar();
	}

	/**
	 * Override this method to handle any behavior this fragment needs
	 * to do when the Android OS back button is tapped.
	 * If the implementation of this method handles the event,
	 * it should return true.  If it does not, it should return false,
	 * to allow the event to bubble up to other controllers.
	 * 
	 * @return true if the back button event has been handled, false otherwise
	 */
	public boolean backButtonPressed() {
		return false;
	}

}
