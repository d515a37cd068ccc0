/*
 * Builds the settings screen as a retained fragment whose inflated view wires each row to an
 * action: opening notification settings, toggling image compression, clearing the cache, picking a
 * map type from a list dialog and refreshing catalogs in the background. Preferences, cache and
 * dictionary work all go through the MyApp singleton. The view's fields are rebound in
 * onCreateView, and mMapTypes must be loaded there before the map-type dialog is built, since the
 * dialog lists those strings.
 */
package ru.gs.geotasks.settings;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;
import ru.gs.geotasks.utils.Constants;
import ru.gs.geotasks.utils.dialogs.ProgressDialogFragment;
import ru.gs.geotasks.utils.exceptions.Exc;

public class BaseSettingsFragment extends Fragment {
    public final static String REGISTRATION_FOR_PUSH_ANSWER = "registration_for_push_answer";

    private TextView mCurrentMapTypeText;
    private String[] mMapTypes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the fragment across configuration changes, but the view is still recreated, so
        // every listener and view field is set again in onCreateView.
        this.setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // Loaded before the map-type default below, which reads index 2, so the array needs at
        // least three entries.
        mMapTypes = getResources().getStringArray(R.array.pref_map_type_array);

        view.findViewById(R.id.open_notification_setting_btn).setOnClickListener(clickedView -> {
            startActivity(new Intent(getContext(), NotificationSettingsActivity.class));
        });

        Switch s = (Switch) view.findViewById(R.id.compress_images);
        s.setChecked(MyApp.getInstance().needShrinkBitmap());
        s.setOnCheckedChangeListener(((buttonView, isChecked) -> {
            // Each toggle writes the flag at once with commit, and the switch's initial state is
            // read back through needShrinkBitmap.
            MyApp.getInstance().getDefaultPreferences().edit().putBoolean(Constants.PREFERENCES_KEY_COMPRESS_IMAGES, isChecked).commit();
        }));

        TextView textInCacheCleaning = (TextView) view.findViewById(R.id.text_in_clear_cache_layout);
        // Label is the size text, then the size from getCommonCacheSize, then the kilobyte suffix;
        // the click handler rebuilds it the same way after deleting.
        textInCacheCleaning.setText(getString(R.string.cache_cleaning_size) + MyApp.getCommonCacheSize() + getString(R.string.kilobytes_short));
        view.findViewById(R.id.clear_cache_layout).setOnClickListener(v -> {
            MyApp.deleteCache();
            Toast.makeText(MyApp.getInstance(), MyApp.getInstance().getString(R.string.cache_cleaned), Toast.LENGTH_SHORT).show();
            textInCacheCleaning.setText(getString(R.string.cache_cleaning_size) + MyApp.getCommonCacheSize() + getString(R.string.kilobytes_short));
        });

        mCurrentMapTypeText = (TextView) view.findViewById(R.id.current_map_type);
        // With no saved choice, the third map type is shown.
        mCurrentMapTypeText.setText(MyApp.getInstance().getDefaultPreferences().getString(Constants.PREFERENCES_KEY_MAP_TYPE, mMapTypes[2]));
        view.findViewById(R.id.map_type_layout).setOnClickListener(v -> {
            getAlertDialogForChoosingMapType().show();
        });

        LinearLayout updateCatalogLayout = (LinearLayout) view.findViewById(R.id.update_catalogs_layout);
        updateCatalogLayout.setOnClickListener(v -> updateCatalogs());

        return view;
    }

    private void updateCatalogs() {
        // When offline only a toast is shown and no task starts.
        if (MyApp.getInstance().isNetworkStateOnline()) {
            new AsyncTask<Void, Void, Exception>() {
                @Override
                protected void onPreExecute() {
                    // The cancel listener is given this task, so the dialog's cancel action can
                    // stop it.
                    ProgressDialogFragment.showProgressDialogWithCancelAction(getFragmentManager(), getString(R.string.data_sync), ProgressDialogFragment.getCancelClickListenerForAsyncTask(this));
                }

                @Override
                protected Exception doInBackground(Void... params) {
                    Exception e = null;
                    try {
                        MyApp.updateAllDictionaries();
                    } catch (Exception ex) {e = ex;}
                    return e;
                }

                @Override
                protected void onPostExecute(Exception e) {
                    // The task can finish after the fragment is detached, when getFragmentManager
                    // and getActivity can no longer be used.
                    if (!BaseSettingsFragment.this.isAdded()) return;

                    // The progress dialog is closed on both success and failure, before any error
                    // dialog appears.
                    ProgressDialogFragment.closeProgressDialogSuccessfully(getFragmentManager());

                    if (e != null) Exc.showErrorDialog(getActivity(), e);
                }
            }.execute();
        } else {
            Toast.makeText(getActivity(), getString(R.string.exception_no_connection), Toast.LENGTH_SHORT).show();
        }
    }

    private MaterialDialog.Builder getAlertDialogForChoosingMapType() {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity()).items(mMapTypes);
        dialogBuilder.itemsCallback((dialog, view, which, text) -> {
            // Stores the displayed text rather than the index, so onCreateView shows the same
            // string back; apply saves asynchronously.
            MyApp.getInstance().getDefaultPreferences().edit().putString(Constants.PREFERENCES_KEY_MAP_TYPE, String.valueOf(text)).apply();
            mCurrentMapTypeText.setText(text);
            dialog.dismiss();
        });
        return dialogBuilder;
    }
}
