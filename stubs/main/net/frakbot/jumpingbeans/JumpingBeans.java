/*
 * Stand-in for the JumpingBeans library (not served by any registry): makes a range of a
 * TextView's characters jump, one looping animation per character, optionally as a wave.
 */
package net.frakbot.jumpingbeans;

import android.animation.ValueAnimator;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class JumpingBeans {

    private JumpingBeans() {
    }

    public static Builder with(TextView textView) {
        return new Builder(textView);
    }

    public static final class Builder {
        private final TextView mTextView;
        private int mStart;
        private int mEnd;
        private boolean mIsWave;
        private int mWavePerCharDelay;
        private int mLoopDuration = 1000;

        private Builder(TextView textView) {
            mTextView = textView;
        }

        public Builder makeTextJump(int start, int end) {
            mStart = start;
            mEnd = end;
            return this;
        }

        public Builder setIsWave(boolean isWave) {
            mIsWave = isWave;
            return this;
        }

        public Builder setWavePerCharDelay(int delay) {
            mWavePerCharDelay = delay;
            return this;
        }

        public Builder setLoopDuration(int duration) {
            mLoopDuration = duration;
            return this;
        }

        public JumpingBeans build() {
            final List<ValueAnimator> animators = new ArrayList<ValueAnimator>();
            SpannableString spannable = new SpannableString(mTextView.getText());
            for (int i = mStart; i < mEnd; i++) {
                final JumpingSpan span = new JumpingSpan();
                spannable.setSpan(span, i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                animator.setDuration(mLoopDuration);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setStartDelay(mIsWave ? (long) (i - mStart) * mWavePerCharDelay : 0L);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        span.mProgress = (Float) animation.getAnimatedValue();
                        mTextView.invalidate();
                    }
                });
                animators.add(animator);
            }
            mTextView.setText(spannable);
            // Infinite animators would keep the view alive for ever: stop them when it leaves the window.
            mTextView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    for (ValueAnimator animator : animators) {
                        animator.cancel();
                    }
                    v.removeOnAttachStateChangeListener(this);
                }
            });
            for (ValueAnimator animator : animators) {
                animator.start();
            }
            // The returned JumpingBeans keeps no reference to the spans or animators, so the
            // caller cannot stop the jumping; they only stop when the view detaches. In the
            // library, the returned object holds them and offers stopJumping().
            return new JumpingBeans();
        }
    }

    /** Lifts its character by up to a third of the text size, following a sine hop over one loop. */
    static final class JumpingSpan extends MetricAffectingSpan {
        float mProgress;

        @Override
        public void updateDrawState(TextPaint tp) {
            shift(tp);
        }

        @Override
        public void updateMeasureState(TextPaint tp) {
            shift(tp);
        }

        private void shift(TextPaint tp) {
            float hop = (float) Math.sin(Math.PI * mProgress);
            tp.baselineShift -= Math.round(tp.getTextSize() / 3f * hop);
        }
    }
}
