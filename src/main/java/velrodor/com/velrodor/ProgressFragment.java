/*
 * A dialog showing a progress bar and a status line. setProgress and setState store their values
 * and post view updates to the UI thread through the host activity. onViewCreated replays the
 * stored values, so calls made before the dialog is shown still appear. setProgress also replaces
 * the status with the percentage, so 42 shows "42%".
 */
package velrodor.com.velrodor;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressFragment extends DialogFragment {
    ProgressBar mProgress;
    TextView mStatusTextview;
    /**
     * -1 means no progress has been set yet, and then onViewCreated leaves the bar untouched.
     */
    int mPrc = -1;
    String mState = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
        View view = inflater.inflate(R.layout.progress_fragment, container);
        return view;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgress = view.findViewById(R.id.progressBar);
        mStatusTextview = view.findViewById(R.id.status_textview);
        if (mPrc != -1)
            setProgress(mPrc);

        // Always replayed, so an empty stored state clears any status text from the layout.
        setState(mState);
    }

    public void reset() {
        // Setting 0 writes "0%" as the status, so the setState("") after it is needed to clear the
        // text.
        setProgress(0);
        setState("");
    }

    public void setProgress(final int prc) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mProgress != null)
                    mProgress.setProgress(prc);
            }
        };
        Activity activity = getActivity();
        if (activity !=  null)
            activity.runOnUiThread(runnable);
        mPrc = prc;
        setState(prc + "%");
    }

    public void setState(final String text){
        mState = text;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mStatusTextview != null)
                    mStatusTextview.setText(text);
            }
        };
        Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(runnable);
    }
}
