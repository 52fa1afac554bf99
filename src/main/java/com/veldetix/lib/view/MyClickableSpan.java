package com.veldetix.lib.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A link in a text: a tap opens the page, with the title as the chooser's.
 */
public class MyClickableSpan extends ClickableSpan {
    private final Context mContext;
    private final String mTitle;
    private final String mUrl;

    public MyClickableSpan(Context context, String title, String url) {
        mContext = context;
        mTitle = title;
        mUrl = url;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
        mContext.startActivity(Intent.createChooser(intent, mTitle));
    }
}
