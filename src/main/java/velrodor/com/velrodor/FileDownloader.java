/*
 * Downloads one file by HTTP GET into the app's private files directory under a fixed name, on a
 * new background thread, and reports to a listener. startDownload stores the URL and listener, and
 * starts a thread only when the state is idle, done or error. The state moves through idle,
 * connecting, connected and downloading to done. It goes to error on a non-200 response or an
 * IOException, and back to idle when cancel sets the quit flag. Every listener callback runs on
 * the download thread, not the UI thread.
 */
package velrodor.com.velrodor;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {

    /**
     * Negative, so it cannot clash with HTTP status codes, which error() also passes as the code
     * for non-OK responses.
     */
    public static final int ErrorCodeDownloadError = -100;

    static final String TAG = "FileDownloader";

    static final String TargetFileName = "velrodorFirmware.zip";

    public interface FileDownloaderListener{
        void onDFProgress(FileDownloader fileDownloader, int prc);
        void onFDError(FileDownloader fileDownloader, int errorCode, String msg);
        void onFDStateChange(FileDownloader fileDownloader, State newState);
    }


    Context mContext;
    enum State {idle,connecting,connected,downloading,done,error};
    File mTargetFile  = null;
    String mFullUrlPath;
    /**
     * volatile so that a cancel() made on another thread is seen by the read loop.
     */
    volatile boolean mIsQuit = false;
    FileDownloaderListener mListener = null;
    State mState = State.idle;

    public FileDownloader(Context context) {
        mContext = context;
    }

    protected void error(int code, String msg) {
        if (mListener != null)
            mListener.onFDError(this, code, msg);
    }

    protected void progress (float prc) {
        if (mListener != null)
            mListener.onDFProgress(this, (int)(prc * 100));
    }

    protected void state(State newState) {
        Log.i(TAG, ".state: " + newState.name());
        mState = newState;
        if (mListener != null)
            mListener.onFDStateChange(this, newState);
    }

    Runnable downloadRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                // Every run writes the same path, so a new download replaces the previous file.
                mTargetFile = new File(mContext.getFilesDir(), TargetFileName);

                Log.i(TAG, ".downloadRunnable: Downloading file: '" + mFullUrlPath + "' to file: " + mTargetFile.getPath() );

                URL url = new URL(mFullUrlPath);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("GET");

                connection.setDoOutput(false);

                state(State.connecting);
                connection.connect();
                int response = connection.getResponseCode();
                state(State.connected);

                // response other than 200 OK
                if (response != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG,".downloadRunnable: Http response code non-ok. code = " + response );

                    error(response, "Http error: " + response);

                    connection.disconnect();
                    state (State.error);

                    return;
                }

                int contentLength = connection.getContentLength();
                Log.i(TAG,".downloadRunnable: Content-length = " + contentLength );

                // Both streams close even when a read or write throws, and that IOException then
                // reaches the outer catch.
                try (FileOutputStream output = new FileOutputStream(mTargetFile);
                        InputStream inputStr = connection.getInputStream()) {

                    byte[] buffer = new byte[128 * 1024];
                    int count = 0;
                    int total = 0;

                    state(State.downloading);

                    // The flag is checked before each read, so a cancel takes effect after the
                    // current chunk of up to 128 KiB. read returns -1 at end of stream, which ends
                    // the loop.
                    while(!mIsQuit && (count = inputStr.read(buffer)) > 0) {
                        output.write(buffer, 0, count);
                        total += count;
                        // getContentLength gives -1 when the size is unknown, and then no progress
                        // is reported.
                        if (contentLength > 0) {
                            // For example, 262144 of 1048576 bytes gives 0.25, reported as 25.
                            float prc = (float)total / contentLength;
                            progress(prc);
                        }
                    }
                }

                connection.disconnect();

                // A cancelled download is not done: it goes back to idle.
                state(mIsQuit ? State.idle : State.done);

            } catch (IOException e) {
                Log.w(TAG, ".downloadRunnable: Download error !: " + e.toString());
                error(ErrorCodeDownloadError, "Download error");
                state(State.error);
            }
        }
    };

    public void startDownload(String fullPath, FileDownloaderListener listener){
        mListener = listener;
        mFullUrlPath = fullPath;
        // A call made while a download is running starts no thread. The new listener gets the
        // remaining callbacks, and the new URL waits for the next start.
        if (mState == State.idle || mState == State.done || mState == State.error) {
            mIsQuit = false;
            Thread t = new Thread(downloadRunnable);
            t.start();
        }
    }

    public void cancel() {
        // Only raises the flag. The state stays as it is until the loop ends and sets idle.
        mIsQuit = true;
    }

    public State getState() {
        return mState;
    }

    public File getTargetFile() {
        return mTargetFile;
    }
}
