/*
 * Starts an endless rotation of an image view, one full turn per second.
 */
package com.ixderio.haifu.haifu.base.component.utils;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class LoadingUtil {

    /** 加载图片绕中心不停旋转 */
    public static void loadingShow(Context context, ImageView imageView) {
        // RELATIVE_TO_SELF with 0.5 puts the pivot at the view's centre, whatever its size.
        Animation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        rotate.setRepeatCount(Animation.INFINITE);
        // A linear interpolator keeps the speed constant, so the joins between repeats do not
        // stutter.
        rotate.setInterpolator(new LinearInterpolator());
        imageView.startAnimation(rotate);
    }
}
