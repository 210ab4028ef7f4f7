/*
 * Runs the start screen: the user either picks an image with the document picker or takes one with
 * the camera. The image is decoded into a bitmap that is fitted to a 1600x1200 box, rotated from
 * its EXIF data and stored as RGB_565 in the static selectImage. MainSurfaceActivity is then
 * started and reads that field. Each onStart also asks HttpGet for a recommended-apps list; its
 * postExecute callback fills icon_url and starts one background image download per icon slot. The
 * camera path depends on createImageFile setting the static mImageUri before the capture intent is
 * launched, because the result callback reads only that field.
 */
package com.evtetec.sentouin;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements HttpGet.AsyncTaskCallback so the list request started in onStart reports back here;
 * only postExecute does any work.
 */
public class MainActivity extends AppCompatActivity implements HttpGet.AsyncTaskCallback {

    /**
     * Reused for each drawable decoded in onStart, so afterwards it refers only to the last one
     * (the use image), which is the one onClickUseBtn recycles.
     */
    Bitmap bitmap;
    /**
     * Static so that MainSurfaceActivity can read it after startActivity. Both result callbacks
     * set it to null before decoding, so a failed decode leaves no image from an earlier pick.
     */
    static Bitmap selectImage;
    int ww, wh;
    /**
     * True only after a decode returned a bitmap. It is cleared on each camera-button press and in
     * the result callbacks' error path.
     */
    boolean getImageFlag = false;
    private boolean photoFlag = false;
    ImageView title, back, cameraBtn, use, icon1, icon2, icon3, icon4;
    /**
     * Slots 0 to 3 line up with icon_url and with onClickIcon1Btn to onClickIcon4Btn.
     */
    ImageView[] icon = new ImageView[4];
    /**
     * Store package id for each slot, parsed by postExecute; each entry stays null until the
     * server reply has been handled.
     */
    String[] icon_url = new String[4];
    /**
     * Subfolder under shared Pictures that createImageFile uses below API 29.
     */
    private String folderName = "sentouin";
    private AdView mAdView;
    /**
     * Base address of the recommended-apps server, shared by icon.php and the icon images. The
     * system property sentouin.iconBase points it elsewhere, such as at the stand-in in stubs/.
     */
    String iconBase = System.getProperty("sentouin.iconBase", "https://apps.example/app_icon/");



    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 0;
    private static final int MENU_ID_MENU1 = Menu.FIRST + 1;
    /**
     * Static because it is shared in three places: the camera's output target or the picked
     * document, read by both result callbacks and by MainSurfaceActivity's share intent.
     */
    static Uri mImageUri;

    private ValueCallback<Uri[]> filePathCallback;
    private static final int REQUEST_SELECT_FILE_CODE = 1001;

    /**
     * Camera result. The capture intent was given EXTRA_OUTPUT, so the image is read from
     * mImageUri rather than from the returned intent.
     */
    ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK) {
            selectImage = null;
            try {

                // The orientation is read first so that createBitmapFromUri can apply rotation and
                // scaling in one Matrix pass.
                int orientation = getOrientation(mImageUri);
                selectImage = createBitmapFromUri(this, mImageUri, 1600, 1200, orientation);
                if (selectImage != null) {
                    getImageFlag = true;
                }

                // The next screen is started only when a bitmap exists; otherwise the user stays
                // on this screen.
                if (getImageFlag) {
                    Intent i = new Intent(this, MainSurfaceActivity.class);
                    startActivity(i);
                }

            } catch (Exception e) {
                Toast.makeText(this, "画像取得に失敗しました", Toast.LENGTH_SHORT).show();
                getImageFlag = false;
                e.printStackTrace();
            }
        }
    });

    /**
     * Picker result. The URI comes from the returned intent and replaces mImageUri; a null intent
     * does nothing.
     */
    ActivityResultLauncher<Intent> galleryResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK) {
            selectImage = null;
            Intent intent = result.getData();
            if (intent != null) {
                mImageUri = intent.getData();
                try {
                    int orientation = getOrientation(mImageUri);
                    selectImage = createBitmapFromUri(this, mImageUri, 1600, 1200, orientation);
                    if (selectImage != null) {
                        getImageFlag = true;
                    }

                    if (getImageFlag) {
                        Intent i = new Intent(this, MainSurfaceActivity.class);
                        startActivity(i);
                    }

                } catch (Exception e) {
                    Toast.makeText(this, "画像取得に失敗しました", Toast.LENGTH_SHORT).show();
                    getImageFlag = false;
                    e.printStackTrace();
                }
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both window changes come before setContentView, because window features can no longer be
        // requested once content has been added.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);


        //レイアウトファイルを指定
        setContentView(R.layout.main1280);

        icon[0] = findViewById(R.id.icon1);
        icon[1] = findViewById(R.id.icon2);
        icon[2] = findViewById(R.id.icon3);
        icon[3] = findViewById(R.id.icon4);

        title = findViewById(R.id.title);
        back = findViewById(R.id.back);
        cameraBtn = findViewById(R.id.cameraBtn);
        use = findViewById(R.id.use);

        ww = metrics.widthPixels;
        wh = metrics.heightPixels;

        //adMob初期化
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        //adMob呼び出し
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Runtime permission requests exist only from API 23 on; earlier versions grant at
        // install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 許可を取得する
            requestPermissions();
        }

        cameraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Resets the share toggle so that the first share-button tap on the next screen
                // starts a share.
                MainSurfaceActivity.kyouyuuFLag = false;
                getImageFlag = false;

                // The item order matters: the dialog's click handler treats index 0 as gallery and
                // index 1 as camera.
                final CharSequence[] items = {"ギャラリーから選択", "カメラ起動"};

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("画像選択");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            //ギャラリーから選択
                            photoFlag = true;

                            // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns a content URI
                            // that can be opened repeatedly. getOrientation opens it once and
                            // createBitmapFromUri opens it twice.
                            Intent photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
                            photoPickerIntent.setType("image/*");
                            galleryResultLauncher.launch(photoPickerIntent);

                        } else if (item == 1) {
                            //カメラ起動
                            photoFlag = true;
                            try {
                                // Must be assigned before the launch: the camera writes to this
                                // URI and the result callback reads only this field.
                                mImageUri = createImageFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultLauncher.launch(intent);
                        }
                        dialog.cancel();
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Every screen image is decoded again on each onStart, which brings back the images that
        // onClickUseBtn cleared before leaving.
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.title);
        title.setImageBitmap(bitmap);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.top);
        back.setImageBitmap(bitmap);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.camera_btn);
        cameraBtn.setImageBitmap(bitmap);
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.use);
        use.setImageBitmap(bitmap);


        //おすすめアプリの画像を取得
        HttpGet hget = new HttpGet(this);
        try {

            // The request is repeated on every onStart; the reply arrives asynchronously in
            // postExecute.
            hget.execute(new URL(iconBase + "icon.php"));

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a content URI for a file named yyyyMMdd_HHmmss.jpg but does not create the file; the
     * camera app writes it through the URI. From API 29 on, the file goes in the external cache
     * dir after everything there is deleted, so one capture at a time is kept. Earlier versions
     * use Pictures/sentouin on shared storage. The authority, the package name plus
     * ".fileprovider", has to match the app's FileProvider declaration, or getUriForFile throws.
     */
    private Uri createImageFile() throws IOException {
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String fileName = String.format("%s.jpg", date);

        File dir, file;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q){
            File[] dirs = getExternalCacheDir().listFiles();
            for (int i = 0; i < dirs.length; i++) {
                // File.delete removes only files and empty directories, so any non-empty
                // subdirectory stays.
                dirs[i].delete();
            }
            dir = getExternalCacheDir();
            file = new File(dir, fileName);
        } else {
            dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES +"/"+ folderName);
            if (!dir.exists()) {
                // mkdir creates only the last path level, so the Pictures directory must already
                // exist.
                dir.mkdir();
            }
            file = new File(dir, fileName);
        }

        return FileProvider.getUriForFile(
                this,
                getApplicationContext().getPackageName() + ".fileprovider",
                file);
    }

    //使い方ボタンをクリック
    public void onClickUseBtn(View v) {
        // Every view is detached from its image first, so that no view draws the bitmap recycled
        // below; onStart reloads the images when the user comes back.
        title.setImageDrawable(null);
        back.setImageDrawable(null);
        cameraBtn.setImageDrawable(null);
        use.setImageDrawable(null);
        icon[0].setImageDrawable(null);
        icon[1].setImageDrawable(null);
        icon[2].setImageDrawable(null);
        icon[3].setImageDrawable(null);
        if (null != bitmap) {
            bitmap.recycle();
        }
        Intent i = new Intent(this, HowtoActivity.class);
        startActivity(i);
    }

    public void onClickIcon1Btn(View v) {
        // Opens the store page for slot 0 through the market scheme; the handlers for icons 2 to 4
        // do the same for slots 1 to 3.
        Uri uri = Uri.parse("market://details?id=" + icon_url[0]);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }

    public void onClickIcon2Btn(View v) {
        Uri uri = Uri.parse("market://details?id=" + icon_url[1]);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }

    public void onClickIcon3Btn(View v) {
        Uri uri = Uri.parse("market://details?id=" + icon_url[2]);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }

    public void onClickIcon4Btn(View v) {
        Uri uri = Uri.parse("market://details?id=" + icon_url[3]);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }

    /**
     * This callback, progressUpdate and cancel are left empty.
     */
    @Override
    public void preExecute() {

    }

    @Override
    public void progressUpdate(int progress) {

    }

    @Override
    public void cancel() {

    }

    /**
     * Expects four entries separated by "--", each written as "name-packageId". For example,
     * "a-com.x--b-com.y--…" splits into sp[0]="a-com.x" and then icon_data {"a","com.x"}, which
     * stores com.x in icon_url[0] and loads iconBase+"icon/a.png" into icon[0]. Fewer than four
     * entries, or an entry without '-', throws inside the inner try; slots already filled keep
     * their values. A null result ends in the outer catch.
     */
    @Override
    public void postExecute(String result) {
        try {
            if (!(result.equals("")) && result != null && !(result.equals("null"))) {
                try {
                    String[] sp = result.split("--");

                    for (int i = 0; i < 4; i++) {
                        String[] icon_data = sp[i].split("-");

                        icon_url[i] = icon_data[1];

                        String uri = iconBase + "icon/" + icon_data[0] + ".png";
                        taskExe(uri, icon[i]);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts one AsyncTask per icon. The download runs on a worker thread, and onPostExecute sets
     * the bitmap on the UI thread; a null result leaves the view blank.
     */
    private void taskExe(String urlString, ImageView mImageView) {

        new AsyncTask<Void, Void, Void>() {

            //通信の結果格納する
            Bitmap bmp = null;

            @Override
            protected Void doInBackground(Void... params) {

                //別スレッドで非同期処理

                bmp = downloadImage(urlString);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                // 通信完了後の処理
                mImageView.setImageBitmap(bmp);
            }

        }.execute();
    }

    /**
     * Returns null for anything but HTTP 200 and for any exception. Because redirects are not
     * followed, a 3xx reply also gives null. Timeouts are 20 s to connect and 10 s to read.
     */
    private Bitmap downloadImage(String str) {
        Bitmap bmp = null;
        try {
            URL url = new URL(str);

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setReadTimeout(10000);
            con.setConnectTimeout(20000);
            con.setRequestMethod("GET");
            con.setInstanceFollowRedirects(false);
            con.setRequestProperty("Accept-Language", "jp");
            con.connect();

            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // 通信に成功した
                // 画像を取得する
                final InputStream in = con.getInputStream();
                bmp = BitmapFactory.decodeStream(in);
                in.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Collects only the permissions not yet granted and asks for them all in one request under
     * REQUEST_PERMISSIONS; the answers come back in onRequestPermissionsResult.
     */
    private void requestPermissions(){
        int permissionCamera = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA);

        int permissionExtStorage = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        List<String> reqPermissions = new ArrayList<>();

        if (permissionCamera == PackageManager.PERMISSION_GRANTED) {
            Log.d("debug", "permissionCamera: GRANTED");
        } else {
            Log.d("debug", "request ACCESS_FINE_LOCATION");
            reqPermissions.add(Manifest.permission.CAMERA);
        }

        if (permissionExtStorage== PackageManager.PERMISSION_GRANTED) {
            Log.d("debug", "permissionExtStorage: GRANTED");
        } else {
            Log.d("debug", "request WRITE_EXTERNAL_STORAGE");
            reqPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (! reqPermissions.isEmpty()) {
            Toast.makeText(this, "許可してください", Toast.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(this,
                    reqPermissions.toArray(new String[0]),
                    REQUEST_PERMISSIONS);
        }
    }

    private static final int REQUEST_PERMISSIONS = 1000;
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only REQUEST_PERMISSIONS is handled. Entries are matched by name because the arrays hold
        // one or two permissions, depending on what requestPermissions asked for. A denial only
        // shows a toast and does not disable anything.
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                Log.d("debug", "REQUEST_PERMISSIONS");
                if (grantResults.length > 0) {
                    for (int idx = 0; idx < permissions.length; idx++) {
                        if (permissions[idx].equals(Manifest.permission.CAMERA)) {
                            if (grantResults[idx] == PackageManager.PERMISSION_GRANTED) {
                                // パーミッションがある場合の処理
                                Log.d("debug", "CAMERA: GRANTED");
                            } else {
                                Toast.makeText(this, "カメラが利用できません。", Toast.LENGTH_SHORT).show();
                            }
                        } else if (permissions[idx].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            if (grantResults[idx] == PackageManager.PERMISSION_GRANTED) {
                                // パーミッションがある場合の処理
                                Log.d("debug", "WRITE_EXTERNAL_STORAGE: GRANTED");
                            } else {
                                Toast.makeText(this, "画像の機能が使えません", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     *  Bitmapイメージ作成（リサイズ後、回転）
     */
    public Bitmap createBitmapFromUri(Context context, Uri uri, int resizeWidth, int resizeHeight, int angle){
        InputStream in;
        ContentResolver resolver = context.getContentResolver();
        Bitmap resizeBitmap = null;

        try {
            in = resolver.openInputStream(uri);

            // First pass: a bounds-only decode fills outWidth and outHeight without allocating
            // pixels. It consumes the stream, so the URI is opened again for the real decode.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(in, null, options);
            in.close();
            in = resolver.openInputStream(uri);

            // Above 1,048,576 pixels the scale is floor(sqrt(pixels / 2^20)) + 1. For 4000x3000
            // (12,000,000 pixels): 12e6 / 1,048,576 ≈ 11.44, sqrt ≈ 3.38, floor 3, plus 1 = 4. The
            // image is decoded at 1000x750. The decoder rounds inSampleSize down to a power of
            // two, so a computed 3 acts as 2.
            int scale = 1;
            if ((options.outWidth * options.outHeight) > 1024 * 1024) {
                scale = (int) Math.sqrt((options.outWidth * options.outHeight) / (1024.0 * 1024.0));
                scale++;
            }

            BitmapFactory.Options outOptions = new BitmapFactory.Options();
            outOptions.inJustDecodeBounds = false;
            outOptions.inSampleSize = scale;
            Bitmap bm = BitmapFactory.decodeStream(in, null, outOptions);

            in.close();
            in = null;

            // A null decode returns null after the toast, and the launchers then do not start the
            // next screen.
            if (bm == null) {
                Toast.makeText(this, "画像取得に失敗しました", Toast.LENGTH_SHORT).show();

            } else {
                int sourceWidth = bm.getWidth();
                int sourceHeight = bm.getHeight();

                // Continuing the example: getFitScale(1600,1200,1000,750) gives 1.6, so the result
                // is 1600x1200. Small images are scaled up, not only down.
                float scaleRate = getFitScale(resizeWidth, resizeHeight, sourceWidth, sourceHeight);
                Matrix matrix = new Matrix();
                matrix.postScale(scaleRate, scaleRate);
                // The rotation comes after the scale in the same matrix. With 90 or 270 degrees
                // the output swaps to 1200x1600.
                matrix.postRotate(angle);
                Bitmap tmpBitmap = Bitmap.createBitmap(bm, 0, 0, sourceWidth, sourceHeight, matrix, true);
                // A mutable RGB_565 copy uses 2 bytes per pixel instead of 4 for ARGB_8888 and has
                // no alpha channel.
                resizeBitmap = tmpBitmap.copy(Bitmap.Config.RGB_565, true);
                tmpBitmap.recycle();
                tmpBitmap = null;
            }

        } catch (FileNotFoundException e) {
            Toast.makeText(this, "画像取得に失敗しました", Toast.LENGTH_SHORT).show();

        } catch (IOException e) {
            Toast.makeText(this, "画像取得に失敗しました", Toast.LENGTH_SHORT).show();
        }
        return resizeBitmap;
    }

    /**
     * Same sampling and fit rules as createBitmapFromUri, but it decodes from a file path, reuses
     * one Options object for both passes and applies no rotation.
     */
    public Bitmap getResizeBitmap(File imageFile, int width, int height) {
        if (imageFile == null) {
            Toast.makeText(this, "画像取得に失敗しました", Toast.LENGTH_SHORT).show();
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

        int scale = 1;
        if ((options.outWidth * options.outHeight) > 1024 * 1024) {
            scale = (int) Math.sqrt((options.outWidth * options.outHeight) / (1024.0 * 1024.0));
            scale++;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        Bitmap bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

        if (bm != null) {
            int sourceWidth = bm.getWidth();
            int sourceHeight = bm.getHeight();

            float scaleRate = getFitScale(width, height, sourceWidth, sourceHeight);
            Matrix matrix = new Matrix();
            matrix.postScale(scaleRate, scaleRate);
            Bitmap tmpBitmap = Bitmap.createBitmap(bm, 0, 0, sourceWidth, sourceHeight, matrix, true);
            Bitmap resizeBitmap = tmpBitmap.copy(Bitmap.Config.RGB_565, true);
            tmpBitmap.recycle();

            return resizeBitmap;
        }
        Toast.makeText(this, "画像取得に失敗しました", Toast.LENGTH_SHORT).show();
        return null;
    }

    /**
     * Maps EXIF rotation to degrees. Flipped, undefined or missing orientation and any IOException
     * give 0. androidx's ExifInterface reads the stream on every API level, where a content URI's
     * path is no file.
     */
    private int getOrientation(Uri uri) {
        int result = 0;
        try (InputStream in = getApplicationContext().getContentResolver().openInputStream(uri)) {
            if (in != null) {
                ExifInterface exifInterface = new ExifInterface(in);
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        result = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        result = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        result = 270;
                        break;
                }
            }
        } catch (IOException ignored) {
        }
        return result;
    }

    /**
     * Returns the factor that fits the source into the box. In a portrait box (W<H), portrait data
     * fits the height and then shrinks to the width if it is too wide; landscape or square data
     * fits the width only. In a landscape or square box, landscape or square data fits the width
     * and then shrinks to the height if it is too tall; portrait data fits the height only.
     * Example: 750x1000 in 1600x1200 gives 1200/1000 = 1.2, so 900x1200. A zero source side gives
     * an infinite float rather than an exception.
     */
    public static float getFitScale(int scaleoutBoxW, int scaleoutBoxH, int SourceDataW, int SourceDataH){

        float scaleRate = 1f;

        if (scaleoutBoxW < scaleoutBoxH){
            //縦長のボックス
            if(SourceDataW<SourceDataH) {
                //縦長データ：高さ合わせ
                scaleRate = (float) scaleoutBoxH / (float) SourceDataH;
                // Example: box 1200x1600 and data 900x1000 give 1.6 first, but 900×1.6 = 1440 is
                // more than 1200, so the factor becomes 1200/900 ≈ 1.333, which gives 1200x1333.
                if ((float) SourceDataW * scaleRate > (float) scaleoutBoxW) {
                    scaleRate = (float) scaleoutBoxW / (float) SourceDataW;
                }
            }else{
                //横長データ：横幅を合わせる
                scaleRate = (float)scaleoutBoxW/(float)SourceDataW;
            }

        }else{
            //横長のボックス
            if(SourceDataW>=SourceDataH){
                //横長データ：横幅を合わせる
                scaleRate = (float)scaleoutBoxW/(float)SourceDataW;
                // Example: box 1600x1200 and data 1000x900 give 1.6 first, but 900×1.6 = 1440 is
                // more than 1200, so the factor becomes 1200/900 ≈ 1.333.
                if((float)SourceDataH*scaleRate > (float)scaleoutBoxH){
                    scaleRate = (float)scaleoutBoxH/(float)SourceDataH;
                }
            }else{
                //縦長データ：高さを合わせる
                scaleRate = (float)scaleoutBoxH/(float)SourceDataH;
            }

        }

        return scaleRate;
    }
}
