/*
 * Builds a framework AlertDialog with Open Settings and Cancel buttons. Open Settings first
 * reports RESULT_OK to any target fragment and then launches the system app-details screen for the
 * host package, while Cancel reports RESULT_CANCELED and launches nothing.
 */
package org.altano.app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;
import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;

/**
 * Alert asking the user to open this app's system settings page. Title and message come from
 * ARG_TITLE and ARG_MESSAGE in the arguments. The choice is reported to the target fragment
 * through onActivityResult with the target request code when the caller set a target.
 */
public class AppSettingsDialogFragment extends DialogFragment {

    /**
     * Argument keys the caller puts into the Bundle given to setArguments; onCreateDialog reads
     * both by these names.
     */
    public static final String ARG_MESSAGE = "Message";
    public static final String ARG_TITLE = "Title";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are required: without setArguments, data is null and the getString calls
        // throw.
        Bundle data = getArguments();
        String title = data.getString(ARG_TITLE);
        String message = data.getString(ARG_MESSAGE);
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getTargetFragment() != null) {
                            // Result data is null, so the target learns only which button was
                            // pressed, through the result code.
                            getTargetFragment().onActivityResult(getTargetRequestCode(), RESULT_OK, null);
                        }
                        showAppSettings();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getTargetFragment() != null) {
                            getTargetFragment().onActivityResult(getTargetRequestCode(), RESULT_CANCELED, null);
                        }
                    }
                })
                .create();
    }

    /**
     * Builds a package-scheme URI from the host's package name so
     * ACTION_APPLICATION_DETAILS_SETTINGS opens this app's page; FLAG_ACTIVITY_NEW_TASK lets that
     * screen start as its own task.
     */
    private void showAppSettings() {
        Intent intent;
        intent = new Intent();
        intent.setAction(ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setFlags(FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);
        startActivity(intent);
    }
}
