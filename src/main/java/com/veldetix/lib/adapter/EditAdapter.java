/*
 * Binds a list of MotionBean to numbered buttons, where item 0 shows "1". Items with unlock_way 1
 * get a distinct view type, a lock background and colour, and a visible lock icon. A pulsing guide
 * on item 0 plays until any item is clicked. A click on an unlocked item flashes its circle
 * overlay, and every click passes the position to the onItemClick listener. The flash plays once
 * while isEnd is true; setEnd(false) makes circleAnim loop through the handler. setMotionBeans
 * must run before layout because getItemCount reads the list directly.
 */
package com.veldetix.lib.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.veldetix.game.qwls.R;
import com.veldetix.lib.bean.MotionBean;

import java.util.ArrayList;

public class EditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ArrayList<MotionBean> mMotionBeans;
    private onItemClick mOnItemClick;
    /**
     * Only stored and returned by the accessors. The adapter itself never reads it.
     */
    private int mPosition = -1;
    /**
     * Holds only the most recent flash; each circleAnim call replaces it.
     */
    private AlphaAnimation mAlphaAnimation;
    private boolean isEnd = true;
    private boolean isFirst = true;
    /**
     * what carries the adapter position and obj the holder. Together they replay the flash for
     * that item.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            ViewHolder holder = (ViewHolder) msg.obj;
            circleAnim(holder, msg.what);
            return false;
        }
    });

    public EditAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 marks locked items. Every other unlock_way value gives type 0.
        if (mMotionBeans.get(position).getUnlock_way() == 1) {
            return 1;
        }
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Both types inflate the same layout. LockHolder extends ViewHolder, so the cast in
        // onBindViewHolder holds for either.
        if (viewType == 0) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_edit_btn, parent, false);
            return new ViewHolder(view);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_edit_btn, parent, false);
            return new LockHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MotionBean motionBean = mMotionBeans.get(position);
        ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.mMotionName.setText(position + 1 + "");
        // The guide on the first item pulses while isFirst is true. Once any item has been
        // clicked, rebinding hides it; a holder bound to another position never shows it.
        if (position == 0) {
            if (isFirst) {
                viewHolder.mGuide.setVisibility(View.VISIBLE);
                guideAnim(viewHolder);

            } else {
                viewHolder.mGuide.clearAnimation();
                viewHolder.mGuide.setVisibility(View.INVISIBLE);
            }

        } else {
            viewHolder.mGuide.clearAnimation();
            viewHolder.mGuide.setVisibility(View.INVISIBLE);
        }
        if (motionBean.getUnlock_way() == 1) {
            viewHolder.mMotionName.setBackgroundResource(R.mipmap.btn_motion_lock);
            viewHolder.mMotionName.setTextColor(Color.parseColor("#a16558"));
            viewHolder.mLock.setVisibility(View.VISIBLE);
            // Only locked items hide the circle. Unlocked ones leave its visibility to circleAnim.
            viewHolder.mCircle.setVisibility(View.GONE);
        } else {
            viewHolder.mMotionName.setBackgroundResource(R.mipmap.btn_motion_check);
            viewHolder.mMotionName.setTextColor(Color.parseColor("#e43813"));
            viewHolder.mLock.setVisibility(View.INVISIBLE);
        }
        // The listener captures the position and holder from this bind, so it reports the index as
        // it was at bind time.
        viewHolder.mMotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing isFirst makes the running guide pulse hide itself when it next ends.
                // Later binds of item 0 then skip the guide.
                isFirst = false;
                if (motionBean.getUnlock_way() != 1) {
                    circleAnim(viewHolder, position);
                }
                if (mOnItemClick != null) {
                    mOnItemClick.onMotionClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mMotionBeans.size();
    }

    public interface onItemClick {
        void onMotionClick(int position);
    }

    public onItemClick getOnItemClick() {
        return mOnItemClick;
    }

    public void setOnItemClick(onItemClick onItemClick) {
        mOnItemClick = onItemClick;
    }

    public ArrayList<MotionBean> getMotionBeans() {
        return mMotionBeans;
    }

    public void setMotionBeans(ArrayList<MotionBean> motionBeans) {
        mMotionBeans = motionBeans;
        notifyDataSetChanged();
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    /**
     * The circle fades from 1 to 0 over 500 ms and reverses once, so a flash lasts 1000 ms in all
     * and the circle is hidden at the end. If isEnd is false, a message carrying this holder and
     * position makes the handler call this method again. Otherwise any queued replay for that
     * position is removed.
     */
    public void circleAnim(ViewHolder holder, int position) {
        holder.mCircle.setVisibility(View.VISIBLE);
        // Each call makes a new flash for this holder and position; the handler replays it by
        // calling this again.
        mAlphaAnimation = new AlphaAnimation(1, 0);
        mAlphaAnimation.setDuration(500);
        mAlphaAnimation.setRepeatMode(Animation.REVERSE);
        mAlphaAnimation.setRepeatCount(1);
        mAlphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                holder.mCircle.setVisibility(View.GONE);
                if (!isEnd) {
                    Message message = Message.obtain();
                    message.what = position;
                    message.obj = holder;
                    mHandler.sendMessage(message);
                } else {
                    mHandler.removeMessages(position);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        holder.mCircle.startAnimation(mAlphaAnimation);
    }

    public boolean isEnd() {
        return isEnd;
    }

    public void setEnd(boolean end) {
        isEnd = end;
    }

    public boolean isFirst() {
        return isFirst;
    }

    public void setFirst(boolean first) {
        isFirst = first;
    }

    /**
     * Scales the guide from 0.7x to 1.4x about its centre while fading it from 1 to 0 over 1500
     * ms. The pulse restarts at each end for as long as isFirst stays true.
     */
    private void guideAnim(ViewHolder holder) {
        AnimationSet animationSet = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.7f, 1.4f, 0.7f, 1.4f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setDuration(1500);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (isFirst) {
                    animationSet.reset();
                    animationSet.start();
                } else {
                    holder.mGuide.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // setAnimation only attaches the set, so start is called explicitly.
        holder.mGuide.setAnimation(animationSet);
        animationSet.start();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mMotionName;
        public RelativeLayout mMotion;
        public ImageView mLock, mCircle, mGuide;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            mMotionName = itemView.findViewById(R.id.item_motion_name);
            mMotion = itemView.findViewById(R.id.item_motion);
            mLock = itemView.findViewById(R.id.item_lock);
            mCircle = itemView.findViewById(R.id.item_motion_circle);
            mGuide = itemView.findViewById(R.id.item_motion_guide);
        }
    }

    /**
     * Adds no fields. It exists so that locked items get their own view type and recycled holders.
     */
    public class LockHolder extends ViewHolder {
        public LockHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

}
