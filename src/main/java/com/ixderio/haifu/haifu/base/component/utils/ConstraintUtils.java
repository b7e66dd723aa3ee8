/*
 * Shows a short toast centred on the screen and can be called from any thread.
 */
package com.ixderio.haifu.haifu.base.component.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

public class ConstraintUtils {

    /** 屏幕居中显示提示；非主线程调用时转到主线程显示 */
    public static void showMessageCenter(final Context context, final String message) {
        // Toasts need the main looper, so off the main thread the call re-posts itself there and
        // returns; the toast then appears after this method has returned.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showMessageCenter(context, message);
                }
            });
            return;
        }
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
