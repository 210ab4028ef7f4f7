/*
 * Drives the result screen, MainSurfaceActivity with its MainSurfaceView, from a picked photo to
 * the intent its share button starts, with FaceDetector's native calls answered by
 * ShadowFaceDetector so each test chooses the faces found. detect() seeds the statics the activity
 * reads, builds it, gives the view a holder whose canvas draws into a bitmap in memory, fires the
 * surface callbacks and waits on the main looper for the finished result. The tests then read the
 * message, marked pixels, sounds played, MediaStore rows and the shared intent. App and shadow
 * classes keep static state, so resetStatics clears it before each test.
 */
package com.evtetec.sentouin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.View;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.HashMap;

/**
 * NATIVE graphics mode makes Bitmap pixels, Canvas drawing and JPEG encoding real, which the pixel
 * checks and the FF D8 check rely on; the Config line installs the face shadow for every test
 * here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DetectionTest.ShadowFaceDetector.class)
public class DetectionTest {

    /** The device's face detector: reports the faces a test sets, each {confidence, x, y, eyes distance}. */
    @Implements(FaceDetector.class)
    public static class ShadowFaceDetector {
        /**
         * Static so detect() can set it before the activity makes its own FaceDetector; fft_detect
         * reports its length and fft_get_face(face, i) reads row i, so rows are handed out in the
         * test's order.
         */
        static float[][] faces = {};
        /**
         * Counts fft_detect calls since the last detect(); aNewSurfaceKeepsTheShownResult expects
         * 1, proving the photo was scanned once.
         */
        static int detections;

        @Implementation
        protected int fft_detect(Bitmap bitmap) {
            detections++;
            return faces.length;
        }

        @Implementation
        protected void fft_get_face(FaceDetector.Face face, int i) {
            // Face has no setters, so its private fields are written by reflection.
            ReflectionHelpers.setField(face, "mConfidence", faces[i][0]);
            ReflectionHelpers.setField(face, "mMidPointX", faces[i][1]);
            ReflectionHelpers.setField(face, "mMidPointY", faces[i][2]);
            ReflectionHelpers.setField(face, "mEyesDist", faces[i][3]);
        }
    }

    private static final Uri PICKED = Uri.parse("content://picked/photo.jpg");
    private static final Uri SAVED = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    private MainSurfaceActivity result;
    private MainSurfaceView view;
    private int frames;

    @Before
    public void resetStatics() {
        // FileProvider keeps parsed path configurations in this static map; emptying it makes each
        // test resolve paths against its own application, not one cached by an earlier test.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The app keeps these on static fields, so a share toggled or a URI saved in an earlier
        // test would otherwise carry over.
        MainSurfaceActivity.kyouyuuFLag = false;
        MainSurfaceView.uri = null;
    }

    /** Opens the result screen on a white photo, creates its surface as the device would, and waits for the result. */
    private void detect(float[]... faces) throws Exception {
        ShadowFaceDetector.faces = faces;
        ShadowFaceDetector.detections = 0;
        MainActivity.mImageUri = PICKED;
        // A plain white 400x300 photo makes any pixel the app draws on differ from white, as the
        // getPixel checks need.
        MainActivity.selectImage = Bitmap.createBitmap(400, 300, Bitmap.Config.RGB_565);
        MainActivity.selectImage.eraseColor(Color.WHITE);
        result = Robolectric.buildActivity(MainSurfaceActivity.class).setup().get();
        view = result.surfaceView;

        Bitmap screen = Bitmap.createBitmap(MainSurfaceActivity.ww, MainSurfaceActivity.wh, Bitmap.Config.ARGB_8888);
        // The view's own holder has no real surface; this one hands out a canvas over screen and
        // counts each frame locked.
        view.surfaceHolder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                frames++;
                return new Canvas(screen);
            }
        };
        // Robolectric never creates the surface, so every callback the view registered gets
        // surfaceCreated with the fake holder.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.surfaceHolder);
        }
        // A visible share button marks a finished result; Idle.until gives up after 20 seconds and
        // returns false, failing the test instead of hanging.
        assertTrue(Idle.until(() -> MainSurfaceActivity.kyouyuuBtn.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, MainSurfaceActivity.text1.getVisibility());
    }

    /**
     * Returns null when the tap starts no activity, which the no-face test's last assertion relies
     * on.
     */
    private Intent share() {
        MainSurfaceActivity.kyouyuuBtn.performClick();
        return shadowOf(result).getNextStartedActivity();
    }

    @Test
    public void twoConfidentFacesAreMarkedCountedSavedAndShared() throws Exception {
        // Confidences 0.9, 0.6 and 0.3: the count of 2 and the untouched pixel at (200, 220) show
        // only the first two are accepted.
        detect(new float[]{0.9f, 100, 100, 20}, new float[]{0.6f, 300, 100, 20}, new float[]{0.3f, 200, 220, 20});

        assertEquals("2人の戦闘員が発見されました", MainSurfaceActivity.text2.getText().toString());
        assertNotEquals(Color.WHITE, MainActivity.selectImage.getPixel(100, 100));
        assertNotEquals(Color.WHITE, MainActivity.selectImage.getPixel(300, 100));
        assertEquals(Color.WHITE, MainActivity.selectImage.getPixel(200, 220));
        // The shown bitmap is the very object in MainActivity.selectImage, so the marks checked
        // above were drawn on it in place.
        assertSame(MainActivity.selectImage, ((BitmapDrawable) MainSurfaceActivity.photoImage2.getDrawable()).getBitmap());
        assertTrue(shadowOf(view.soundPool).wasResourcePlayed(R.raw.e2));

        // Exactly one image row in MediaStore, whose bytes begin with FF D8, the JPEG
        // start-of-image marker.
        try (Cursor saved = result.getContentResolver().query(SAVED, null, null, null, null)) {
            assertEquals(1, saved.getCount());
            saved.moveToFirst();
            Uri item = Uri.withAppendedPath(SAVED, saved.getString(saved.getColumnIndexOrThrow(MediaStore.Images.Media._ID)));
            try (InputStream jpeg = result.getContentResolver().openInputStream(item)) {
                assertEquals(0xFF, jpeg.read());
                assertEquals(0xD8, jpeg.read());
            }
        }

        Intent sent = share();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // With faces found, the shared stream is the saved copy's FileProvider URI, not the picked
        // photo.
        assertEquals(MainSurfaceView.uri, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("com.evtetec.sentouin.fileprovider", MainSurfaceView.uri.getAuthority());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("2人の戦闘員が発見されました。"));
    }

    @Test
    public void aNewSurfaceKeepsTheShownResult() throws Exception {
        detect(new float[]{0.9f, 100, 100, 20});
        int shown = frames;

        // As when the user comes back to the result from the home screen.
        view.surfaceDestroyed(view.surfaceHolder);
        view.surfaceCreated(view.surfaceHolder);
        // Gives the drawing thread time to act on the new surface before the looper is drained.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        // Same frame count, one detection and the same message: recreating the surface neither
        // rescans nor repaints.
        assertEquals(shown, frames);
        assertEquals(1, ShadowFaceDetector.detections);
        assertEquals("1人の戦闘員が発見されました", MainSurfaceActivity.text2.getText().toString());
    }

    @Test
    public void noFaceShowsNonePlaysAndSavesNothingAndSharesThePickedPhoto() throws Exception {
        detect();

        assertEquals("戦闘員はいないようです。", MainSurfaceActivity.text2.getText().toString());
        assertFalse(shadowOf(view.soundPool).wasResourcePlayed(R.raw.e));
        assertFalse(shadowOf(view.soundPool).wasResourcePlayed(R.raw.e2));
        try (Cursor saved = result.getContentResolver().query(SAVED, null, null, null, null)) {
            assertEquals(0, saved.getCount());
        }

        // With nothing saved, the share carries the picked photo's URI.
        Intent sent = share();
        assertEquals(PICKED, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("戦闘員はいないようです。"));
        // The next tap only resets the toggle.
        assertNull(share());
    }
}
