/*
 * Adapts the Live2D models to a ListView. Row views are recycled through a tag-held ViewHolder.
 * Each row shows the model's first png as its head, a lock until the model is unlocked, and a
 * frame when its position equals mIndex, which only setIndex changes.
 */
package com.veldetix.lib.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.veldetix.game.qwls.R;
import com.veldetix.lib.bean.Live2dBean;

import java.util.ArrayList;

/**
 * Model heads for the ListView. The row at mIndex (the selected model) shows the select frame;
 * models not yet unlocked show the lock.
 */
public class HeadAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<Live2dBean> mLive2dBeans;
    /**
     * Starts at 0, so the first row is framed until setIndex is called. setIndex does not refresh
     * the list, so callers must call notifyDataSetChanged themselves.
     */
    private int mIndex;

    public HeadAdapter(Context context, ArrayList<Live2dBean> live2dBeans) {
        mContext = context;
        mLive2dBeans = live2dBeans;
    }

    @Override
    public int getCount() {
        return mLive2dBeans.size();
    }

    @Override
    public Object getItem(int position) {
        return mLive2dBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated only when there is no view to reuse. Otherwise the holder stored
        // in the tag saves repeating the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_head, parent, false);
            holder = new ViewHolder();
            holder.mImage = convertView.findViewById(R.id.item_head_image);
            holder.mSelect = convertView.findViewById(R.id.item_head_select);
            holder.mLock = convertView.findViewById(R.id.item_head_lock);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Live2dBean bean = mLive2dBeans.get(position);
        // The head picture is the model's first png; pngPath ends with '/'.
        Bitmap bitmap = null;
        // pngPath stays null until the model's files are cached, and in that case no decode is
        // attempted.
        if (bean.getPngPath() != null && bean.getPngArray() != null) {
            bitmap = BitmapFactory.decodeFile(bean.getPngPath() + bean.getPngArray()[0]);
        }
        // Setting a null bitmap clears the picture a recycled row still showed for another model.
        holder.mImage.setImageBitmap(bitmap);
        holder.mSelect.setVisibility(position == mIndex ? View.VISIBLE : View.GONE);
        holder.mLock.setVisibility(bean.isUnLock() ? View.GONE : View.VISIBLE);
        return convertView;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    class ViewHolder {
        ImageView mImage;
        View mSelect;
        ImageView mLock;
    }
}
