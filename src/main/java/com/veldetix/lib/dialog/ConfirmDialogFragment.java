/*
 * A one-button notice fragment: tapping OK dismisses it. It can be shown even after the activity
 * has saved its state.
 */
package com.veldetix.lib.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.veldetix.game.qwls.R;

/**
 * Tells the user the live wallpaper has been set.
 */
public class ConfirmDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_confirm, container, false);
        view.findViewById(R.id.confirm_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the only button, and all it does is close the dialog.
                dismiss();
            }
        });
        return view;
    }

    /**
     * Like show, but commits without the state check, so it works after onSaveInstanceState.
     */
    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        // If the activity is later recreated from saved state, this transaction may be lost, so
        // the dialog may not come back.
        transaction.commitAllowingStateLoss();
    }
}
