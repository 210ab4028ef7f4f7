/*
 * Covers how MainActivity turns a chosen photo into MainActivity.selectImage and opens
 * MainSurfaceActivity. The camera button's dialog offers the gallery as item 0 and the camera as
 * item 1, and the picked result returns through receiveResult. The photo comes out fitted to 1600
 * by 1200, or 1200 by 1600 when its EXIF turns it upright, and getFitScale is checked on its own.
 * Each test starts from a fresh home screen with selectImage cleared and earlier intents dropped.
 */
package com.evtetec.sentouin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity home;

    @Before
    public void openHome() {
        // The camera path builds a FileProvider URI; clearing the static path cache ties it to
        // this test's application.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        MainActivity.selectImage = null;
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops intents started while the home screen set itself up, so getNextStartedActivity
        // next returns what a tap launched.
        shadowOf(home).clearNextStartedActivities();
    }

    /** Taps the camera button and picks the dialog's item; returns the intent that it launched. */
    private Intent choose(int item) {
        home.cameraBtn.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * try (out) closes the stream the caller opened, file or content URI, once the blank bitmap is
     * written as JPEG.
     */
    private static void writeJpeg(OutputStream out, int width, int height) throws Exception {
        try (out) {
            Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
    }

    /**
     * Consumes the next started intent, so each pick must be checked with exactly one call.
     */
    private void assertOpened(int width, int height) {
        assertEquals(MainSurfaceActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(width, MainActivity.selectImage.getWidth());
        assertEquals(height, MainActivity.selectImage.getHeight());
    }

    @Test
    public void galleryPhotoIsFittedAndTurnedByItsExif() throws Exception {
        File big = folder.newFile("big.jpg");
        writeJpeg(new FileOutputStream(big), 4000, 3000);
        Intent picker = choose(0);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        // 4000x3000 gets scale 0.4 from getFitScale(1600, 1200, 4000, 3000), giving 1600x1200.
        assertOpened(1600, 1200);
        assertEquals(Uri.fromFile(big), MainActivity.mImageUri);

        File turned = folder.newFile("turned.jpg");
        writeJpeg(new FileOutputStream(turned), 400, 300);
        ExifInterface exif = new ExifInterface(turned.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(home).receiveResult(choose(0), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(turned)));
        // Tagged ROTATE_90, the 400x300 file stands as 300x400 and is scaled by 4 to 1200x1600.
        assertOpened(1200, 1600);
    }

    @Test
    public void galleryFileThatDoesNotDecodeOpensNothing() throws Exception {
        File text = folder.newFile("note.jpg");
        Files.writeString(text.toPath(), "not an image");
        shadowOf(home).receiveResult(choose(0), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));

        assertEquals("画像取得に失敗しました", ShadowToast.getTextOfLatestToast());
        // The failed decode shows a toast and starts nothing, so the result screen never opens.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void cameraPhotoWrittenToTheProviderFileOpensTheResult() throws Exception {
        Intent camera = choose(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.evtetec.sentouin.fileprovider", output.getAuthority());

        // Plays the camera app: writes an 800x600 JPEG to the URI handed over in EXTRA_OUTPUT,
        // which the activity reads back; the returned intent carries no data, and the 800x600
        // photo is doubled to 1600x1200.
        writeJpeg(home.getContentResolver().openOutputStream(output), 800, 600);
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertOpened(1600, 1200);
    }

    /**
     * Arguments are box width and height, then source width and height; the scale is a box side
     * over the matching source side, switching sides when the first choice would overflow.
     */
    @Test
    public void fitScaleMatchesTheSideThatKeepsTheSourceInsideTheBox() {
        // Tall box: a tall source matches the height, unless its width then overflows.
        assertEquals(1.6f, MainActivity.getFitScale(1200, 1600, 600, 1000), 1e-6);
        // Height would give 1600/1200 = 1.33, making the width 1333 > 1200, so the width's
        // 1200/1000 = 1.2 is used.
        assertEquals(1.2f, MainActivity.getFitScale(1200, 1600, 1000, 1200), 1e-6);
        assertEquals(0.6f, MainActivity.getFitScale(1200, 1600, 2000, 1000), 1e-6);
        // Wide box: a wide source matches the width, unless its height then overflows.
        assertEquals(0.4f, MainActivity.getFitScale(1600, 1200, 4000, 3000), 1e-6);
        // Width would give 1.6, making the height 1600 > 1200, so 1200/1000 = 1.2.
        assertEquals(1.2f, MainActivity.getFitScale(1600, 1200, 1000, 1000), 1e-6);
        assertEquals(0.75f, MainActivity.getFitScale(1600, 1200, 1200, 1600), 1e-6);
    }
}
