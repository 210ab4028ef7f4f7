package com.evtetec.sentouin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The app's start, with Robolectric as its host (README): launches the manifest's launcher
 * activity, lets onStart's downloads finish, prints which views of the home screen hold an image
 * and saves a picture of the screen to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    private static final String[] VIEWS = {"back", "title", "cameraBtn", "use", "icon1", "icon2", "icon3", "icon4"};

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity home = (MainActivity) Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class), launcher)
                .setup().get();

        // The icon list and then each icon arrive on background threads; their results are set on
        // the main looper.
        Idle.until(() -> Arrays.stream(home.icon).allMatch(icon -> icon.getDrawable() != null));

        System.out.println("Home screen of " + launcher.getComponent().getClassName() + ":");
        for (String name : VIEWS) {
            ImageView view = home.findViewById(home.getResources().getIdentifier(name, "id", context.getPackageName()));
            System.out.println("  " + name + ": " + (view.getDrawable() != null ? "image" : "empty"));
        }
        System.out.println("  recommended apps: " + Arrays.toString(home.icon_url));

        View screen = home.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/home.png");
    }
}
