/*
 * Inflates the shared custom bar layout, binds the caller's texts and listeners to its two
 * buttons, and makes that view the action bar's only content.
 */
package ru.gs.geotasks.utils;

import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import ru.gs.geotasks.R;

/**
 * Replaces an action bar's title and home button with a cancel button and a done button, for
 * the create and edit screens.
 */
public class CustomActionBarInstaller {

    public static void installCustomActionBar(ActionBar actionBar,
                                              View.OnClickListener doneClickListener,
                                              View.OnClickListener cancelClickListener,
                                              String doneText,
                                              String cancelText) {
        // Inflated without a parent, so its layout params come from the explicit MATCH_PARENT ones
        // given to setCustomView below.
        View customView = LayoutInflater.from(actionBar.getThemedContext()).inflate(R.layout.custom_action_bar, null);

        Button doneBtn = (Button) customView.findViewById(R.id.custom_action_bar_done_btn);
        doneBtn.setText(doneText);
        doneBtn.setOnClickListener(doneClickListener);

        Button cancelBtn = (Button) customView.findViewById(R.id.custom_action_bar_cancel_btn);
        cancelBtn.setText(cancelText);
        cancelBtn.setOnClickListener(cancelClickListener);

        // Only flags in the mask change: the custom view is switched on, while home, title and
        // home-as-up are switched off; all other options keep their values.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
    }
}
