/*
 * Runs HTTP requests off the UI thread with AsyncTask and hands a ResponsePack to a listener on
 * the UI thread. httpGet reads the reply to a GET, and httpPostFileAttachment uploads a byte array
 * as a single multipart part. Both parse the reply body with Gson into ResponsePack. Where the
 * transport outcome is set, it goes into resultInternal, kept apart from the server's own fields,
 * so callers test hasInternetConnectionError or hasTechnicalError before reading result or
 * resultData.
 */
package com.library.zts;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class ZTSHttp {



    /**
     * AsyncTask calls this on the UI thread from onPostExecute. For an upload it is also called
     * from onCancelled.
     */
    public interface OnHttpFinishedListener {
        public void OnHttpFinished(ResponsePack response);
    }


    /**
     * Both task constructors pass their URL through here, and it returns the input string as
     * given.
     */
    public static String safeHttpsUrl(String inputUrl)
    {
        return inputUrl;
    }

    /**
     * Returns false for null, for an Activity whose isFinishing is true, and when that check
     * throws. Any other Context, such as an Application, counts as alive.
     */
    public static boolean isContextAlive(Context c)
    {
        if (c == null) {
            return false;
        }
        else {
            if (c instanceof Activity) {
                try {
                    if( ((Activity) c).isFinishing() ) {
                        return false;
                    }
                }
                catch (Exception e) {
                    Log.e("HTTP: isContextAlive", "read activity is Finishing exception:" + Log.getStackTraceString(e) );
                    return false;
                }

            }
            return true;
        }
    }


    /**
     * Gson skips the static constants and fills only the three public fields from the JSON. Both
     * tasks overwrite resultInternal after a parse, so a value for it sent by the server never
     * survives.
     */
    static public class ResponsePack {
        /**
         * These are the values the tasks write into resultInternal, and only OK means that both
         * the request and the parse succeeded.
         */
        static final transient String ERR_NO_NET = "NO_NET";
        static final transient String ERR_CANCELLED = "CANCELLED";
        static final transient String ERR_IO = "IO_ERROR";
        static final transient String ERR_SOCKET_TIMEOUT = "SOCKET_ERROR";
        static final transient String ERR_JSON = "JSON_ERROR";
        static final transient String OK = "OK";

        public String result;
        public String resultInternal;
        public String resultData;

        public boolean hasInternetConnectionError() {
            return ZTSPacket.cmpString(resultInternal, ERR_NO_NET);
        }

        /**
         * True for any resultInternal other than OK, including ERR_NO_NET, so a missing network
         * also counts as a technical error.
         */
        public boolean hasTechnicalError() {
            return !ZTSPacket.cmpString(resultInternal, OK);
        }
    }



    /**
     * The URL comes from the constructor, and the execute arguments are ignored. If the task is
     * cancelled, AsyncTask skips onPostExecute, and without an onCancelled here the listener gets
     * no call.
     */
    static public class httpGet extends AsyncTask<String, Void, ResponsePack> {

        String getUrl;
        OnHttpFinishedListener onHttpFinishedListener;


        public httpGet (String getUrl, OnHttpFinishedListener onHttpFinishedListener){
            this.getUrl = safeHttpsUrl(getUrl);
            this.onHttpFinishedListener = onHttpFinishedListener;
        }


        @Override
        protected ResponsePack doInBackground(String... str) {

            // This check runs before any connection is opened. On false, the task returns only
            // ERR_NO_NET and leaves result and resultData null.
            if (ZTSPacket.isInternetConnected(false)) {

            } else {
                Log.v("httpPostFileAttachment", "NO NET: ");
                ResponsePack response = new ResponsePack();
                response.resultInternal = ResponsePack.ERR_NO_NET;
                return response;
            }

            HttpURLConnection httpConn = null;
            BufferedReader bufferedReader = null;
            StringBuilder inputStr = null;
            try {

                URL url = new URL(getUrl);
                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setRequestMethod("GET");
                httpConn.setDoOutput(false);
                // This limits only the connect phase, to 10 000 ms. No read timeout is set.
                httpConn.setConnectTimeout(10000); //10 Sekunden
                httpConn.connect();

                // For an HTTP error status, getInputStream throws an IOException, so the task ends
                // in the ERR_IO branch and no body is parsed.
                bufferedReader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));

                inputStr = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null){
                    inputStr.append(line);
                }

                ResponsePack responsePack = new Gson().fromJson(inputStr.toString(), ResponsePack.class);

                if (responsePack != null) {
                    responsePack.resultInternal = ResponsePack.OK;
                    return responsePack;
                }
                else {
                    responsePack = new ResponsePack();
                    responsePack.resultInternal = ResponsePack.ERR_JSON;
                    responsePack.resultData = "no ResponsePack";
                    return responsePack;
                }


            } catch (SocketTimeoutException e){
                ResponsePack responsePack = new ResponsePack();
                responsePack.resultInternal = ResponsePack.ERR_SOCKET_TIMEOUT;
                responsePack.resultData = Log.getStackTraceString(e);
                e.printStackTrace();
                return responsePack;
            } catch (JsonSyntaxException e){
                ResponsePack responsePack = new ResponsePack();
                responsePack.resultInternal = ResponsePack.ERR_JSON;
                responsePack.resultData = Log.getStackTraceString(e);
                e.printStackTrace();
                return responsePack;
            } catch (IOException e) {
                ResponsePack responsePack = new ResponsePack();
                responsePack.resultInternal = ResponsePack.ERR_IO;
                responsePack.resultData = Log.getStackTraceString(e);
                e.printStackTrace();
                return responsePack;
            } finally {
                try{
                    if(bufferedReader != null){
                        bufferedReader.close();
                    }
                } catch (IOException e){}
                try{
                    if(httpConn != null){
                        httpConn.disconnect();
                    }
                } catch (Exception e){}
            }
        }

        @Override
        protected void onPostExecute(ResponsePack result) {
            // A null listener simply drops the result.
            if( onHttpFinishedListener != null) {
                onHttpFinishedListener.OnHttpFinished(result);
            }
        }

    }



    /**
     * POSTs zipped as multipart/form-data in one part named uploadedfile, then reports the parsed
     * reply. Unlike httpGet, a cancelled upload still notifies the listener.
     */
    static public class httpPostFileAttachment extends AsyncTask<String, Void, ResponsePack>
    {
        String requestedAttachmentFileName = null;
        String postUrl;
        OnHttpFinishedListener onHttpFinishedListener;
        byte[] zipped;

        public httpPostFileAttachment(byte[] zipped, String postUrl, OnHttpFinishedListener onHttpFinishedListener )
        {
            this.zipped = zipped;
            this.postUrl = safeHttpsUrl(postUrl);
            this.onHttpFinishedListener = onHttpFinishedListener;
        }

        /**
         * Replaces the default part filename, data.dat. Passing null keeps the default.
         */
        public httpPostFileAttachment(byte[] zipped, String requestedAttachmentFileName, String postUrl, OnHttpFinishedListener onHttpFinishedListener )
        {
            this(zipped, postUrl,onHttpFinishedListener);
            this.requestedAttachmentFileName = requestedAttachmentFileName;
        }


        @Override
        protected ResponsePack doInBackground(String... payload)
        {

            Log.v("httpPostFileAttachment", "START: ");

            if (ZTSPacket.isInternetConnected(false)) {

            } else {
                Log.v("httpPostFileAttachment", "NO NET: ");
                ResponsePack response = new ResponsePack();
                response.resultInternal = ResponsePack.ERR_NO_NET;
                return response;
            }

            // Each part opens with --boundary CRLF, and the body closes with --boundary-- CRLF.
            // The same boundary is named in the Content-Type header below.
            String attachmentName = "data.dat";
            String crlf = "\r\n";
            String twoHyphens = "--";
            String boundary =  "*****";

            if(requestedAttachmentFileName != null) {
                attachmentName = requestedAttachmentFileName;
            }

            String responseString = "";

            HttpURLConnection httpUrlConnection = null;
            try
            {
                httpUrlConnection = (HttpURLConnection) new URL(postUrl).openConnection();
                httpUrlConnection.setUseCaches(false);
                httpUrlConnection.setDoOutput(true);
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
                httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
                httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);


                // getOutputStream opens the connection. This task sets no connect or read timeout.
                DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());

                request.writeBytes(twoHyphens + boundary + crlf);
                // writeBytes keeps only the low byte of each char, and the name goes between
                // double quotes without escaping. So attachmentName must be ASCII, with no quote
                // or line break.
                request.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + attachmentName + "\"" + crlf);
                request.writeBytes(crlf);

                request.write(zipped);

                request.writeBytes(crlf);
                request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

                request.flush();
                // The body must be complete and the stream closed before getInputStream, which
                // then reads the status and the reply.
                request.close();

                InputStream responseStream = new BufferedInputStream(httpUrlConnection.getInputStream());

                BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));


                String line = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((line = responseStreamReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                responseStreamReader.close();

                responseString = stringBuilder.toString();

                responseStream.close();

                httpUrlConnection.disconnect();

                // When isStrEmpty reports the reply empty, the task returns null instead of a
                // ResponsePack, and onPostExecute passes that null on to the listener.
                if(ZTSPacket.isStrEmpty(responseString)) {
                    return null;
                }

                ResponsePack responsePack = new Gson().fromJson(responseString, ResponsePack.class);
                responsePack.resultInternal = ResponsePack.OK;
                return responsePack;

            } catch (SocketTimeoutException e) {
                ResponsePack responsePack = new ResponsePack();
                responsePack.resultInternal = ResponsePack.ERR_SOCKET_TIMEOUT;
                responsePack.resultData = Log.getStackTraceString(e);
                e.printStackTrace();
                return responsePack;
            } catch (JsonSyntaxException e){
                ResponsePack responsePack = new ResponsePack();
                responsePack.resultInternal = ResponsePack.ERR_JSON;
                // resultData holds the URL and the raw reply text, so the content that failed to
                // parse can be inspected.
                responsePack.resultData = "url:"+postUrl + " response content: " + responseString + " log:" + Log.getStackTraceString(e);
                e.printStackTrace();
                return responsePack;
            } catch (IOException e) {
                ResponsePack responsePack = new ResponsePack();
                responsePack.resultInternal = ResponsePack.ERR_IO;
                responsePack.resultData = Log.getStackTraceString(e);
                e.printStackTrace();
                return responsePack;
            } finally {
                if(httpUrlConnection != null){
                    httpUrlConnection.disconnect();
                }
            }


        }

        /**
         * AsyncTask calls this instead of onPostExecute once the task is cancelled. The background
         * result is discarded, and the listener gets a new ResponsePack with only ERR_CANCELLED
         * set.
         */
        @Override
        protected void onCancelled(ResponsePack responsePack)
        {
            if( onHttpFinishedListener != null) {
                ResponsePack response = new ResponsePack();
                response.resultInternal = ResponsePack.ERR_CANCELLED;
                onHttpFinishedListener.OnHttpFinished(response);
            }
        }

        @Override
        protected void onPostExecute(ResponsePack result)
        {
            if( onHttpFinishedListener != null) {
                onHttpFinishedListener.OnHttpFinished(result);
            }

        }


    }


}
