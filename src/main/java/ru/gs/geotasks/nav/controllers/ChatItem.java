/*
 * Drawer entry that opens ChatFragment, with its FragmentInfo built from "chat". It has no label
 * key and a zero action resource, shows the gray group icon and takes its title from
 * R.string.chat_title.
 */
package ru.gs.geotasks.nav.controllers;

import android.content.Context;

import ru.gs.geotasks.R;
import ru.gs.geotasks.chat.views.impl.ChatFragment;
import ru.gs.geotasks.nav.list.FragmentInfo;
import ru.gs.geotasks.nav.list.MenuItem;

public class ChatItem extends MenuItem {

    /**
     * Fixed index of this entry in the drawer. The other entries declare 0, 2, 4 and 5 the same
     * way.
     */
    public static final int CHAT_POSITION_IN_MENU = 3;

    FragmentInfo fragmentInfo;

    public ChatItem(Context context) {
        super(context);
        fragmentInfo = new FragmentInfo("chat", ChatFragment.class);
    }

    public String getTitle() {
        return context.getResources().getString(R.string.chat_title);
    }

    @Override
    public String getLabelKey() {
        return null;
    }

    public int getIconRes() {
        return R.drawable.ic_group_gray_24px;
    }

    public int getActionRes() {return 0;}

    @Override
    public FragmentInfo getFragmentInfo() {
        return fragmentInfo;
    }

}
