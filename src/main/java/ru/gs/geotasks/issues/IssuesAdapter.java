/*
 * Binds a mixed list of WrappedIssue entries to a RecyclerView, where each entry is either a date
 * separator or an issue card. getItemViewType picks the row kind from isSeparator,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder hands the item to
 * fillIssue or fillSeparator. fillIssue sets every view on each bind: the style by expiry and row
 * mission, then the title, distance, times, status, change marker and the timeline bitmap from
 * AdapterLineDrawer. Send errors are read from the shared catchedErrors map of
 * IssuesSenderService.
 */
package ru.gs.geotasks.issues;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.gs.geotasks.BaseRecyclerViewAdapter;
import ru.gs.geotasks.R;
import ru.gs.geotasks.issue.RowMission;
import ru.gs.geotasks.issues.issues_sender.IssuesSenderService;
import ru.gs.geotasks.tables.JIssue;
import ru.gs.geotasks.tables.JStatus;
import ru.gs.geotasks.utils.DateFormatter;
import ru.gs.geotasks.utils.DistanceMeasure;

public class IssuesAdapter extends BaseRecyclerViewAdapter<WrappedIssue> {

    // типы элементов списка
    private static final int ISSUE_ITEM = 0;
    /**
     * View type codes returned by getItemViewType and switched on in the create and bind methods;
     * the two values must stay distinct.
     */
    private static final int SEPARATOR = 1;

    /**
     * The patterns use the default locale, so month names appear in the device language.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
    SimpleDateFormat onlyDateFormat = new SimpleDateFormat("dd MMM");
    SimpleDateFormat onlyTimeFormat = new SimpleDateFormat("HH:mm");

    public IssuesAdapter(Activity activity, OnItemClickListener onItemClickListener) {
        super(activity, onItemClickListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null only for a view type other than the two below, which getItemViewType never
        // returns.
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case ISSUE_ITEM: {
                viewHolder = new IssueViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.issue_item_new, parent, false));
            }
            break;
            case SEPARATOR: {
                viewHolder = new SeparatorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.issue_separator_item, parent, false));
            }
            break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        WrappedIssue wIssue = mItems.get(position);
        Log.d("IssuesAdapter", "position = " + position);

        // The type is recomputed from the item so that the cast below matches the holder that was
        // created for the same position.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case ISSUE_ITEM: {
                IssueViewHolder viewHolder = (IssueViewHolder) holder;
                fillIssue(viewHolder, wIssue);
            }
            break;
            case SEPARATOR: {
                SeparatorViewHolder viewHolder = (SeparatorViewHolder) holder;
                fillSeparator(viewHolder, wIssue);
            }
            break;
        }

    }

    /**
     * Each branch sets every styled view both ways, because holders are recycled and would
     * otherwise keep an earlier issue's look.
     */
    private void fillIssue(IssueViewHolder viewHolder, WrappedIssue wIssue) {
        JIssue jIssue = wIssue.getjIssue();
        boolean isExpired = wIssue.isExpired();

        // Draft rows (CREATE mission) never get the red expired style, even when they are flagged
        // as expired.
        if (jIssue.rowMissionOrdinal != RowMission.CREATE.ordinal() && isExpired) {
            // просроченное задание
            viewHolder.expiredLayout.setVisibility(View.VISIBLE);

            viewHolder.issueItemTop.setBackgroundResource(R.drawable.task_red_top);
            viewHolder.issueItemEnd.setBackgroundResource(R.drawable.task_red_bottom);

            viewHolder.type.setTextColor(Color.WHITE);
            viewHolder.place.setTextColor(Color.WHITE);
            viewHolder.distance.setTextColor(Color.WHITE);
            viewHolder.changesIndicator.setTextColor(Color.WHITE);

            viewHolder.changesImage.setImageResource(R.drawable.ic_pencil_white);
            viewHolder.distanceImage.setImageResource(R.drawable.ic_distance_white);
        } else {
            // не просроченное задание
            viewHolder.expiredLayout.setVisibility(View.GONE);

            if (jIssue.rowMissionOrdinal == RowMission.CREATE.ordinal()) {
                viewHolder.issueItemTop.setBackgroundResource(R.drawable.task_gray_top);
                viewHolder.issueItemEnd.setBackgroundResource(R.drawable.task_gray_bottom);
            } else {
                viewHolder.issueItemTop.setBackgroundResource(R.drawable.task_white_top);
                viewHolder.issueItemEnd.setBackgroundResource(R.drawable.task_white_bottom);
            }

            viewHolder.type.setTextColor(ContextCompat.getColor(getActivity(), R.color.item_date_color));
            viewHolder.place.setTextColor(ContextCompat.getColor(getActivity(), R.color.item_date_color));
            viewHolder.distance.setTextColor(ContextCompat.getColor(getActivity(), R.color.item_date_color));
            viewHolder.changesIndicator.setTextColor(ContextCompat.getColor(getActivity(), R.color.item_time_color));
            viewHolder.changesImage.setImageResource(R.drawable.ic_pencil);
            viewHolder.distanceImage.setImageResource(R.drawable.ic_distance);
        }

        // тип
        Log.d("IssuesAdapter", "type = " + jIssue.type);

        // Only STORE rows show the type name with the server id; rows with any other mission show
        // the draft label with the local database id.
        if (jIssue.rowMissionOrdinal == RowMission.STORE.ordinal()) {
            viewHolder.type.setText(jIssue.type.name + " #" + jIssue.id);
        } else {
            viewHolder.type.setText(getActivity().getString(R.string.issue_draft_1) + " #" + jIssue.getDbId());
        }

        // CREATE rows are looked up in the error map by local database id and all other rows by
        // server id; a CREATE row not found by its local id is still checked by server id.
        if (jIssue.rowMissionOrdinal == RowMission.CREATE.ordinal()
                && IssuesSenderService.catchedErrors.keySet().contains(jIssue.getDbId())) {
            viewHolder.type.setText(viewHolder.type.getText() + "\n" + getActivity().getString(R.string.send_error));
        } else if (IssuesSenderService.catchedErrors.keySet().contains(jIssue.id)) {
            viewHolder.type.setText(viewHolder.type.getText() + "\n" + getActivity().getString(R.string.send_error));
        }

        // адрес // расстояние
        if (jIssue.point != null) {
            // Made visible first, then hidden again below when no distance text can be built,
            // which includes a point without geometry.
            viewHolder.distance.setVisibility(View.VISIBLE);
            viewHolder.distanceImage.setVisibility(View.VISIBLE);

            String distance = null;
            if (jIssue.point.geom != null) {
                // The second coordinate is passed before the first to the distance helper.
                distance = DistanceMeasure.getDistanceToMeText(jIssue.point.geom.getCoordinates()[1], jIssue.point.geom.getCoordinates()[0]);
            }
            if (distance == null) {
                viewHolder.distance.setVisibility(View.GONE);
                viewHolder.distanceImage.setVisibility(View.GONE);
            } else {
                viewHolder.distance.setVisibility(View.VISIBLE);
                viewHolder.distance.setText(distance);
                viewHolder.distanceImage.setVisibility(View.VISIBLE);
            }

            if (jIssue.point.address != null) {
                // The address is parsed as HTML, so any markup in it is rendered rather than shown
                // as text.
                viewHolder.place.setText(Html.fromHtml(jIssue.point.address));
            } else {
                // A missing address reads address_unknown for saved issues but
                // point_without_address for drafts.
                if (jIssue.rowMissionOrdinal != RowMission.CREATE.ordinal()) {
                    viewHolder.place.setText(getActivity().getText(R.string.address_unknown));
                } else {
                    viewHolder.place.setText(getActivity().getText(R.string.point_without_address));
                }
            }
        } else {
            viewHolder.distance.setVisibility(View.GONE);
            viewHolder.distanceImage.setVisibility(View.GONE);
            viewHolder.place.setText(getActivity().getText(R.string.address_unknown));
        }

        // просрочил на
        viewHolder.expired.setText(wIssue.getExpiredPeriodText(getActivity()));

        // время выполнения
        if (jIssue.assignedDateFrom == null) {
            // Without a start date, all three time fields are blanked.
            viewHolder.startTime.setText("");
            viewHolder.endDate.setText("");
            viewHolder.endTime.setText("");
        } else {

            viewHolder.startTime.setText(onlyTimeFormat.format(new Date(jIssue.assignedDateFrom)));

            if (jIssue.assignedDateTo == null) {
                viewHolder.endDate.setText("");
                viewHolder.endTime.setText("");
            } else {

                // The end date appears only when the range ends on another day: 09:00 to 18:00 on
                // one day shows only the two times, while a range ending the next day adds the end
                // date as "dd MMM".
                if (!isDayEquals(jIssue.assignedDateFrom, jIssue.assignedDateTo)) {
                    viewHolder.endDate.setVisibility(View.VISIBLE);
                    viewHolder.endDate.setText(onlyDateFormat.format(new Date(jIssue.assignedDateTo)));
                } else {
                    viewHolder.endDate.setVisibility(View.GONE);
                }

                viewHolder.endTime.setText(onlyTimeFormat.format(new Date(jIssue.assignedDateTo)));
            }
        }

        // статус
        if (JStatus.getStatusById(jIssue.statusId) != null) {

            // The text colour and the icon depend on isExpired as well as on the status.
            JStatus status = JStatus.getStatusById(jIssue.statusId);
            viewHolder.status.setText(status.name);
            viewHolder.status.setTextColor(JStatus.getStatusTextColorForIssueInList(getActivity(), status.getId(), isExpired));

            int resId = JStatus.getStatusResource(status, isExpired);

            viewHolder.statusImage.setImageResource(resId);
            viewHolder.status.setVisibility(View.VISIBLE);
            viewHolder.statusImage.setVisibility(View.VISIBLE);
        } else {
            viewHolder.status.setVisibility(View.GONE);
            viewHolder.statusImage.setVisibility(View.GONE);
        }

        if (wIssue.isUpdated()) {
            viewHolder.changesLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.changesLayout.setVisibility(View.GONE);
        }

        // A new bitmap is drawn on each bind.
        Bitmap bitmap = AdapterLineDrawer.getBitmapForIssueItem(jIssue, isExpired, getActivity());
        viewHolder.verticalView.setImageBitmap(bitmap);
        // The listeners are set again on each bind so that a recycled holder reports the item it
        // now shows.
        viewHolder.holeView.setOnLongClickListener(v -> onItemClickListener.onItemLongClick(wIssue));
        viewHolder.holeView.setOnClickListener(v -> onItemClickListener.onItemClick(wIssue, v));

    }


    /**
     * Compares only the day-of-year field in the default time zone; the year is not compared.
     */
    public boolean isDayEquals(long first, long second) {
        Calendar firstDate = Calendar.getInstance();
        firstDate.setTime(new Date(first));
        Calendar secondDate = Calendar.getInstance();
        secondDate.setTime(new Date(second));

        return firstDate.get(Calendar.DAY_OF_YEAR) == secondDate.get(Calendar.DAY_OF_YEAR);
    }


    /**
     * A null separator date shows expiration_time_unknown; otherwise the date is formatted by
     * DateFormatter with the argument 1.
     */
    public void fillSeparator(SeparatorViewHolder viewHolder, WrappedIssue wIssue) {

        String outputText = "";
        if (wIssue.getAssignedDateForSeparator() == null) {
            outputText = getActivity().getString(R.string.expiration_time_unknown);
        } else {
            outputText = DateFormatter.getFormattedDate(wIssue.getAssignedDateForSeparator(), 1);
        }
        viewHolder.timeTextView.setText(outputText);

    }

    @Override
    public int getItemViewType(int position) {
        WrappedIssue wIssue = mItems.get(position);
        return wIssue.isSeparator() ? SEPARATOR : ISSUE_ITEM;
    }

    /**
     * Holder for separator rows; it keeps only the date text view.
     */
    class SeparatorViewHolder extends RecyclerView.ViewHolder {

        private TextView timeTextView;

        public SeparatorViewHolder(View itemView) {
            super(itemView);
            timeTextView = (TextView) itemView.findViewById(R.id.timeTextView);
        }
    }

    /**
     * Caches the view lookups of an issue card. holeView is the row root and receives the click
     * handlers, and some ids come from a second resource class, gs.geo4.me.R.
     */
    class IssueViewHolder extends RecyclerView.ViewHolder {

        View holeView;
        private RelativeLayout issueItemTop;
        private LinearLayout issueItemEnd;

        TextView type;
        private ImageView distanceImage;

        TextView distance;
        TextView text;
        TextView place;
        private RelativeLayout expiredLayout;
        TextView expired;
        TextView status;
        private ImageView statusImage;

        private RelativeLayout changesLayout;
        TextView changesIndicator;
        private ImageView changesImage;

        private TextView startTime;
        private TextView endDate;
        private TextView endTime;

        private ImageView verticalView;

        public IssueViewHolder(View convertView) {
            super(convertView);
            holeView = convertView;

            issueItemTop = (RelativeLayout) convertView.findViewById(R.id.issue_item_top);
            issueItemEnd = (LinearLayout) convertView.findViewById(R.id.issue_item_end);
            type = (TextView) convertView.findViewById(R.id.type);
            distanceImage = (ImageView) convertView.findViewById(R.id.distanceImage);
            distance = (TextView) convertView.findViewById(gs.geo4.me.R.id.distance);
            text = (TextView) convertView.findViewById(gs.geo4.me.R.id.text);
            place = (TextView) convertView.findViewById(R.id.place);
            expiredLayout = (RelativeLayout) convertView.findViewById(R.id.expiredLayout);
            expired = (TextView) convertView.findViewById(R.id.expired);
            status = (TextView) convertView.findViewById(gs.geo4.me.R.id.status);
            statusImage = (ImageView) convertView.findViewById(R.id.statusImage);

            changesLayout = (RelativeLayout) convertView.findViewById(R.id.changesLayout);
            changesIndicator = (TextView) convertView.findViewById(R.id.changesIndicator);
            changesImage = (ImageView) convertView.findViewById(R.id.changesImage);

            startTime = (TextView) convertView.findViewById(R.id.startTime);
            endDate = (TextView) convertView.findViewById(R.id.endDate);
            endTime = (TextView) convertView.findViewById(R.id.endTime);

            verticalView = (ImageView) convertView.findViewById(R.id.verticalView);
        }
    }
}
