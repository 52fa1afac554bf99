/*
 * Shows a model on a GLSurfaceView above a horizontal list of its motions. Free motions play on
 * tap, locked ones open an unlock prompt that runs a script through H5Sdk, and motions can be
 * reordered by dragging. setLive2dBean must be called before the view is created, because
 * onCreateView reads the bean. The native model is torn down in onPause and rebuilt by a handler
 * message posted 500 ms after onResume. Touches passed to setEvent drive native touch handling and
 * a double-tap zoom.
 */
package com.veldetix.lib.dialog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldetix.game.qwls.R;
import com.veldetix.lib.adapter.EditAdapter;
import com.veldetix.lib.bean.BgBean;
import com.veldetix.lib.bean.Live2dBean;
import com.veldetix.lib.bean.MotionBean;
import com.veldetix.lib.h5sdk.H5Sdk;
import com.veldetix.lib.moc3.JniBridgeJava;
import com.veldetix.lib.moc3.MyRenderer;
import com.veldetix.lib.util.ScreenUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class EditDialogFragment extends Fragment {
    private FrameLayout mFrameLayout;
    private RecyclerView mRecycler;
    private BgBean mBgBean;
    private Live2dBean mLive2dBean;
    /**
     * Separate list holding the same MotionBean objects as the bean's motion list; the adapter
     * shows this one.
     */
    private ArrayList<MotionBean> mMotionBeans;
    private MyRenderer _glRenderer;
    private GLSurfaceView _glSurfaceView;
    private EditAdapter mEditAdapter;
    private onDimissListner mOnDismissListener;
    /**
     * Passed to the adapter at creation and cleared on the first motion tap.
     */
    private boolean isFirst;
    private UnLockDialogFragment mUnLockDialogFragment;
    /**
     * Copies made with MotionEvent.obtain, read only by setEvent to detect a double tap.
     */
    private MotionEvent mCurrentDownEvent;
    private MotionEvent mPreviousUpEvent;

    public interface onDimissListner {
        void onDismiss();
    }

    /**
     * Message 0 rebuilds the native model in full: it stops the surface and native side, reloads
     * the path and catalog from the bean, and resumes rendering. Other messages are ignored but
     * still reported as handled.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (msg.what == 0) {
                Log.i("Live2d", "RELOAD");
                _glRenderer.setVisible(false);
                _glSurfaceView.onPause();
                JniBridgeJava.nativeOnPause();
                JniBridgeJava.nativeOnStop();
                JniBridgeJava.nativeOnDestroy();
                // Set between destroy and start, so the restarted native side gets this bean's
                // model path and catalog.
                JniBridgeJava.setPathAndName(mLive2dBean.getModelJsonPath(), mLive2dBean.getCatalog());
                JniBridgeJava.nativeOnStart();
                JniBridgeJava.nativeOnSurfaceCreated();
                JniBridgeJava.setBg("image/pop_live2d_bg.png");
                _glSurfaceView.onResume();
                _glRenderer.setVisible(true);
                _glRenderer.setChange(true);
                // Passes six zeros, not the bean's actionUnlock array.
                JniBridgeJava.setActionUnLock(new int[]{0, 0, 0, 0, 0, 0});
            }
            return true;
        }
    });


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_edit, container, false);
        _glSurfaceView = new GLSurfaceView(getContext());
        // Requests an OpenGL ES 2.0 context; GLSurfaceView needs this before setRenderer.
        _glSurfaceView.setEGLContextClientVersion(2);
        _glRenderer = new MyRenderer();
        _glSurfaceView.setRenderer(_glRenderer);
        _glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        // The renderer gets the catalog as its name and the model json path before the surface is
        // attached.
        _glRenderer.setName(mLive2dBean.getCatalog());
        _glRenderer.setPath(mLive2dBean.getModelJsonPath());

        mRecycler = view.findViewById(R.id.edit_recycler);
        mRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        mEditAdapter = new EditAdapter(getContext());
        mEditAdapter.setFirst(isFirst);
        mEditAdapter.setMotionBeans(mMotionBeans);
        mEditAdapter.setOnItemClick(new EditAdapter.onItemClick() {
            @Override
            public void onMotionClick(int pos) {
                // pos indexes mMotionBeans, whose order follows any drags.
                MotionBean motionBean = mMotionBeans.get(pos);
                isFirst = false;
                if (motionBean.getUnlock_way() == -1) {
                    // Chooses the motion by id, not by list position. Example: id 7 with six
                    // motions gives (7 - 1) % 6 = 0.
                    JniBridgeJava.startMotion((motionBean.getId() - 1) % mLive2dBean.getMotionList().size());
                } else {
                    // The isAdded check stops a second tap from showing the prompt twice.
                    if (!mUnLockDialogFragment.isAdded()) {
                        String price = motionBean.getUnlock_price();
                        // The third '|'-separated field is shown as the diamond count; for example
                        // "a|b|30" shows 30. Fewer than three fields throws
                        // ArrayIndexOutOfBoundsException.
                        String[] priceFields = price.split("\\|");
                        mUnLockDialogFragment.setTextView("解锁该动作需要" + priceFields[2] + "个钻石");
                        mUnLockDialogFragment.setUnlockDialogListener(new UnLockDialogFragment.UnlockDialogListener() {
                            @Override
                            public void onConfirm() {
                                Log.i("unlock", "unlock actionId:" + motionBean.getId());
                                // Calls the page's unlock script with the motion id as its third
                                // argument. The guards mean nothing runs if game or that script is
                                // absent.
                                H5Sdk.shared().evalJs(String.format("window.game && game.scripts[\"al_scr_clickHuDongPicUnlock\"] && game.scripts[\"al_scr_clickHuDongPicUnlock\"].call(game, null, null, \"%s\");", motionBean.getId()));
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        mUnLockDialogFragment.show(getFragmentManager(), "unlock");
                    }
                }

            }
        });
        mRecycler.setAdapter(mEditAdapter);


        try {
            // The background is decoded from the bean's file path; with a null bean, the layout's
            // own background stays.
            if (mBgBean != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(mBgBean.getPath());
                view.setBackgroundDrawable(new BitmapDrawable(bitmap));
                FileInputStream fileInputStream = new FileInputStream(mBgBean.getPath());
                fileInputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        mFrameLayout = view.findViewById(R.id.pop_frame);
        // Index 0 places the surface beneath the frame's other children.
        mFrameLayout.addView(_glSurfaceView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.findViewById(R.id.pop_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Drops a pending rebuild so the model is not reloaded after close is tapped.
                mHandler.removeCallbacksAndMessages(null);
                if (mOnDismissListener != null) {
                    mOnDismissListener.onDismiss();
                }
            }
        });

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                int dragFlags;
                // The manager set above is a horizontal LinearLayoutManager, so only left and
                // right drags apply. Passing 0 as the swipe flags disables swiping.
                if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                    dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                } else {
                    dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                }
                return makeMovementFlags(dragFlags, 0);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                int fromValue = mMotionBeans.get(fromPosition).getUnlock_way();
                int toValue = mMotionBeans.get(toPosition).getUnlock_way();
                // A motion with unlock way 1 can neither move nor be displaced. For example,
                // dragging a free motion onto one returns false, and nothing is swapped.
                if (fromValue == 1 || toValue == 1) return false;
                Collections.swap(mMotionBeans, fromPosition, toPosition);
                // The bean's list is swapped at the same positions; both lists start in the same
                // order, so they keep matching.
                Collections.swap(mLive2dBean.getMotionList(), fromPosition, toPosition);
                mEditAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            }
        });
        itemTouchHelper.attachToRecyclerView(mRecycler);
        mUnLockDialogFragment = new UnLockDialogFragment();

        TextView editTv = view.findViewById(R.id.edit_tv);
        TextView editTv2 = view.findViewById(R.id.edit_tv_2);
        SpannableString tipText = new SpannableString("● 动作播放顺序：长按并拖动可以调整播放顺序");
        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#f62900"));
        // Colours characters 9 to 13, the '长按并拖动' words, red-orange.
        tipText.setSpan(span, 9, 14, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        editTv.setText(tipText);

        tipText = new SpannableString("● 双击可以控制人物大小");
        // Colours characters 2 and 3, the '双击' words, reusing the same span object on the new
        // string.
        tipText.setSpan(span, 2, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        editTv2.setText(tipText);
        return view;
    }

    /**
     * Tears down the native model every time and drops a rebuild still pending. onResume rebuilds
     * it through the handler.
     */
    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeMessages(0);
        _glSurfaceView.onPause();
        _glRenderer.setVisible(false);
        JniBridgeJava.nativeOnPause();
        JniBridgeJava.nativeOnStop();
        JniBridgeJava.nativeOnDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Waits 500 ms before message 0 rebuilds the model; onPause removes the message if the
        // fragment pauses first.
        mHandler.sendEmptyMessageDelayed(0, 500);
    }

    private void resizeDialogFragment() {
    }

    public onDimissListner getOnDismissListener() {
        return mOnDismissListener;
    }

    public void setOnDismissListener(onDimissListner onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    public BgBean getBgBean() {
        return mBgBean;
    }

    public void setBgBean(BgBean bgBean) {
        mBgBean = bgBean;
    }

    public Live2dBean getLive2dBean() {
        return mLive2dBean;
    }

    public void setLive2dBean(Live2dBean live2dBean) {
        mLive2dBean = live2dBean;
        // addAll needs a collection, so a bean whose motion list is null throws here.
        ArrayList<MotionBean> beans = mLive2dBean.getMotionList();
        mMotionBeans = new ArrayList<>();
        mMotionBeans.addAll(beans);
    }

    /**
     * Valid only after onCreateView has created the adapter.
     */
    public void notifyAdapter() {
        mEditAdapter.notifyDataSetChanged();
    }


    public boolean isFirst() {
        return isFirst;
    }

    public void setFirst(boolean first) {
        isFirst = first;
    }

    public void onDismiss() {
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss();
        }
    }


    @Nullable
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Returns the same slide-in animation for every transition, whether entering or leaving.
        return AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
    }

    private boolean isScale = false;
    boolean isMove = false;

    /**
     * Forwards touch coordinates to the native side. A double tap, measured from the previous up
     * to this down, toggles the scale. Since isScale starts false, the first double tap applies
     * scale 2 and the second applies 1.
     */
    public void setEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        final int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN://触摸
                // A double tap needs an earlier up event. mCurrentDownEvent is only checked for
                // being non-null.
                if (mPreviousUpEvent != null && mCurrentDownEvent != null
                        && ScreenUtil.isConsideredDoubleTap(mPreviousUpEvent, event)) {
                    if (!isScale) {
                        // The pivot is a third of the view's Y when zooming in and half when
                        // zooming out. Duration 0 applies the scale at once.
                        _glSurfaceView.setPivotY(_glSurfaceView.getY() / 3);
                        _glSurfaceView.animate().scaleX(2).scaleY(2).setDuration(0).start();
                    } else {
                        _glSurfaceView.setPivotY(_glSurfaceView.getY() / 2);
                        _glSurfaceView.animate().scaleX(1f).scaleY(1f).setDuration(0).start();
                    }
                    isScale = !isScale;
                }
                // obtain copies the event, because the framework may recycle the instance it
                // passed in.
                mCurrentDownEvent = MotionEvent.obtain(event);
                JniBridgeJava.nativeOnTouchesBegan(x, y);
                break;
            case MotionEvent.ACTION_MOVE://触摸移动
                isMove = true;
                JniBridgeJava.nativeOnTouchesMoved(x, y);
                break;
            case MotionEvent.ACTION_UP://离开
                mPreviousUpEvent = MotionEvent.obtain(event);
                isMove = false;
                JniBridgeJava.nativeOnTouchesEnded(x, y);
                break;
            // Cancel is not forwarded, so the native side gets no end for that touch.
            case MotionEvent.ACTION_CANCEL:
                break;
        }
    }
}
