/*
 * Builds the ordered menu rows and reports the index of the tasks row. Both depend on whether the
 * user is admin in the current circle, which adds a Places row. A single FragmentInfo for the
 * block screen is also cached here and dropped on demand.
 */
package ru.gs.geotasks.nav.list;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.nav.BlockInformationFragment;
import ru.gs.geotasks.nav.controllers.AboutItem;
import ru.gs.geotasks.nav.controllers.AssignedToMeTaskItem;
import ru.gs.geotasks.nav.controllers.ChatItem;
import ru.gs.geotasks.nav.controllers.HistoryItem;
import ru.gs.geotasks.nav.controllers.MyNotificationsItem;
import ru.gs.geotasks.nav.controllers.Placesitem;
import ru.gs.geotasks.nav.controllers.ProfileItem;
import ru.gs.geotasks.nav.controllers.UsersItem;
import ru.gs.geotasks.tables.UserCircleData;

public class MenuRowFactory {

    private static FragmentInfo blockFragmentInfo;

    public static List<MenuRow> getMenuRows(Context context) {
        List<MenuRow> menuRows = new ArrayList<>();

        // Two ProfileItem rows fill positions 0 and 1, which the adapter draws as the profile and
        // circles rows.
        menuRows.add(new ProfileItem(context));
        menuRows.add(new ProfileItem(context));
        menuRows.add(new UsersItem(context));
        menuRows.add(new ChatItem(context));

        UserCircleData circleData = MyApp.getCurrentCircle();
        // Places is added only for an admin of the current circle, which shifts every later row
        // down by one.
        if(circleData != null && circleData.isAdmin()) {
            menuRows.add(new Placesitem(context));
        }
        menuRows.add(new AssignedToMeTaskItem(context));
        menuRows.add(new MyNotificationsItem(context));
        menuRows.add(new HistoryItem(context));

        menuRows.add(new AboutItem(context));
        return menuRows;
    }

    public static FragmentInfo getBlockFragmentInfo() {
          // Created on first request and reused until clearBlockFragmentInfo sets it to null.
          if(blockFragmentInfo == null) {
              blockFragmentInfo = new FragmentInfo("block_fragment", BlockInformationFragment.class);
          }
          return blockFragmentInfo;
    }

    public static int getTasksItemPosition() {
        UserCircleData circleData = MyApp.getCurrentCircle();
        // Follows getMenuRows: profile, profile, users and chat occupy indices 0 to 3, so assigned
        // tasks is at 4, or at 5 when the Places row comes first.
        return circleData != null && circleData.isAdmin() ? 5 : 4;
    }

    public static void clearBlockFragmentInfo() {
        blockFragmentInfo = null;
    }
}
