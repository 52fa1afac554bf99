/*
 * Inflates a panel that has a tappable overlay and a close button, and hands its context to
 * JniBridgeJava whenever the view is created. Tapping the overlay hides it. Close only notifies
 * the OnDismiss listener and leaves removing the fragment to the caller.
 */
package com.veldetix.lib.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.veldetix.game.qwls.R;
import com.veldetix.lib.moc3.JniBridgeJava;

public class Live2dDialogFragment extends Fragment {
    private String mPath;
    private OnDismiss mOnDismiss;

    public interface OnDismiss {
        void onDismiss();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_live2d, container, false);
        final View dialog = view.findViewById(R.id.pop_live2d_dialog);
        // The context is passed on each view creation, before any listener here can fire.
        JniBridgeJava.SetContext(getContext());

        dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GONE takes the overlay out of layout, and nothing in this class makes it visible
                // again.
                dialog.setVisibility(View.GONE);
            }
        });


        view.findViewById(R.id.pop_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, close does nothing.
                if (mOnDismiss != null) {
                    mOnDismiss.onDismiss();
                }
            }
        });
        return view;
    }

    public void setJsonPath(String path) {
        mPath = path;
    }

    public OnDismiss getOnDismiss() {
        return mOnDismiss;
    }

    public void setOnDismiss(OnDismiss onDismiss) {
        mOnDismiss = onDismiss;
    }
}
