/*
 * Builds list rows for place events, each saying that a user arrived at or left the place named by
 * mPlaceName, and at what time. getView inflates a new row on every call and never reuses
 * convertView. An event's inside flag chooses the arrow and the verb. Its user supplies the photo
 * and name and makes the row clickable. The status sentence is put together from string resources,
 * the quoted place name and the formatted event time.
 */
package ru.gs.geotasks.places;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.user.UserActivity;
import ru.gs.geotasks.utils.StatusOptions;

public class PlacesEventsLayoutAdapter  extends ArrayAdapter<JPlaceEvent> {

    private String mPlaceName;
    private Context mContext;
    /**
     * Hours and minutes, then day, month and four-digit year, in the default locale.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm dd.MM.yyyy");

    public PlacesEventsLayoutAdapter(Context context, String placeName) {
        super(context, 0);
        this.mContext = context;
        this.mPlaceName = placeName;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on each call, so no state from an earlier row carries over.
        View listItem = LayoutInflater.from(getContext()).inflate(R.layout.events_list_item, parent, false);
        final JPlaceEvent placeEvent = getItem(position);
        ViewSwitcher eventArrowSwitcher = (ViewSwitcher) listItem.findViewById(R.id.event_arrows_switcher);
        CircleImageView userPhoto = (CircleImageView) listItem.findViewById(R.id.event_user_photo);
        TextView userName = (TextView) listItem.findViewById(R.id.event_user_name);
        TextView userState = (TextView) listItem.findViewById(R.id.event_user_state);

        //set entering or leaving the place
        if (placeEvent.isInside()) {
            if (eventArrowSwitcher.getDisplayedChild() != 0) eventArrowSwitcher.showNext();
        } else {
            if (eventArrowSwitcher.getDisplayedChild() != 1) eventArrowSwitcher.showNext();
        }

        //set user photo
        if (placeEvent.getUser() != null) {
            StatusOptions.setIconForUser(userPhoto, placeEvent.getUser(), true);
            userName.setText(placeEvent.getUser().getName());
            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.startActivity(UserActivity.getIntent(mContext, placeEvent.getUser()));
                }
            });
        } else {
            // Without a user, the photo stays as inflated.
            userName.setText(getContext().getString(R.string.data_unknown));
        }

        //set status text
        String statusText = "";
        // The sentence is built as verb, then connector, then place name, closing quote, time
        // label and time. For an arrival the connector is the to_place text; for a departure it is
        // a space and an opening quote. getDate is passed to Date, so it is read as milliseconds
        // since the epoch.
        statusText += getContext().getString(placeEvent.isInside() ? R.string.arrived : R.string.left_place);
        if(placeEvent.isInside()) {
            statusText += MyApp.getInstance().getString(R.string.to_place);
        } else {
            statusText += " \"";
        }
        statusText += mPlaceName + "\"" + MyApp.getInstance().getString(R.string.in_time) + dateFormatter.format(new Date(placeEvent.getDate()));
        userState.setText(statusText);
        return listItem;
    }

    /**
     * Rows already built keep the old name until getView runs for them again.
     */
    public void setPlaceName(String placeName) {
        this.mPlaceName = placeName;
    }
}
