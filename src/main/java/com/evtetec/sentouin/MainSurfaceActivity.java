/*
 * Shows the chosen image with layers on top. A FrameLayout stacks the photo (taken from
 * MainActivity.selectImage), a MainSurfaceView, a text layer and a share-button layer, in that
 * drawing order. The views are held in static fields, which other classes can read. The share
 * button builds an ACTION_SEND intent whose image and caption depend on MainSurfaceView.cntFaces.
 * onDestroy clears MainSurfaceView's static run flag and thread reference.
 */
package com.evtetec.sentouin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class MainSurfaceActivity extends Activity {

    static int ww,wh;
    MainSurfaceView surfaceView;
    static ImageView photoImage,photoImage2;
    static View photo,text;
    static View countView,kyouyuu;
    static View scoreView;
    private final int WC=ViewGroup.LayoutParams.WRAP_CONTENT;
    static FrameLayout fl;
    static TextView text1,text2;
    static ImageView kyouyuuBtn;
    static boolean kyouyuuFLag;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        ww = metrics.widthPixels;
        wh = metrics.heightPixels;

        surfaceView = new MainSurfaceView(this);

        fl = new FrameLayout(this);
        this.setContentView(fl);

        photo = getLayoutInflater().inflate(R.layout.photo, null);
        photoImage = photo.findViewById(R.id.photo);
        photoImage.setImageBitmap(MainActivity.selectImage);
        fl.addView(photo);
        // Added after the photo so the surface draws above it, with wrap-content sizing.
        fl.addView(surfaceView, new ViewGroup.LayoutParams(WC, WC));

        text = getLayoutInflater().inflate(R.layout.text, null);
        text1 = text.findViewById(R.id.textView1);
        text2 = text.findViewById(R.id.textView2);
        fl.addView(text);
        photoImage2 = text.findViewById(R.id.photo2);

        kyouyuu = getLayoutInflater().inflate(R.layout.kyouyuu, null);
        kyouyuuBtn= kyouyuu.findViewById(R.id.kyouyuuBtn);
        // The share button starts out hidden (GONE).
        kyouyuuBtn.setVisibility(View.GONE);
        fl.addView(kyouyuu);

    }

    public void onClickKyouyuuBtn(View v) {

        // The taps alternate: a tap while the flag is false shares and sets it, and the next tap
        // only clears it. MainActivity resets the flag before each image choice.
        if(kyouyuuFLag == false) {

            kyouyuuFLag = true;

            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("image/jpg");
            // With no faces counted, the original picked or captured image is shared; otherwise
            // MainSurfaceView.uri is shared.
            if(MainSurfaceView.cntFaces == 0) {
                intent.putExtra(Intent.EXTRA_STREAM, MainActivity.mImageUri);
                intent.putExtra(Intent.EXTRA_TEXT, "戦闘員はいないようです。#この中に戦闘員がいる！ #andorid #androidjp #app #アプリ");
            }else{
                intent.putExtra(Intent.EXTRA_STREAM, MainSurfaceView.uri);
                intent.putExtra(Intent.EXTRA_TEXT, MainSurfaceView.cntFaces+"人の戦闘員が発見されました。#この中に戦闘員がいる！ #andorid #androidjp #app #アプリ");
            }

            // The read grant lets the receiving app open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;

            // If no app can take the share, the exception is ignored and the flag stays true.
            try {
                startActivityForResult(intent, 0);

            } catch (ActivityNotFoundException e) {

            }
        }else{
            kyouyuuFLag = false;
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onDestroy() {

            super.onDestroy();

            // These are static, so they outlive this activity unless they are cleared here.
            MainSurfaceView.execFlag =false;
            MainSurfaceView.thread = null;
            System.gc();
            System.runFinalization();
    }
}
