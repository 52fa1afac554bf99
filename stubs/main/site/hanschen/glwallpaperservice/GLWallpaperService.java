/*
 * Stand-in for the GLWallpaperService library (not served by any registry): a wallpaper service
 * whose engine renders with a GLSurfaceView that draws onto the engine's own surface.
 */
package site.hanschen.glwallpaperservice;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class GLWallpaperService extends WallpaperService {

    protected abstract GLEngine createGLEngine();

    @Override
    public Engine onCreateEngine() {
        return createGLEngine();
    }

    public class GLEngine extends Engine {

        private static final boolean PRESERVE_EGL_CONTEXT_ON_PAUSE = true;

        private WallpaperGLSurfaceView mGLSurfaceView;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // The app handles touches in onTouchEvent, which the engine only gets when enabled.
            setTouchEventsEnabled(true);
            mGLSurfaceView = new WallpaperGLSurfaceView(GLWallpaperService.this);
            // GLSurfaceView registers itself on getHolder(); the callbacks below drive it instead,
            // so it must not hear about the surface twice.
            getSurfaceHolder().removeCallback(mGLSurfaceView);
            mGLSurfaceView.setPreserveEGLContextOnPause(PRESERVE_EGL_CONTEXT_ON_PAUSE);
            setupGLSurfaceView(PRESERVE_EGL_CONTEXT_ON_PAUSE);
        }

        /** Sets up the view: subclasses pick the GL version, renderer and render mode here. */
        protected void setupGLSurfaceView(boolean preserveEGLContextOnPause) {
            mGLSurfaceView.setPreserveEGLContextOnPause(preserveEGLContextOnPause);
        }

        protected void setEGLContextClientVersion(int version) {
            mGLSurfaceView.setEGLContextClientVersion(version);
        }

        protected void setRenderer(GLSurfaceView.Renderer renderer) {
            mGLSurfaceView.setRenderer(renderer);
        }

        protected void setRenderMode(int renderMode) {
            mGLSurfaceView.setRenderMode(renderMode);
        }

        /** Runs r on the GL thread. */
        protected void queueEvent(Runnable r) {
            mGLSurfaceView.queueEvent(r);
        }

        protected void onResume() {
            mGLSurfaceView.onResume();
        }

        protected void onPause() {
            mGLSurfaceView.onPause();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            mGLSurfaceView.surfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            mGLSurfaceView.surfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            mGLSurfaceView.surfaceDestroyed(holder);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                mGLSurfaceView.onResume();
            } else {
                mGLSurfaceView.onPause();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mGLSurfaceView.detach();
        }

        /** A GLSurfaceView that is never put in a window: it draws on the engine's surface. */
        class WallpaperGLSurfaceView extends GLSurfaceView {

            WallpaperGLSurfaceView(Context context) {
                super(context);
            }

            @Override
            public SurfaceHolder getHolder() {
                return getSurfaceHolder();
            }

            /** Stops the GL thread, as leaving a window would. */
            void detach() {
                onDetachedFromWindow();
            }
        }
    }
}
