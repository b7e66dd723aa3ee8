/*
 * Starts LaunchActivity in three situations and checks which screen it opens next. It always
 * starts DownloadService. When the permissions are missing, it requests them with code 1011 and
 * continues once they are granted. Without a token it opens login. With a valid token it fetches
 * role functions and opens main. With a token the server rejects, it clears the stored user data
 * and opens login in a new task.
 */
package com.ixderio.haifu.haifu.application.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.ixderio.haifu.haifu.TestSupport;
import com.ixderio.haifu.haifu.application.login.LoginActivity;
import com.ixderio.haifu.haifu.application.main.MainActivity;
import com.ixderio.haifu.haifu.base.component.utils.MyInfoUtils;
import com.ixderio.haifu.haifu.base.service.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /**
     * Granting all three up front skips the permission request entirely.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE};

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launch(boolean granted) throws Exception {
        if (granted) {
            shadowOf(app).grantPermissions(PERMISSIONS);
        }
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The download service starts on creation whether or not the permissions were granted.
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        if (!granted) {
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertEquals(1011, asked.requestCode);
            assertEquals(3, asked.requestedPermissions.length);
            // Robolectric records the permission request as a started activity with this action.
            // Taking it off here leaves only the real next screen for the final peek.
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
            shadowOf(app).grantPermissions(PERMISSIONS);
            int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
            // The shadow shows no permission dialog, so the granted result is fed back by hand
            // with the same code and permissions.
            activity.onRequestPermissionsResult(1011, asked.requestedPermissions, results);
        }
        // This advances the paused main looper's clock by one second, running anything posted with
        // a delay up to that; await then covers the network work done on other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void noTokenAsksPermissionsThenOpensLogin() throws Exception {
        assertEquals(LoginActivity.class.getName(), launch(false).getComponent().getClassName());
    }

    @Test
    public void liveTokenFetchesRoleFunctionsAndOpensMain() throws Exception {
        TestSupport.loginAs("manager01");
        assertEquals(MainActivity.class.getName(), launch(true).getComponent().getClassName());
        // The role functions fetched for the live token are saved as JSON under RoleFunctionBean.
        assertTrue(MyInfoUtils.getInstance(app).getMySharedPreferences().getString("RoleFunctionBean", "").contains("url"));
    }

    @Test
    public void deadTokenLogsOutToLogin() throws Exception {
        SharedPreferences info = MyInfoUtils.getInstance(app).getMySharedPreferences();
        // The server does not accept this token. The type is stored too, so the emptiness check
        // below shows that every key was removed, not just the token.
        info.edit().putString("token", "dead").putInt("type", 1).commit();
        TestSupport.startServer();
        Intent next = launch(true);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Clearing the task means back cannot return to a screen from the expired session.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(info.getAll().isEmpty());
    }
}
