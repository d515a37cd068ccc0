/*
 * Describes a content fragment by tag, class and optional arguments, and creates it on request
 * through Fragment.instantiate. The instance can also be supplied with setFragment and read back
 * with getFragment.
 */
package ru.gs.geotasks.nav.list;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.gs.geotasks.nav.container.ContentFragment;

public class FragmentInfo {

    public static final String STAGE = "stage_key";

    public Class<?> clss;
    String tag;
    Bundle args;
    private ContentFragment fragment;

    public FragmentInfo(String tag, Class<?> clss, Bundle args) {
        this(tag, clss);
        this.args = args;
    }

    public FragmentInfo(String tag, Class<?> clss) {
        this.tag = tag;
        this.clss = clss;
    }

    public void instantiateFragment(Context context) {
        // clss must name a ContentFragment subclass, or the cast fails; args is null when the
        // two-argument constructor was used.
        fragment = ((ContentFragment) Fragment.instantiate(context, clss.getName(), args));
    }

    public ContentFragment getFragment() {
        return fragment;
    }

    public void setFragment(ContentFragment fragment) {
        this.fragment = fragment;
    }

    public String getTag() {
        return tag;
    }

    public Class<?> getClss() {
        return clss;
    }
}
