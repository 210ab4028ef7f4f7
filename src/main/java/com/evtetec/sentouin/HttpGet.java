/*
 * Performs one HTTP GET off the UI thread and hands the outcome to a callback supplied by the
 * caller. Each AsyncTask lifecycle hook forwards to the matching AsyncTaskCallback method, so the
 * callback sees preExecute and then either postExecute with the result string or cancel.
 * doInBackground yields the first response line on HTTP 200, the status code as text for other
 * codes or for URLs containing "statusCode", and null on an I/O error.
 */
package com.evtetec.sentouin;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

// 非同期でGETを行うクラス
public final class HttpGet extends AsyncTask<URL, Integer, String> {


    private AsyncTaskCallback callback;

    /**
     * This AsyncTaskCallback makes notices for each method that makes threading process.
     * preExecuting, progressUpdating, postExecuting and cancelling.
     */
    public interface AsyncTaskCallback {

        public void postExecute(String result);

        public void preExecute();

        public void progressUpdate(int progress);

        public void cancel();

    }
    /**
     * コンストラクタ
     */
    public HttpGet(AsyncTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.preExecute();
    }
    @Override
    protected void onCancelled() {
        super.onCancelled();
        callback.cancel();
    }
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        callback.postExecute(result);
    }
    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        callback.progressUpdate(values[0]);
    }

    @Override
    protected String doInBackground(URL... url) {
        String getreturn = null;

        HttpURLConnection httpcon = null;

        try {
            // Only the first URL passed to execute is used.
            httpcon = (HttpURLConnection) url[0].openConnection();
            int statusCode = httpcon.getResponseCode();
            System.out.println("---------get-statusCode----------" );
            System.out.println(statusCode);

            // 通信OKの時
            if(statusCode == HttpURLConnection.HTTP_OK){
                // getUrlがstatusCodeの場合はstatueCodeを返し、それ以外の場合は返ってきた内容の1行目を返す
                if(String.valueOf(url[0]).indexOf("statusCode") >= 0){
                    getreturn = String.valueOf(statusCode);
                } else {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
                    // Only the first line of the body is kept; a body "OK\nmore" yields "OK".
                    getreturn = reader.readLine();
                    System.out.println("---------get-----------" );
                    System.out.println(getreturn);
                }
                // 通信失敗の時
            } else {
                // A 404 response yields the string "404", so callers must tell status text apart
                // from body text themselves.
                getreturn = String.valueOf(statusCode);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Null tells postExecute that an I/O error occurred.
            return null;
        } finally {
            // Runs on both the success and error paths, so the connection is released before the
            // result is returned.
            httpcon.disconnect();
        }
        return getreturn;
    }
}
