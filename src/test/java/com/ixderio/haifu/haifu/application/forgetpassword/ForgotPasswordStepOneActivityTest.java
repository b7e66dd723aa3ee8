/*
 * Follows the forgot-password path from the login screen. The account typed on the login screen
 * carries over to step one, and the next button posts it to the server. The server's answer for a
 * known and an unknown account appears both as the result text and as a toast. A blank account is
 * rejected on the device.
 */
package com.ixderio.haifu.haifu.application.forgetpassword;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixderio.haifu.haifu.R;
import com.ixderio.haifu.haifu.TestSupport;
import com.ixderio.haifu.haifu.application.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordStepOneActivityTest {

    @Test
    public void sendsAccountAndShowsAnswer() throws Exception {
        TestSupport.startServer();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.account)).setText("owner001");
        // fogetPassword is called directly with a null view and starts step one with the typed
        // account.
        login.fogetPassword(null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        ForgotPasswordStepOneActivity activity = Robolectric.buildActivity(ForgotPasswordStepOneActivity.class, intent).setup().get();
        EditText account = activity.findViewById(R.id.et_account);
        TextView result = activity.findViewById(R.id.tv_result);
        assertEquals("owner001", account.getText().toString());

        activity.findViewById(R.id.btn_next).performClick();
        // The request finishes off the main thread, so the test waits for the result text before
        // checking the toast.
        TestSupport.await(() -> "验证码已发送至账号绑定的手机".equals(result.getText().toString()));
        assertEquals("验证码已发送至账号绑定的手机", ShadowToast.getTextOfLatestToast());

        account.setText("nobody01");
        activity.findViewById(R.id.btn_next).performClick();
        TestSupport.await(() -> "账号不存在".equals(result.getText().toString()));
        assertEquals("账号不存在", ShadowToast.getTextOfLatestToast());

        // A lone space counts as empty, so the message appears at once without a request, and no
        // await is needed.
        account.setText(" ");
        activity.findViewById(R.id.btn_next).performClick();
        assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
    }
}
