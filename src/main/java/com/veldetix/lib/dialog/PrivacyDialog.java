/*
 * Dialog that shows the user agreement text, with the privacy-policy and user-agreement names made
 * tappable, plus agree and disagree buttons. Each button calls the matching listener method if a
 * listener is set, and otherwise just dismisses. A listener that wants the dialog closed must
 * therefore dismiss it itself. setUrl must be called before the view is created to replace the
 * privacy link.
 */
package com.veldetix.lib.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.veldetix.game.qwls.R;
import com.veldetix.lib.view.MyClickableSpan;

public class PrivacyDialog extends DialogFragment {
    private View mRootView;
    private TextView mTextView;
    private RelativeLayout mDisagree;
    private RelativeLayout mAgree;
    private OnButtonClickListener mOnButtonClickListener;
    /**
     * Privacy link override, read only in onCreateView.
     */
    private String url;


    public interface OnButtonClickListener {
        void onDisagree();

        void onAgree();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A transparent window background means only the inflated layout's own shape is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mRootView = inflater.inflate(R.layout.dialog_privacy, container, false);
        mTextView = mRootView.findViewById(R.id.privacy_text);
        mDisagree = mRootView.findViewById(R.id.privacy_disagree);
        mAgree = mRootView.findViewById(R.id.privacy_agree);

        String privacyName = "《隐私政策》";
        String agreementName = "《用户协议》";
        String content = getString(R.string.dialog_user_agreement_content);

        // lastIndexOf finds the last occurrence of each bracketed name. If a name is absent from
        // the resource text, the index is -1 and setSpan throws.
        int privacyIndex = content.lastIndexOf(privacyName);
        int agreementIndex = content.lastIndexOf(agreementName);
        SpannableString spannable = new SpannableString(content);
        // Each span covers the name with both brackets. A null url falls back to the privacy
        // string resource.
        spannable.setSpan(new MyClickableSpan(getContext(), "隐私政策", url == null ? getResources().getString(R.string.privacy) : url), privacyIndex, privacyIndex + privacyName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // The user-agreement link always comes from its string resource and has no override.
        spannable.setSpan(new MyClickableSpan(getContext(), "用户协议", getResources().getString(R.string.user_agreement)), agreementIndex, agreementIndex + agreementName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is needed for the clickable spans to receive taps.
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mTextView.setText(spannable);
        mDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnButtonClickListener != null) {
                    mOnButtonClickListener.onDisagree();
                } else {
                    dismiss();
                }
            }
        });
        mAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnButtonClickListener != null) {
                    mOnButtonClickListener.onAgree();
                } else {
                    dismiss();
                }
            }
        });
        return mRootView;
    }

    public void setOnButtonClickListener(OnButtonClickListener onButtonClickListener) {
        mOnButtonClickListener = onButtonClickListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
