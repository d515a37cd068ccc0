/*
 * Shows the about screen: a version line with name and code, a button that opens the release notes
 * history, and a long press on the logo that opens the server-switching screen.
 */
package ru.gs.geotasks.about;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.releasenotesdownloader.ReleaseNotesActivity;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.nav.container.ContentFragment;
import ru.gs.geotasks.utils.ChangeServerActivity;

public class AboutFragment extends ContentFragment {

    private TextView mAppVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes instead of creating a new one.
        setRetainInstance(true);
    }


    @Override
    public String getTitle() {
        return getString(R.string.title_about_program);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        mAppVersion = (TextView) view.findViewById(R.id.app_version);

        // Renders as the version label, then the version name, then the version code in
        // parentheses.
        mAppVersion.setText(String.format("%s %s (%s)", getString(R.string.version), MyApp.getVersionName(), MyApp.getVersionCode()));

        view.findViewById(R.id.version_changes).setOnClickListener(v -> ReleaseNotesActivity.showChangesHistory(getActivity()));

        view.findViewById(R.id.app_logo).setOnLongClickListener(v -> {
            startActivity(new Intent(getActivity(), ChangeServerActivity.class));
            // Returning true consumes the long press, so no ordinary click is handled after it.
            return true;
        });

        return view;
    }


}
