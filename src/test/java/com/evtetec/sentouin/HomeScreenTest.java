/*
 * Checks the home screen, MainActivity, and the CameraPermission helper under Robolectric: the
 * images set when it starts, the single prompt for both permissions and a separate toast for each
 * refusal, a request limited to what is not yet granted, and the use button leading to
 * HowtoActivity's picture. Each test builds its own activity, so no test depends on another.
 */
package com.evtetec.sentouin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Camera first, storage second; the results passed to onRequestPermissionsResult follow this
     * same order.
     */
    private static final String[] BOTH = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void homeShowsItsImagesAndAsksForBothPermissionsInOnePrompt() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        for (ImageView view : new ImageView[]{home.title, home.back, home.cameraBtn, home.use}) {
            assertNotNull(view.getDrawable());
        }
        PermissionsRequest prompt = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(BOTH, prompt.requestedPermissions);
    }

    @Test
    public void eachDeniedPermissionShowsItsOwnToast() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Replies reuse the code the activity asked with, so its handler takes them as answers to
        // its own prompt.
        int requestCode = shadowOf(home).getLastRequestedPermission().requestCode;

        // Only the first entry refused, so the latest toast must be the camera one; the second
        // call swaps which entry is refused.
        home.onRequestPermissionsResult(requestCode, BOTH,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals("カメラが利用できません。", ShadowToast.getTextOfLatestToast());

        home.onRequestPermissionsResult(requestCode, BOTH,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("画像の機能が使えません", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraPermissionAsksOnlyForWhatIsMissing() {
        // A bare Activity is enough, as the helper acts on whatever activity it is given.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // With camera already granted it returns false and asks for storage alone, under the
        // caller's code 7.
        assertFalse(CameraPermission.checkAndRequestPermissions(activity, 7));
        PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, prompt.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, prompt.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(CameraPermission.checkAndRequestPermissions(activity, 8));
        // All granted: true and no new prompt, so the last request still carries code 7, not 8.
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void useButtonOpensTheHowtoPicture() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        home.use.performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(HowtoActivity.class.getName(), started.getComponent().getClassName());

        HowtoActivity howto = Robolectric.buildActivity(HowtoActivity.class, started).setup().get();
        ViewGroup content = howto.findViewById(android.R.id.content);
        // The how-to screen's content view is one ImageView, so it is the first child under
        // android.R.id.content.
        assertNotNull(((ImageView) content.getChildAt(0)).getDrawable());
    }
}
