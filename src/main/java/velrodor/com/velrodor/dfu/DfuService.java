/*
 * Runs firmware updates through the Nordic DFU library's base service and keeps the running
 * instance in a static field so other code can reach it while it is alive.
 */
package velrodor.com.velrodor.dfu;

import android.app.Activity;
import android.util.Log;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * DFU service; its notification opens {@link NotificationActivity}.
 */
public class DfuService extends DfuBaseService {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no service is
     * running.
     */
    static DfuService       mInstance;

    public static DfuService getInstance() {
        return mInstance;
    }

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return NotificationActivity.class;
    }

    @Override
    public void onCreate() {
        Log.d("DfuService", ".onCreate");
        super.onCreate();

        mInstance = this;
    }

    @Override
    public void onDestroy() {
        Log.d("DfuService", ".onDestroy");
        super.onDestroy();
        mInstance = null;
    }

    @Override
    protected boolean isDebug() {
        return true;
    }


}
