/*
 * Holds four device details (mode, name, firmware version and serial number) and shows them in
 * text views of an inflated layout. Each setter first stores its value in a field, then posts a
 * view update to the UI thread through the host activity, so it can be called from any thread.
 * Setters may run before onCreateView or while the fragment is detached. For that reason
 * onCreateView copies every non-null stored value into the newly found views. A setter called with
 * no activity attached changes only the stored field.
 */
package velrodor.com.velrodor;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class DeviceFragment extends Fragment {

    public static final String TAG = "DeviceFragment";
    TextView mModeTv;
    TextView mDeviceNameTv;
    TextView mFirmwareTv;
    TextView mSerialNumberTv;


    /**
     * Null means no value has arrived yet, and onCreateView then leaves the layout's own text in
     * place. The two fields below also start as null.
     */
    String mMode = null;
    String mName = null;
    String mFirmwareVer;
    String mSerialNum;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the root's XML layout parameters are not resolved against the
        // container.
        View rootView = inflater.inflate(R.layout.velrodor_fragment, null);
        mModeTv = rootView.findViewById(R.id.mode_value_textview);
        mDeviceNameTv = rootView.findViewById(R.id.device_textView);
        mFirmwareTv = rootView.findViewById(R.id.firmware_ver_textview);
        mSerialNumberTv = rootView.findViewById(R.id.serial_number_textView);
        // Restores values that arrived before these views existed, for example a mode set while
        // the fragment was detached.
        if (mMode != null)
            mModeTv.setText(mMode);
        if (mName != null)
            mDeviceNameTv.setText(mName);
        if (mFirmwareVer != null)
            mFirmwareTv.setText(mFirmwareVer);
        if (mSerialNum != null)
            mSerialNumberTv.setText(mSerialNum);

        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * The runnable captures the parameter, so it shows this call's value even if a later call
     * changes mMode before it runs.
     */
    public void setModeText(String mode) {
        mMode = mode;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Before its view exists, onCreateView shows the stored value.
                if (mModeTv != null)
                    mModeTv.setText(mode);
            }
        };
        Activity activity = getActivity();
        // With no attached activity the view update is dropped, but the stored field still feeds
        // the next onCreateView.
        if (activity != null)
            activity.runOnUiThread(runnable);

    }

    public void setDeviceName(String name) {
        mName = name;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mDeviceNameTv != null)
                    mDeviceNameTv.setText(name);
            }
        };
        Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(runnable);
    }
    public void setFirmware(String firmwareVer) {
        this.mFirmwareVer = firmwareVer;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mFirmwareTv != null)
                    mFirmwareTv.setText(mFirmwareVer);
            }
        };
        Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(runnable);
    }

    public void setSerialNumber(String serialNum) {
        this.mSerialNum = serialNum;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mSerialNumberTv != null)
                    mSerialNumberTv.setText(mSerialNum);
            }
        };
        Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(runnable);
    }
}
