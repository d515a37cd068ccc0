/*
 * Shows the throwables held in MyApp.getExcList() as an expandable list. Each group is one
 * throwable, headed by its message and class name followed by those of every cause, and its single
 * child lists that throwable's stack frames. The adapter reads the shared list on every call
 * rather than copying it, so counts and rows follow whatever the list holds at that moment. The Up
 * button in the action bar closes the activity.
 */
package ru.gs.geotasks.temp;

import android.app.ExpandableListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;

public class ExceptionInfoActivity extends ExpandableListActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Uses the built-in ExpandableListView of ExpandableListActivity, so no content layout is
        // set.
        getExpandableListView().setAdapter(new ExpandableListAdapter());
        // Divider height is in pixels.
        getExpandableListView().setDividerHeight(10);

        // getActionBar can be null, for example under a theme without an action bar.
        if (getActionBar() != null)
        {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            // android.R.id.home is the Up button; other items go to the superclass.
            case android.R.id.home:
            {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private class ExpandableListAdapter extends BaseExpandableListAdapter
    {

        @Override
        public int getGroupCount()
        {
            return MyApp.getExcList().size();
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            // Every throwable has exactly one child row, which holds its whole stack trace.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return MyApp.getExcList().get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            // Child data is the throwable itself, the same as the group.
            return MyApp.getExcList().get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            // Ids are plain positions, which is why hasStableIds returns false.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return childPosition;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            ViewHolderGroup viewHolder;
            // View holder pattern: a new row is inflated and its holder stored as the tag, while
            // recycled rows reuse that holder.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(ExceptionInfoActivity.this).
                        inflate(R.layout.exception_info_activity_group_item, parent, false);
                viewHolder = new ViewHolderGroup();
                viewHolder.findView(convertView);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolderGroup) convertView.getTag();
            }
            viewHolder.fill(MyApp.getExcList().get(groupPosition));
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            ViewHolderChild viewHolder;
            if (convertView == null)
            {
                convertView = LayoutInflater.from(ExceptionInfoActivity.this).
                        inflate(R.layout.exception_info_activity_child_item, parent, false);
                viewHolder = new ViewHolderChild();
                viewHolder.findView(convertView);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolderChild) convertView.getTag();
            }
            // The child shows the group's throwable; childPosition is always 0 here.
            viewHolder.fill(MyApp.getExcList().get(groupPosition));
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return false;
        }

        private class ViewHolderGroup
        {
            TextView title;

            public void findView(View view)
            {
                title = (TextView) view.findViewById(R.id.group_title_text_view);
            }

            public void fill(Throwable throwable)
            {
                title.setText(getExceptionMessage(throwable));
            }

            /**
             * Recurses down getCause. For example, a RuntimeException "boom" caused by an
             * IOException with no message gives "boom : java.lang.RuntimeException", a blank line,
             * then "java.io.IOException". A null message shows only the class name.
             */
            public String getExceptionMessage(Throwable throwable)
            {
                String message = throwable.getLocalizedMessage();
                String className = throwable.getClass().getName();
                String retMessage = message == null ? className : message + " : " + className;
                if (throwable.getCause() != null)
                {
                    retMessage += "\n\n" + getExceptionMessage(throwable.getCause());
                }
                return retMessage;
            }
        }

        private class ViewHolderChild
        {
            TextView text;

            public void findView(View view)
            {
                text = (TextView) view.findViewById(R.id.child_text_text_view);
            }

            public void fill(Throwable throwable)
            {
                String message = "";
                int counter = 0;
                for (StackTraceElement element : throwable.getStackTrace())
                {
                    // The post-increment skips the separator before the first frame, so frames are
                    // joined by blank lines with none at either end; an empty trace gives empty
                    // text.
                    if (counter++ > 0)
                    {
                        message += "\n\n";
                    }
                    message += element.toString();
                }

                text.setText(message);
            }
        }
    }
}
