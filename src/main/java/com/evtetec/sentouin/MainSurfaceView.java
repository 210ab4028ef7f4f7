/*
 * Runs a five-second overlay animation of a lock-on image blinking at random spots while a
 * background task finds faces in MainActivity.selectImage and paints a face image over each one it
 * is confident about. The drawing thread and the task meet through resultFlag under the view's
 * lock, so whichever ends second calls resultDisp. resultDisp fills MainSurfaceActivity's text and
 * image views, plays a sound, saves the marked photo under Pictures/sentouin and stores its
 * content URI in the static uri. surfaceCreated starts the task once and a drawing thread each
 * time; surfaceDestroyed stops that thread and releases the SoundPool.
 */
package com.evtetec.sentouin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.FaceDetector;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainSurfaceView extends SurfaceView implements Runnable, SurfaceHolder.Callback{
    /**
     * Static and shared with resultDisp, which sets it to null so the run loop breaks out.
     */
    static Thread thread;
    /**
     * Loop condition for run; it is cleared after 5 seconds, by surfaceDestroyed and by
     * resultDisp.
     */
    static boolean execFlag = true;
    protected SoundPool soundPool;

    // スレッド
    int count = 0;
    int cnt = 0;
    /**
     * Flips every 10th frame: when true, the next 10th frame picks a new spot and draws; when
     * false, the lock-on stays drawn at lockW, lockH.
     */
    boolean drawFlag = true;
    // フェイス判定
    boolean faceFlag = false;
    /**
     * Every face findFaces returned, including ones below the confidence cutoff.
     */
    int numFaces = 0;
    /**
     * Only faces above the confidence cutoff; resultDisp reads it on the handler thread to choose
     * the text and the sound.
     */
    static int cntFaces = 0;
    boolean resultFlag = false;
    boolean selectFlag = false;
    AsyncAppTask task;
    // 描画
    static Bitmap bitmap;
    private int ww, wh;
    /**
     * Off-screen layer that is cleared and redrawn each frame, then copied onto the surface.
     */
    static Bitmap mBitmap;
    SurfaceHolder surfaceHolder;
    protected int sId, soundID1, soundID2, soundID3, soundID4;
    Bitmap lockon;
    /**
     * Content URI of the saved photo; it is reset to null when the JPEG write fails on Android Q
     * and later.
     */
    static Uri uri;
    int lockW, lockH;
    Bitmap tmpBitmap;
    /**
     * Bound to the Looper of the thread that constructs the view; resultDisp posts its view
     * updates through it.
     */
    Handler mHandler = new Handler();
    // コンストラクタ
    public MainSurfaceView(Context context) {
        super(context);

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setFixedSize(MainSurfaceActivity.ww, MainSurfaceActivity.wh);
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        // With the translucent format, this puts the surface above the activity's views, so
        // cleared pixels show those views through it.
        setZOrderOnTop(true);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        ww = MainSurfaceActivity.ww;
        wh = MainSurfaceActivity.wh;
        surfaceHolder.setFixedSize(ww, wh);
        mBitmap = Bitmap.createBitmap(ww, wh, Bitmap.Config.ARGB_8888);


        lockon  = BitmapFactory.decodeResource(getResources(), R.drawable.lockon);

        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundID1 = soundPool.load(getContext(), R.raw.e, 1);
        soundID2 = soundPool.load(getContext(), R.raw.e2, 1);
        // 共有フラグ false の時の処理. Once the result and the share button are shown, a new surface
        // (as after coming back from the home screen) leaves them as they are.
        if(MainSurfaceActivity.kyouyuuFLag == false && MainSurfaceActivity.kyouyuuBtn.getVisibility() != View.VISIBLE) {
            // The detection marks the faces in the photo itself, so it runs once; a new surface only
            // restarts the animation, and resultFlag tells it whether the detection is done.
            if(task == null) {
                task = new AsyncAppTask();
                task.execute();
            }
            // Example: the surface is recreated at 3 seconds while detection still runs; the flag
            // is false and the new thread gets a full 5 seconds again.
            resultFlag = task.getStatus() == AsyncTask.Status.FINISHED;
            execFlag = true;
            thread = new Thread(this);
            thread.start();
        }else{
            // Reset so the next surfaceCreated is decided by the share button's visibility alone.
            MainSurfaceActivity.kyouyuuFLag = false;
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format,int w, int h) {

    }

    /**
     * Stopping the loop here, and waiting for the thread to leave it, keeps doDraw from locking a
     * canvas on a surface that no longer exists.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        execFlag = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
        }
        thread = null;
        soundPool.release();
        System.gc();
        System.runFinalization();
    }

    public void run() {
        // Start time is taken per thread, so every new surface restarts the 5 second count.
        long thisTime = System.currentTimeMillis();
        while (execFlag) {// ループ
            // resultDisp clears thread, which ends the loop even before execFlag is seen.
            if(thread == null){
                break;
            }
            // The loop has no sleep, so the 10 frame blink period depends on how fast lockCanvas
            // returns.
            doDraw();
            if(System.currentTimeMillis() -thisTime > 5000){
                execFlag = false;
                // Leaves the overlay fully transparent before the result is shown.
                deleteImg();
                // The animation and the face detection task meet here through resultFlag:
                // whichever finishes second calls resultDisp, and the first only sets the flag.
                // This keeps the result hidden until both the 5 second animation and the detection
                // are done. Both sides check and set the flag under the view's lock.
                synchronized (this) {
                    if(resultFlag == true) {
                        resultDisp();
                    }else{
                        resultFlag = true;
                    }
                }
            }
        }
    }

    // ロックオン画像をランダムな位置に描画するメソッド
    private void doDraw()
    {
        // Trace of count: at 0, drawFlag is true, so a random spot is chosen, drawn, and the flag
        // set false. At 1 to 9 the image is redrawn there. At 10 the flag turns true and nothing
        // is drawn until 20. The image is therefore shown for 10 frames and hidden for 10.
        Canvas canvas = null;
        try
        {
            // If this returns null, the inner catch absorbs the failed draw and the finally skips
            // the unlock.
            canvas = surfaceHolder.lockCanvas();
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // 10回描画する毎に前の図取り消し
            if (mBitmap != null) {

                Canvas mCanvas = new Canvas(mBitmap);
                mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                if(count % 10 == 0){
                    if(drawFlag == true) {
                        // Coordinates range over the whole surface, so the image may run past the
                        // right or bottom edge.
                        lockW = (int) (Math.random() * ww);
                        lockH = (int) (Math.random() * wh);
                        mCanvas.drawBitmap(lockon, lockW, lockH, null);

                        drawFlag = false;
                    }else{

                        drawFlag = true;
                    }
                }else{
                    if(drawFlag == false) {
                        mCanvas.drawBitmap(lockon, lockW, lockH, null);
                    }
                }
                count++;
            }

            synchronized (surfaceHolder) {
                try {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    canvas.drawBitmap(mBitmap, 0, 0, null);
                } catch (Exception e) {
                }
            }
        }
        finally
        {
            if (canvas != null) surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    // 描画データを削除
    public void deleteImg(){
        Canvas canvas = null;
        try
        {
            canvas = surfaceHolder.lockCanvas();
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            if (mBitmap != null) {
                Canvas mCanvas = new Canvas(mBitmap);
                mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }
            synchronized (surfaceHolder) {
                try {
                    canvas.drawBitmap(mBitmap, 0, 0, null);
                } catch (Exception e) {
                }
            }
        }
        finally
        {
            if (canvas != null) surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * doInBackground runs the detection off the UI thread; onPostExecute runs on the UI thread and
     * competes with run for resultFlag.
     */
    class AsyncAppTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            return faceDetection();

        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);
            // Same lock as the block in run, so the check and set of resultFlag cannot interleave
            // between the two threads.
            synchronized (MainSurfaceView.this) {
                // True whenever findFaces returned any face, even if none passed the cutoff;
                // resultDisp then shows the no-one text, because cntFaces is 0.
                if(status){// 戦闘員発見の場合はtrue
                    if(resultFlag == true) {
                        resultDisp();
                    }else{
                        resultFlag = true;
                    }
                }else{
                    // With no face found, the text is set here directly, and there is no sound,
                    // save or resultDisp.
                    if(resultFlag == true) {
                        MainSurfaceActivity.text1.setVisibility(View.GONE);
                        MainSurfaceActivity.text2.setVisibility(View.VISIBLE);
                        MainSurfaceActivity.text2.setText("戦闘員はいないようです。");
                        MainSurfaceActivity.kyouyuuBtn.setVisibility(View.VISIBLE);
                    }else{
                        resultFlag = true;
                    }
                }
            }
        }
    }

    // 結果表示
    public void resultDisp(){

        // Callers may be the drawing thread or the UI thread; the new thread only posts, so all
        // view work runs on mHandler's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // 表示文言を生成
                        if(cntFaces == 0){
                            MainSurfaceActivity.text2.setText("戦闘員はいないようです。");
                        }else{
                            MainSurfaceActivity.text2.setText(cntFaces+"人の戦闘員が発見されました");
                        }
                        MainSurfaceActivity.text1.setVisibility(View.GONE);
                        MainSurfaceActivity.text2.setVisibility(View.VISIBLE);

                        // The bitmap shown already carries the face images painted by
                        // faceDetection.
                        MainSurfaceActivity.photoImage2.setImageBitmap(MainActivity.selectImage);



                        MainSurfaceActivity.kyouyuuBtn.setVisibility(View.VISIBLE);
                        // One marked face plays soundID1, two or more play soundID2, and none
                        // plays nothing.
                        if(cntFaces == 1) {
                            sId = soundPool.play(soundID1, 1.0f, 1.0f, 1, 0, 1.0f);
                        }else if(cntFaces >= 2){
                            sId = soundPool.play(soundID2, 1.0f, 1.0f, 1, 0, 1.0f);
                        }


                        if (cntFaces > 0) {
                            try {
                                // The photo is saved only when at least one face was marked.
                                saveImg();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }


                        // Stops the drawing loop in case this call came from the task while it was
                        // still animating.
                        execFlag = false;
                        thread = null;


                    }// runのところ
                });

            }
        }).start();

    }


    // 顔検出
    public boolean faceDetection(){
        // findFaces reports at most this many faces.
        int MAXFACE = 6;
        FaceDetector.Face[] faces = new FaceDetector.Face[MAXFACE];
        numFaces = 0;
        cntFaces  = 0;
        // 顔検出のrun開始
        FaceDetector faceDetector = new FaceDetector(MainActivity.selectImage.getWidth(), MainActivity.selectImage.getHeight(), MAXFACE);

        numFaces = faceDetector.findFaces(MainActivity.selectImage, faces);


        if( numFaces > 0 )
        {

            Canvas bitmapCanvas = new Canvas(MainActivity.selectImage);
            // Looks up the drawable named "face" by name in this package.
            int resId = getResources().getIdentifier("face", "drawable", "com.evtetec.sentouin");

            Bitmap image = BitmapFactory.decodeResource(getResources(), resId);

            for(int i=0; i<numFaces;++i)
            {
                FaceDetector.Face face = faces[i];
                PointF pf = new PointF(0,0);

                // Faces at or below the cutoff still count in numFaces but are neither marked nor
                // counted in cntFaces.
                if(face.confidence() > 0.513) {// 余裕がある場合、少しだがこの数値を下げるのもありかもしれない
                    cntFaces++;
                    face.getMidPoint(pf);
                    int boxWidth = (int) face.eyesDistance();
                    boxWidth = boxWidth * 3;//3倍に画像を変化
                    int boxHeight = (int) (boxWidth * 1.5);//画像の座標を顔の座標に基づき、算出する為のもの
                    float x1 = pf.x;
                    float y1 = pf.y;
                    float x2 = x1 - (boxWidth / 2);
                    // Example: eyesDistance 40 gives a 120 by 180 box; a midpoint of (200,150)
                    // puts its corner at (140,60).
                    float y2 = y1 - (boxHeight / 2);

                    int imageWidth = image.getWidth();
                    int imageHeight = image.getHeight();

                    // 画像を拡大縮小する
                    float ratioX = (float)boxWidth / (float)imageWidth;
                    float ratioY = (float)boxHeight / (float)imageHeight;
                    // The smaller ratio keeps the image's aspect and fits it in the box: a 100 by
                    // 100 image gives ratios 1.2 and 1.8 and is drawn at 120 by 120.
                    float newRatio = Math.min(ratioX, ratioY);
                    Matrix matrix = new Matrix();
                    matrix.postScale(newRatio, newRatio);

                    Bitmap newImage = Bitmap.createBitmap(image, 0, 0, imageWidth, imageHeight, matrix, true);

                    // 画像をcanvasに貼る
                    bitmapCanvas.drawBitmap(newImage, x2, y2, null);

                }
            }
            // Set as soon as any face is returned, whatever their confidence.
            faceFlag = true;
        }
        return faceFlag;
    }

    // サイズ変更に用いるdip→px変換
    public int dipPx(int dip){

        float scale = getResources().getDisplayMetrics().density;

        // Adding 0.5 rounds to the nearest pixel: at density 2.0, 24dip gives 48.5, which becomes
        // 48.
        return (int) (dip * scale + 0.5f);

    }

    // inSampleSize値を求める
    public int getScale(byte[] buffer, int reqWidth, int reqHeight){
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(buffer, 0, buffer.length, opts);

        // inSampleSizeの値を求めています
        int scale = Math.max(((opts.outWidth / reqWidth) + 1), (opts.outHeight / reqHeight) + 1);
        opts.inJustDecodeBounds = false;
        return scale;
    }

    public void saveImg() throws IOException {
        FileOutputStream fos1 = null;
        try {
            // On Q and later, the photo goes in through a pending MediaStore row. Earlier versions
            // write the file directly and register it with addGallery.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                File folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/sentouin");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                Date now = new Date();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
                // Names have one-second resolution, so two saves in the same second produce the
                // same name.
                final String name1 = formatter.format(now) + ".jpg";
                String dir1 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/sentouin/" + name1;
                File f = new File(dir1);

                // The shared uri is built from the file path under Pictures/sentouin, not from the
                // MediaStore item below.
                uri = FileProvider.getUriForFile(getContext(), "com.evtetec.sentouin.fileprovider", f);

                ContentResolver contentResol = getContext().getContentResolver();

                // ContentValues()で要素を追加していく
                ContentValues create = new ContentValues();
                create.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name1);
                create.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                create.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                // For a path under the public root this yields Pictures/sentouin.
                create.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, getRelativeDir(dir1));
                // The pending flag keeps the entry hidden from other apps until the JPEG is fully
                // written.
                create.put(MediaStore.Images.ImageColumns.IS_PENDING, 1);

                Uri imageCollection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY );

                //add mediaStore
                Uri item = contentResol.insert(imageCollection, create);
                // save
                try (OutputStream fos = getContext().getContentResolver().openOutputStream(item)) {
                    if (!MainActivity.selectImage.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                        throw new IOException("JPEG not written");
                    }

                }catch (IOException e){
                    // The unwritten entry is dropped instead of published and shared.
                    contentResol.delete(item, null, null);
                    uri = null;
                    throw e;
                }

                create.clear();
                // Clearing the pending flag publishes the finished image.
                create.put(MediaStore.Images.ImageColumns.IS_PENDING, 0);

                contentResol.update(item, create, null, null);

            } else {
                Date now = new Date();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
                final String name1 = formatter.format(now) + ".jpg";
                String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/sentouin/";
                File folder = new File(dir);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                String filepath = dir + name1;
                // Only this legacy stream is closed in the finally; the Q stream is closed by
                // try-with-resources.
                fos1 = new FileOutputStream(filepath);
                MainActivity.selectImage.compress(Bitmap.CompressFormat.JPEG, 100, fos1);
                addGallery(filepath);

                File file = new File(filepath);
                uri = FileProvider.getUriForFile(getContext(), "com.evtetec.sentouin.fileprovider", file);
            }
        } finally {
            if (fos1 != null) {
                try {
                    fos1.close();
                } catch (Throwable ignore) {
                }
            }
        }
    }

    public String getRelativeDir(String dir){
//dir = /storage/emulated/0/Pictures/1212121.jpg
        String relative_dir = dir.replace(Environment.getExternalStoragePublicDirectory("").getPath()+"/", "");
//relative_dir = Pictures/1212121.jpg
        File f = new File(relative_dir);
        return f.getParent();
//return Pictures
    }

    private void addGallery(String  path){
        // ここからギャラリーに即時登録api
        ContentValues values  = new ContentValues();
        ContentResolver contentResol = getContext().getContentResolver();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.TITLE, "この中に戦闘員がいる!");
        // The DATA column points the row at the file already written, so this insert only indexes
        // it; any failure is swallowed, and saveImg still sets uri.
        values.put(MediaStore.Images.ImageColumns.DATA, path);

        try {
            contentResol.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (final Exception e) {

        }
    }
}
