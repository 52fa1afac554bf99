/*
 * A confirm-or-cancel dialog with a message that can change. Each button first calls the optional
 * UnlockDialogListener, then closes the dialog. setTextView works before and after the view
 * exists, because mText holds the latest text and onCreateView applies it.
 */
package com.veldetix.lib.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.veldetix.game.qwls.R;

/**
 * Asks whether to spend diamonds on an unlock. setTextView may be called before the view exists;
 * the text is kept and applied in onCreateView.
 */
public class UnLockDialogFragment extends DialogFragment {

    private String mText;
    /**
     * Null until onCreateView runs. setTextView checks for that before touching it.
     */
    private TextView mTextView;
    private UnlockDialogListener mUnlockDialogListener;

    public interface UnlockDialogListener {
        void onConfirm();

        void onCancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_unlock, container, false);
        mTextView = view.findViewById(R.id.dialog_unlock_text);
        // Applies whatever text setTextView stored earlier; it is null if nothing was set.
        mTextView.setText(mText);
        view.findViewById(R.id.dialog_unlock_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUnlockDialogListener != null) {
                    // The listener runs before dismiss. Without a listener the button only closes
                    // the dialog.
                    mUnlockDialogListener.onConfirm();
                }
                dismiss();
            }
        });
        view.findViewById(R.id.dialog_unlock_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUnlockDialogListener != null) {
                    mUnlockDialogListener.onCancel();
                }
                dismiss();
            }
        });
        return view;
    }

    public void setTextView(String text) {
        mText = text;
        // While the dialog is showing, the new text appears at once; otherwise it waits for
        // onCreateView.
        if (mTextView != null) {
            mTextView.setText(text);
        }
    }

    public void setUnlockDialogListener(UnlockDialogListener unlockDialogListener) {
        mUnlockDialogListener = unlockDialogListener;
    }
}
