/*
 * Shows a dialog with a spinning icon and a caption. newInstance stores the caption in the
 * fragment arguments, and onViewCreated reads it back and starts the rotation. The public added
 * flag records whether show has been called without a matching dismissal.
 */
package com.ixrevio.android.widget;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ixrevio.android.R;

public class CustomLoadingDialog extends DialogFragment {
    /**
     * Bundle key that newInstance writes the caption under and onViewCreated reads it from.
     */
    private static final String ARGUMENT_LOADING_DIALOG_TEXT = "title";
    TextView text;
    ImageView progressIcon;

    /**
     * Set true by show and false by onDismiss, so it tells whether this dialog is currently up.
     */
    public boolean added = false;

    public static CustomLoadingDialog newInstance(String text) {
        CustomLoadingDialog loadingDialog = new CustomLoadingDialog();
        Bundle args = new Bundle();
        args.putString(ARGUMENT_LOADING_DIALOG_TEXT, text);

        loadingDialog.setArguments(args);
        return loadingDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_loading, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressIcon = view.findViewById(R.id.imageview_custom_loading_dialog);
        progressIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_elab));
        Animation rotate = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_refresh);
        // A linear interpolator turns the icon at a constant speed instead of easing in and out on
        // each cycle.
        LinearInterpolator lin = new LinearInterpolator();
        rotate.setInterpolator(lin);
        progressIcon.startAnimation(rotate);

        text = view.findViewById(R.id.textview_custom_loading_dialog);
        // A missing caption falls back to an empty string, leaving the text view blank.
        String title = getArguments().getString(ARGUMENT_LOADING_DIALOG_TEXT, "");
        text.setText(title);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        added = true;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // onDismiss runs for every dismissal, including back press or cancel, so added resets
        // however the dialog closes.
        added = false;
        super.onDismiss(dialog);
    }
}
