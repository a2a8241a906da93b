package velrodor.com.velrodor.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import velrodor.com.velrodor.MainActivity;

/**
 * Opened by the DFU notification: brings the app forward, as its launcher icon would, and finishes.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
