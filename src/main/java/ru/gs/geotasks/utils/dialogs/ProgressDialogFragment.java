/*
 * Shows and closes a single indeterminate progress dialog per FragmentManager, found by the tag
 * "dialog", so showing again while one is present does nothing. The cancel-button listener and
 * label live in static fields that are shared across instances. They must be set before the dialog
 * is created, because onCreateDialog reads them then, and each close call clears them. Fragment
 * transactions and dismissals allow state loss, so they do not throw after the host has saved its
 * state.
 */
package ru.gs.geotasks.utils.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.R;

public class ProgressDialogFragment  extends DialogFragment {

    /**
     * Static, so a listener set for one dialog stays in place for the next one until
     * clearCancelActionData runs.
     */
    private static DialogInterface.OnClickListener mCancelClickListener;
    private static String mCancelString;
    private static String fragmentKey = "dialog";


    /**
     * The message goes into the arguments, so onCreateDialog can read it when the dialog is
     * created.
     */
    private static ProgressDialogFragment newInstance(String message, Boolean isCancelable) {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        frag.setArguments(args);
        frag.setCancelable(isCancelable);
        return frag;
    }

    public static void showProgressDialogWithCancelAction(FragmentManager fm, String message, final DialogInterface.OnClickListener cancelClickListener) {
        showProgressDialogWithCancelAction(fm, message, cancelClickListener,
                MyApp.getInstance().getString(R.string.cancel_loading));
    }

    /**
     * The fields are set before showing, so the new fragment's onCreateDialog picks them up. If a
     * dialog is already shown, they change but no button is added.
     */
    public static void showProgressDialogWithCancelAction(FragmentManager fm, String message, final DialogInterface.OnClickListener cancelClickListener, String cancelString) {
        mCancelClickListener = cancelClickListener;
        mCancelString = cancelString;
        showProgressDialog(fm, message);
    }

    /**
     * Create and show a progress dialog
     *
     * @param fm Expects an activity's getSupportFragmentManager()
     */
    public static void showProgressDialog(FragmentManager fm, String message) {
        showProgressDialog(fm, message, false);
    }

    public static void showProgressDialog(FragmentManager fm, String message, Boolean isCancelable) {
        ProgressDialogFragment dialog = findFragmentByTag(fm);
        // A repeated call keeps the existing dialog and its original message.
        if (dialog == null) newInstance(message, isCancelable).showDialogAllowingStateLoss(fm);
    }

    private void showDialogAllowingStateLoss(FragmentManager fm) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(this, fragmentKey);
        // commitAllowingStateLoss avoids an IllegalStateException when called after
        // onSaveInstanceState, but the fragment may then not be restored.
        ft.commitAllowingStateLoss();
    }


    /**
     * Close and dismiss a progress dialog
     *
     * @param fm Expects an activity's getSupportFragmentManager()
     */
    public static void closeProgressDialog(FragmentManager fm, Context context, String errorMessage) {
        // Cancel data is cleared even if no dialog is found.
        clearCancelActionData();
        ProgressDialogFragment dialog = findFragmentByTag(fm);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
            // The error dialog is shown only when a progress dialog was actually present to close.
            if (errorMessage != null) try {
                ErrorDialogs.showDialog(context.getString(R.string.error_catched), errorMessage, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeProgressDialogSuccessfully(FragmentManager fm) {
        clearCancelActionData();
        ProgressDialogFragment dialog = findFragmentByTag(fm);
        // Does nothing when no dialog with the tag exists.
        if (dialog != null)
            try {
                dialog.dismissAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public static ProgressDialogFragment findFragmentByTag(FragmentManager fm) {
        return (ProgressDialogFragment) fm.findFragmentByTag(fragmentKey);
    }


    public static void clearCancelActionData() {
        mCancelClickListener = null;
        mCancelString = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity(), R.style.AlertDialogStyle);
        dialog.setMessage(getArguments().getString("message"));
        dialog.setIndeterminate(true);
        setCancelable(false);
        if (mCancelClickListener != null) {
            // When a listener is set without a label, cancel_loading is used as the label.
            if (mCancelString == null) {
                mCancelString = MyApp.getInstance().getString(R.string.cancel_loading);
            }
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mCancelString, mCancelClickListener);
        }
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // a retained dialog loses its dismiss message before the view is destroyed
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    public static void setCancelClickListener(DialogInterface.OnClickListener cancelClickListener) {
        mCancelClickListener = cancelClickListener;
    }

    public static void setCancelString(String cancelString) {
        mCancelString = cancelString;
    }

    public static DialogInterface.OnClickListener getCancelClickListener() {
        return mCancelClickListener;
    }


    /**
     * @param asyncTaskToCancel - AsyncTask, который нужно прервать.
     * @return DialogInterface.OnClickListener, который можно передать в ProgressDialogFragment.showProgressDialogWithCancelAction
     */
    public static DialogInterface.OnClickListener getCancelClickListenerForAsyncTask(AsyncTask asyncTaskToCancel) {
        // cancel(true) may interrupt the task's thread. The shared cancel data is cleared so the
        // next dialog shows no stale button.
        return (dialogInterface, i) -> {
            asyncTaskToCancel.cancel(true);
            clearCancelActionData();
            dialogInterface.dismiss();
        };
    }

    public static String getCancelString() {
        return mCancelString;
    }

}
