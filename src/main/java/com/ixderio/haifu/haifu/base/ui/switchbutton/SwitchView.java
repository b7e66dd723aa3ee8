/*
 * Draws a two-state toggle as a rounded track with a white round knob. onDraw picks the track
 * colour and the knob's end from opened. performClick flips opened and then notifies the listener.
 * setSwitchStatus only changes the state and redraws, so code that sets the state never triggers
 * the callback.
 */
package com.ixderio.haifu.haifu.base.ui.switchbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixderio.haifu.haifu.R;

/**
 * 开关控件：圆角轨道加白色圆形滑块，点击切换，开时轨道为绿色、滑块在右，关时为灰色、滑块在左。
 */
public class SwitchView extends View {

    /** 用户点击切换后回调（setSwitchStatus 不回调） */
    public interface OnStateChangedListener {
        void onStateChanged(SwitchView view, boolean opened);
    }

    private boolean opened = false;
    private OnStateChangedListener listener = null;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this, taps are not turned into performClick calls, so the switch would never
        // toggle from touch.
        setClickable(true);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.listener = listener;
    }

    public void setSwitchStatus(boolean opened) {
        this.opened = opened;
        invalidate();
    }

    @Override
    public boolean performClick() {
        // The state is flipped and redrawn before the listener runs, so the callback always
        // receives the new value of opened.
        setSwitchStatus(!opened);
        if (listener != null) {
            listener.onStateChanged(this, opened);
        }
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the dimension resources as the preferred size, but an EXACTLY spec
        // replaces it and an AT_MOST spec smaller than it clamps it.
        setMeasuredDimension(resolveSize(getResources().getDimensionPixelSize(R.dimen.switchWidth), widthMeasureSpec),
                resolveSize(getResources().getDimensionPixelSize(R.dimen.switchHeight), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // r makes both track ends semicircles, and gap insets the knob from the track edge; for h
        // = 30, r = 15, gap = 2, and the knob has radius 13 centred at x = 15 or x = w - 15.
        float w = getWidth(), h = getHeight(), r = h / 2, gap = h / 15;
        paint.setColor(getResources().getColor(opened ? R.color.switchOnColor : R.color.switchOffColor));
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, r, r, paint);      //轨道
        paint.setColor(Color.WHITE);
        canvas.drawCircle(opened ? w - r : r, r, r - gap, paint);   //滑块
    }
}
