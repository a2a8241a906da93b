/*
 * Shows found devices in a list and draws the connected one with firmware details, an update
 * button, a progress bar and mode buttons. Callers push data in through public methods that store
 * it in fields and post widget work with runOnUiThread, usually ending with a redraw request to
 * the adapter. The adapter's getView reads those same fields, so a stored value shows up the next
 * time rows are drawn. Widget fields are filled in only while the connected row is drawn, so calls
 * that touch them do nothing until that row has appeared.
 */
package velrodor.com.velrodor;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import velrodor.com.velrodor.model.WJDevice;

public class SearchingFragment extends Fragment {

    /**
     * Created in onCreate and attached to the list in onCreateView; setActiveDevice and
     * refreshData use it without a null check, so they need onCreate to have run.
     */
    ArrayAdapter<WJDevice>  mAdapter;
    ListView                mListView;
    ProgressBar             mProgressBar;
    Button                  mButtonUpdateNow;
    Button                  mArch8Btn;
    Button                  mArch10Btn;
    Button                  mArchDefBtn;
    /**
     * Starts empty, so getView sets no new-version text until a version of at least three
     * characters is stored.
     */
    String                  mNewFwVer;
    String                  mState;
    /**
     * Written by setProgress and read both by the runnable below and by getView, so a redrawn row
     * shows the latest value.
     */
    int                     mProgressValue;
    boolean                 mIsDeveloper;

    /**
     * One shared instance that reads the field when it runs rather than when it was posted, so the
     * bar gets the newest value even if several posts queue up.
     */
    Runnable mUpdateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mProgressBar != null)
                mProgressBar.setProgress(mProgressValue);
        }
    };

    WJDevice        mActiveDevice = null;
    /**
     * Kept so that rows drawn later apply the DFU display again; getView re-applies it only while
     * this is true.
     */
    boolean         mIsDfuMode;
    public static final String TAG = "SearchingFragment";

    public SearchingFragment() {
        mNewFwVer = "";
        mIsDfuMode = false;
    }

    /**
     * Highlights the one button matching the active device's mode and resets the other two; it
     * does nothing until the connected row has supplied the buttons and a device is active.
     */
    public void updateButtonsByMode() {

        final Runnable updateButtonsTask = new Runnable() {
            @Override
            public void run() {

                if (mArch8Btn == null || mArch10Btn == null || mArchDefBtn == null || mActiveDevice == null)
                    return;

                switch(mActiveDevice.getMode()) {
                    case WJArcade_8ch:
                        mArch8Btn.setBackgroundResource(R.color.velrodor_highlight);
                        mArch10Btn.setBackgroundResource(R.color.velrodor_def);
                        mArchDefBtn.setBackgroundResource(R.color.velrodor_def);
                        break;

                    case WJArcade_10Ch:
                        mArch8Btn.setBackgroundResource(R.color.velrodor_def);
                        mArch10Btn.setBackgroundResource(R.color.velrodor_highlight);
                        mArchDefBtn.setBackgroundResource(R.color.velrodor_def);
                        break;

                    case WJDefault:
                        mArch8Btn.setBackgroundResource(R.color.velrodor_def);
                        mArch10Btn.setBackgroundResource(R.color.velrodor_def);
                        mArchDefBtn.setBackgroundResource(R.color.velrodor_highlight);
                        break;
                }
            }
        };

        if (getActivity() != null)
            getActivity().runOnUiThread(updateButtonsTask);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Each call inflates a fresh view and ignores convertView.
        mAdapter = new ArrayAdapter<WJDevice>(getActivity(), R.layout.searchitem) {

            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

                View layout;
                WJDevice device = getItem(position);

                // This compares identity, so only the exact object passed to setActiveDevice gets
                // the connected layout, even though setActiveDevice matches devices by Bluetooth
                // address.
                if (device == mActiveDevice) {
                    // Only the status no selects the layout with the update controls; yes and
                    // unknown both use the plain connected layout.
                    if (device.isUpToDate() == WJDevice.WJIsUpdated.no)
                        layout = getActivity().getLayoutInflater().inflate(R.layout.searchitem_connected_update, null);
                    else
                        layout = getActivity().getLayoutInflater().inflate(R.layout.searchitem_connected, null);

                    // For non-developers the mode buttons keep whatever visibility the layout
                    // gives them.
                    if (mIsDeveloper) {
                        View archButtonsLayout = layout.findViewById(R.id.archbuttons_layout);
                        if (archButtonsLayout != null) {
                            archButtonsLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    // These fields point at the widgets of the connected row drawn last. A normal
                    // row lacks them, so drawing one leaves them as they are.
                    mButtonUpdateNow = layout.findViewById(R.id.update_now_button);
                    mProgressBar = layout.findViewById(R.id.progressBar);
                    mArch8Btn = layout.findViewById(R.id.archmode_arch8_button);
                    mArch10Btn = layout.findViewById(R.id.archmode_arch10_button);
                    mArchDefBtn = layout.findViewById(R.id.archmode_def_button);
                }
                else
                    layout = getActivity().getLayoutInflater().inflate(R.layout.searchitem, null);

                layout.setTag(device);

                TextView serialNumberTv = layout.findViewById(R.id.serialnumber_textview);
                TextView firmwareVerTv = layout.findViewById(R.id.firmware_ver_textview);
                TextView newFirmwareTv = layout.findViewById(R.id.firmware_new_ver_textview);
                TextView firMsgTv = layout.findViewById(R.id.firmware_inst_textview);

                // On a normal row this can be the bar of a connected row drawn earlier, because
                // these fields are not cleared.
                if (mProgressBar != null)
                    mProgressBar.setProgress(mProgressValue);

                // Every row shows the same fixed string; the device's serial number is not used
                // here.
                serialNumberTv.setText(R.string.velrodor_vest);

                if (firmwareVerTv != null) {
                    String firmwareStr;

                    // An outdated device shows its full version, and the update button, message
                    // and new-version text stay visible.
                    if (device.isUpToDate() == WJDevice.WJIsUpdated.no)
                        firmwareStr = String.format(getString(R.string.firmware_version_format), device.getFirmwareVersion());
                    else {
                        // Show only the last three characters of the version
                        firmwareStr = device.getFirmwareVersion();
                        // For example, "1.2.305" becomes "305", while a value of two characters or
                        // fewer, such as "12", is kept as it is.
                        if (firmwareStr.length() > 2)
                            firmwareStr = firmwareStr.substring(firmwareStr.length() - 3);

                        // With status unknown, the trimmed value is discarded and the full version
                        // is shown with the plain version format.
                        if (device.isUpToDate() == WJDevice.WJIsUpdated.yes)
                            firmwareStr = String.format(getString(R.string.firmware_uptodate_format), firmwareStr);
                        else
                            firmwareStr = String.format(getString(R.string.firmware_version_format), device.getFirmwareVersion());

                        // These are hidden whenever the device is not outdated; the button field
                        // may belong to the last connected row drawn.
                        if (mButtonUpdateNow != null)
                            mButtonUpdateNow.setVisibility(View.GONE);

                        if (firMsgTv != null)
                            firMsgTv.setVisibility(View.GONE);

                        if (newFirmwareTv != null)
                            newFirmwareTv.setVisibility(View.GONE);
                    }

                    firmwareVerTv.setText(firmwareStr);
                }

                // For example, a stored "A1.205" is shown as "205" inside the new-version format.
                if (newFirmwareTv != null && mNewFwVer != null && mNewFwVer.length() > 2) {
                    String nfwStr = mNewFwVer.substring(mNewFwVer.length() - 3);
                    newFirmwareTv.setText(String.format(getString(R.string.firmware_new_version_format), nfwStr));
                }

                if (firMsgTv != null && mState != null)
                    firMsgTv.setText(mState);

                // Only the on state is applied again here; the off state is applied only when
                // enableDfuDisplay(false) is called.
                if (mIsDfuMode)
                    enableDfuDisplay(mIsDfuMode);

                // getView runs on the UI thread, and runOnUiThread runs the task at once there, so
                // the buttons are coloured before the row is returned.
                updateButtonsByMode();

                return layout;
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.searching_fragment, null);

        mListView = layout.findViewById(R.id.searching_listview);
        mListView.setAdapter(mAdapter);

        return layout;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Posting lets any thread call this; the device is dropped if the fragment has no activity at
     * that moment.
     */
    public void addDevice(final WJDevice searchResult) {

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        mAdapter.add(searchResult);
                    }
                }
            });
        }
    }

    public void clearResults() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null)
                        mAdapter.clear();
                }
            });
        }
    }

    /**
     * The membership check reads the adapter on the calling thread and matches on Bluetooth
     * address, so a device whose address is already listed is not added twice.
     */
    public void setActiveDevice(WJDevice device) {

        mActiveDevice = device;

        if (mActiveDevice != null) {
            // Make sure is in the list
            boolean isNeedToAdd = true;
            int count = mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                WJDevice lstDevice = mAdapter.getItem(i);
                if (lstDevice.getBluetoothDevice().getAddress().equals(mActiveDevice.getBluetoothDevice().getAddress())) {
                    isNeedToAdd = false;
                    break;
                }
            }
            // The add is only posted, but the redraw below is posted after it, so the UI thread
            // runs the add first.
            if (isNeedToAdd)
                addDevice(mActiveDevice);
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        };

        if (getActivity() != null)
            getActivity().runOnUiThread(runnable);
    }

    /**
     * The flag is stored even while the fragment has no activity, so rows drawn later still pick
     * it up.
     */
    public void enableDfuDisplay(final boolean enable) {

        mIsDfuMode = enable;

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Both widgets come from the connected row, so nothing changes until that row
                    // has been drawn.
                    if (mButtonUpdateNow != null && mProgressBar != null) {
                        if (enable) {
                            mButtonUpdateNow.setVisibility(View.INVISIBLE);
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                        else {
                            mButtonUpdateNow.setVisibility(View.VISIBLE);
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
        }
    }

    /**
     * A null state is stored as given, and getView then leaves the message text unchanged.
     */
    public void setState(final String state) {
        mState = state;
        refreshData();
    }


    public void refreshData() {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        };

        if (getActivity() != null)
            getActivity().runOnUiThread(runnable);
    }

    /**
     * A null argument keeps the previous version but still triggers a redraw.
     */
    public void setNewFwVersion(String newFwVer) {
        if (newFwVer != null)
            mNewFwVer = newFwVer;
        refreshData();
    }

    /**
     * While no connected row has supplied a bar, the value is not stored and no update is posted.
     */
    public void setProgress(int progressValue) {

        if (mProgressBar == null)
            return;

        mProgressValue = progressValue;

        if (getActivity() != null)
            getActivity().runOnUiThread(mUpdateProgressRunnable);
    }

    /**
     * Read only in getView, so a change takes effect on the next redraw.
     */
    public void setDeveloper(boolean isDeveloper) {
        mIsDeveloper = isDeveloper;
    }
}
