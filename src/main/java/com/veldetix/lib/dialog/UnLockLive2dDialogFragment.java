/*
 * Shows a Live2D model preview inside an unlock popup, rendering it in a GLSurfaceView and driving
 * the native model through JniBridgeJava. setLive2dBean must be called before the view is created,
 * because onCreateView reads the bean at once. onResume posts message 0, and the handler then
 * rebuilds the native model from the bean and reposts itself every 20 seconds. Confirm, close and
 * onPause each cancel that message, pause the surface and shut the native side down. setEvent
 * passes touches to native code and toggles zoom on a double tap.
 */
package com.veldetix.lib.dialog;

import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import androidx.fragment.app.Fragment;

import com.veldetix.game.qwls.R;
import com.veldetix.lib.bean.Live2dBean;
import com.veldetix.lib.moc3.JniBridgeJava;
import com.veldetix.lib.moc3.MyRenderer;
import com.veldetix.lib.util.Moc3Utils;
import com.veldetix.lib.util.ScreenUtil;

public class UnLockLive2dDialogFragment extends Fragment {
    private GLSurfaceView _glSurfaceView;
    private MyRenderer _glRenderer;
    private Live2dBean mLive2dBean;
    private UnlockListener mUnlockListener;
    /**
     * Message 0 rebuilds the native model from scratch. The surface and renderer are paused and
     * hidden before the native stop and destroy calls, and shown again only after the model,
     * background and surface are set up once more.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 0) {
                Log.i("Live2d", "RELOAD");
                _glRenderer.setVisible(false);
                _glSurfaceView.onPause();
                JniBridgeJava.nativeOnPause();
                JniBridgeJava.nativeOnStop();
                JniBridgeJava.nativeOnDestroy();
                JniBridgeJava.setPathAndName(mLive2dBean.getModelJsonPath(), mLive2dBean.getCatalog());
                JniBridgeJava.nativeOnStart();
                JniBridgeJava.nativeOnSurfaceCreated();
                JniBridgeJava.setBg("image/pop_live2d_bg.png");
                _glSurfaceView.onResume();
                _glRenderer.setVisible(true);
                _glRenderer.setChange(true);
                JniBridgeJava.setActionUnLock(mLive2dBean.getActionUnlock());
                // The handler reposts itself, so the reload repeats every 20000 ms until something
                // calls removeMessages(0).
                mHandler.sendEmptyMessageDelayed(0, 20000);
            }
            return true;
        }
    });

    private View dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_unlock_live2d, container, false);

        // The context is passed to the bridge before the renderer is created.
        JniBridgeJava.SetContext(getContext());
        _glSurfaceView = new GLSurfaceView(getContext());
        _glSurfaceView.setEGLContextClientVersion(2);
        _glRenderer = new MyRenderer();
        _glSurfaceView.setRenderer(_glRenderer);
        _glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        // The renderer takes its catalog and model path from the bean, so a bean that was never
        // set fails here.
        _glRenderer.setName(mLive2dBean.getCatalog());
        _glRenderer.setPath(mLive2dBean.getModelJsonPath());

        dialog = view.findViewById(R.id.unlock_dialog);

        ((TextView) view.findViewById(R.id.dialog_unlock_title)).setText(Uri.decode(mLive2dBean.getSuit_name()) + "预览");

        ((TextView) view.findViewById(R.id.unlock_title)).setText(Uri.decode(mLive2dBean.getSuit_name()));

        view.findViewById(R.id.unlock_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener the button does nothing at all, and no teardown happens.
                if (mUnlockListener != null) {
                    // The pending reload is removed first, so that a queued message cannot restart
                    // the native model after it has been destroyed.
                    mHandler.removeMessages(0);
                    _glSurfaceView.onPause();
                    _glRenderer.setVisible(false);
                    JniBridgeJava.nativeOnStop();
                    JniBridgeJava.nativeOnDestroy();
                    mUnlockListener.unLock();
                }
            }
        });

        // This copies the bean into Moc3Utils' static fields, which are shared with any other code
        // that reads them.
        updateMoc3Data();
        view.setBackgroundResource(R.mipmap.pop_live2d_bg);
        FrameLayout frameLayout = view.findViewById(R.id.pop_frame);
        // Index 0 puts the GL surface behind the other children of pop_frame.
        frameLayout.addView(_glSurfaceView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        view.findViewById(R.id.pop_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mUnlockListener != null) {
                    mHandler.removeMessages(0);
                    _glSurfaceView.onPause();
                    _glRenderer.setVisible(false);
                    JniBridgeJava.nativeOnPause();
                    JniBridgeJava.nativeOnStop();
                    JniBridgeJava.nativeOnDestroy();
                    mUnlockListener.onDismiss();
                }
            }
        });

        // Tapping the dialog panel hides it, leaving the preview visible.
        dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.setVisibility(View.GONE);
            }
        });

        return view;
    }


    private void updateMoc3Data() {
        // 将当前模型数据同步到 Moc3Utils
        Moc3Utils.catalog = mLive2dBean.getCatalog();
        Moc3Utils.bgPath = "image/pop_live2d_bg.png";
        Moc3Utils.path = mLive2dBean.getModelJsonPath();
        Moc3Utils.unlock = mLive2dBean.getActionUnlock();
    }

    @Override
    public void onStart() {
        super.onStart();
        JniBridgeJava.nativeOnStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume schedules the first reload 500 ms later. onPause clears it again, so no more
        // than one reload chain is queued at a time.
        mHandler.sendEmptyMessageDelayed(0, 500);
    }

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

    public Live2dBean getLive2dBean() {
        return mLive2dBean;
    }

    public void setLive2dBean(Live2dBean mLive2dBean) {
        this.mLive2dBean = mLive2dBean;
    }

    public UnlockListener getUnlockListener() {
        return mUnlockListener;
    }

    public void setUnlockListener(UnlockListener mUnlockListener) {
        this.mUnlockListener = mUnlockListener;
    }

    /**
     * This only forwards to the listener and does no native teardown.
     */
    public void onDismiss() {
        if (mUnlockListener != null)
            mUnlockListener.onDismiss();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // The same slide-in animation is returned for both enter and exit, whatever the arguments.
        return AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
    }

    /**
     * These are copies made by MotionEvent.obtain and kept so that later taps can be compared
     * against them.
     */
    private MotionEvent mPreviousUpEvent;
    private MotionEvent mCurrentDownEvent;

    private boolean isScale = false;

    public void setEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The toggle starts from isScale false, so the first double tap sets scale 1 and
                // flips the flag, and the second one zooms to 2x. For example, with getY() at 300
                // the pivot Y is 100 when zooming in and 150 when zooming back out.
                if (mPreviousUpEvent != null && mCurrentDownEvent != null && ScreenUtil.isConsideredDoubleTap(mPreviousUpEvent, event)) {
                    if (isScale) {
                        _glSurfaceView.setPivotY(_glSurfaceView.getY() / 3);
                        _glSurfaceView.animate().scaleX(2f).scaleY(2f).setDuration(0).start();
                    } else {
                        _glSurfaceView.setPivotY(_glSurfaceView.getY() / 2);
                        _glSurfaceView.animate().scaleX(1f).scaleY(1f).setDuration(0).start();
                    }

                    isScale = !isScale;
                }
                mCurrentDownEvent = MotionEvent.obtain(event);
                JniBridgeJava.nativeOnTouchesBegan(x, y);
                break;

            case MotionEvent.ACTION_UP:
                // Lifting any finger also hides the dialog panel.
                dialog.setVisibility(View.GONE);
                mPreviousUpEvent = MotionEvent.obtain(event);
                isMove = false;
                JniBridgeJava.nativeOnTouchesEnded(x, y);
                break;

            case MotionEvent.ACTION_MOVE:
                isMove = true;
                JniBridgeJava.nativeOnTouchesMoved(x, y);
                break;
        }
    }


    /**
     * This flag is set during a move and cleared on release.
     */
    boolean isMove = false;

    /**
     * These are callbacks to the host. unLock runs after confirm and onDismiss after close, each
     * after the native model has been shut down.
     */
    public interface UnlockListener {
        void unLock();

        void onDismiss();
    }
}
