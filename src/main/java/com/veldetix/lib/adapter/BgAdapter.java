/*
 * Adapts a list of backgrounds to a RecyclerView. Each row shows the background's cached file, a
 * lock when it is not unlocked, and a frame on the row at mIndex. A tap moves the frame there,
 * redraws every row, and then tells the registered OnBgItemClick.
 */
package com.veldetix.lib.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.veldetix.game.qwls.R;
import com.veldetix.lib.bean.BgBean;

import java.util.ArrayList;

/**
 * Background thumbnails. The item at mIndex (the previewed background) shows the select frame;
 * locked backgrounds (unlock_type != -1) show the lock.
 */
public class BgAdapter extends RecyclerView.Adapter<BgAdapter.ViewHolder> {

    private Context mContext;
    /**
     * The list is kept by reference, not copied. Changes to it appear after the next notify call.
     */
    private ArrayList<BgBean> mBgBeans;
    /**
     * Defaults to 0, so the first item has the frame until setIndex or a tap moves it.
     */
    private int mIndex;
    private OnBgItemClick mOnBgItemClick;

    public BgAdapter(Context context, ArrayList<BgBean> bgBeans) {
        mContext = context;
        mBgBeans = bgBeans;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_bg, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BgBean bgBean = mBgBeans.get(position);
        // A missing or unreadable file gives null, which leaves the image empty.
        Bitmap bitmap = BitmapFactory.decodeFile(bgBean.getPath());
        holder.mImage.setImageBitmap(bitmap);
        holder.mSelect.setVisibility(position == mIndex ? View.VISIBLE : View.GONE);
        holder.mLock.setVisibility(bgBean.getUnlock_type() != -1 ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured at bind time. notifyDataSetChanged rebinds every row,
                // which hides the old frame and rebinds the tapped row with fresh listeners.
                mIndex = position;
                notifyDataSetChanged();
                if (mOnBgItemClick != null) {
                    mOnBgItemClick.onClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mBgBeans.size();
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * This only stores the index; the caller must notify the adapter for the frame to move.
     */
    public void setIndex(int index) {
        mIndex = index;
    }

    public void setOnBgItemClick(OnBgItemClick onBgItemClick) {
        mOnBgItemClick = onBgItemClick;
    }

    public interface OnBgItemClick {
        void onClick(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImage;
        public View mSelect;
        public ImageView mLock;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mImage = itemView.findViewById(R.id.item_bg_image);
            mSelect = itemView.findViewById(R.id.item_bg_select);
            mLock = itemView.findViewById(R.id.item_bg_lock);
        }
    }
}
