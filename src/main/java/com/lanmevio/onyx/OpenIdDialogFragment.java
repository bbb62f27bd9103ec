/*
 * Shows a two-button alert dialog whose title, message and button labels are kept in the
 * fragment's argument Bundle, so the framework can rebuild the dialog from them. newInstance packs
 * the four strings. onCreateDialog reads them back, takes the fragment tagged "Agate" as the
 * listener and builds the AlertDialog. Either button reports its own label as the result, so the
 * listener tells the choices apart by label text.
 */
package com.lanmevio.onyx;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

public class OpenIdDialogFragment extends DialogFragment {
    private static final String TAG = "EPPZ_DialogFragment";
    /**
     * Bundle keys for the four strings: newInstance writes under them and onCreateDialog reads
     * under them, so each key must match at both ends.
     */
    private static final String TITLE = "TITLE";
    private static final String MESSAGE = "MESSAGE";
    private static final String POSITIVE_BUTTON_TITLE =
            "POSITIVE_BUTTON_TITLE";
    private static final String NEGATIVE_BUTTON_TITLE =
            "NEGATIVE_BUTTON_TITLE";

    /**
     * Gets the fragment that showed the dialog and the label of the button that was clicked.
     */
    public interface Listener {
        void dialogDidFinishWithResult(OpenIdDialogFragment dialogFragment,
                                       String result);
    }

    /**
     * Looked up again on every onCreateDialog call rather than stored in the arguments, so it is
     * re-found whenever the dialog is rebuilt.
     */
    Listener listener;

    public static OpenIdDialogFragment newInstance(
            String title, String message,
            String positiveButtonTitle,
            String negativeButtonTitle) {
        Log.i(TAG, "EPPZ_DialogFragment.newInstance(`" + title + "`, `"
                + message + "`, `" + positiveButtonTitle + "`, `"
                + negativeButtonTitle + "`)");
        final OpenIdDialogFragment dialogFragment = new OpenIdDialogFragment();
        // The capacity of 4 matches the four strings stored below.
        Bundle bundle = new Bundle(4);
        bundle.putString(TITLE, title);
        bundle.putString(MESSAGE, message);
        bundle.putString(POSITIVE_BUTTON_TITLE, positiveButtonTitle);
        bundle.putString(NEGATIVE_BUTTON_TITLE, negativeButtonTitle);
        // The arguments are set here, before the fragment is added, because setArguments is not
        // allowed once the fragment is attached.
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Log.i(TAG, "EPPZ_DialogFragment.onCreateDialog(`"
                + getArguments().getString(TITLE) + "`, `"
                + getArguments().getString(MESSAGE) + "`, `"
                + getArguments().getString(POSITIVE_BUTTON_TITLE) + "`, `"
                + getArguments().getString(NEGATIVE_BUTTON_TITLE) + "`)");
        // The result listener is the fragment registered under the "Agate" tag
        listener = (Agate)(getFragmentManager().findFragmentByTag("Agate"));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                getActivity())
                .setTitle(getArguments().getString(TITLE))
                .setMessage(getArguments().getString(MESSAGE))
                .setPositiveButton(getArguments().getString(
                        POSITIVE_BUTTON_TITLE), new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive click reports the positive label, so newInstance(t, m,
                        // "OK", "Cancel") makes this button deliver "OK".
                        listener.dialogDidFinishWithResult(
                                OpenIdDialogFragment.this,
                                getArguments()
                                        .getString(POSITIVE_BUTTON_TITLE));
                    }
                });
        dialogBuilder.setNegativeButton(
                getArguments().getString(NEGATIVE_BUTTON_TITLE),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative click reports the negative label, so two identical labels
                        // produce results that cannot be told apart.
                        listener.dialogDidFinishWithResult(
                                OpenIdDialogFragment.this,
                                getArguments()
                                        .getString(NEGATIVE_BUTTON_TITLE));
                    }
                });
        // create only builds the dialog; DialogFragment shows and dismisses it.
        return dialogBuilder.create();
    }
}
