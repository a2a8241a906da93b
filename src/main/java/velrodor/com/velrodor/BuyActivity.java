/*
 * Shows the store web page in a WebView with a back button that finishes the activity. onCreate
 * configures the view and checks connectivity through AppData.isOnline. Only when online does it
 * call startWebView, which shows a "Loading" dialog and installs a client that keeps links inside
 * the view, hides the dialog when a page finishes and toasts load errors. progressDialog is shared
 * by startWebView, the client callbacks and onDestroy. It stays null when offline, which is why
 * onDestroy checks it.
 */
package velrodor.com.velrodor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.Method;

import velrodor.com.velrodor.utils.AppData;
import velrodor.com.velrodor.utils.Const;
import velrodor.com.velrodor.utils.Defines;

public class BuyActivity extends Activity {
    private WebView buy_webview;

    private LinearLayout back;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_activity);
        buy_webview = findViewById(R.id.wv_buy);
        back = findViewById(R.id.linlay_back);


        // A plain client keeps navigation inside the view until startWebView replaces it with one
        // that also drives the dialog.
        buy_webview.setWebViewClient(new WebViewClient());

        buy_webview.getSettings().setJavaScriptEnabled(true);
        buy_webview.getSettings().setLoadsImagesAutomatically(true);
        buy_webview.getSettings().setUseWideViewPort(true);
        buy_webview.getSettings().setLoadWithOverviewMode(false);
        buy_webview.getSettings().setSaveFormData(true);
        buy_webview.getSettings().setSavePassword(true);

        // Try to disable caching through a hidden method; failure is only logged
        try {
            Method method = ExplorerActivity.class.getDeclaredMethod("setCacheDisabled", boolean.class);
            method.setAccessible(true);
            method.invoke(null, true);
        } catch (Throwable e) {
            Log.i("myapp", "Reflection failed", e);
        }
        // Offline, no page loads and no dialog is created, so the screen shows only the back bar
        // and the toast.
        if (AppData.isOnline(this)) {
            startWebView(Defines.VELRODOR_WEBSITE_STORE_URL);
        } else {
            Const.myToast(this, "No Internet Connection");
        }

        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();

            }
        });
    }

    @Override
    protected void onDestroy() {
        // Back while the page still loads would leave its dialog showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void startWebView(String url) {
        buy_webview.getSettings().setJavaScriptEnabled(true);
        buy_webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        buy_webview.getSettings().setUseWideViewPort(true);
        // Replaces the false set in onCreate, so pages open zoomed out to fit the screen width.
        buy_webview.getSettings().setLoadWithOverviewMode(true);

        // Created before the client below is installed, so its callbacks never find a null dialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading");
        progressDialog.show();

        buy_webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // This runs for every finished page, including later navigations, so the dialog is
                // dismissed only while it is still showing.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only reports the error text. Dismissing the dialog is left to onPageFinished.
                Toast.makeText(BuyActivity.this, "Error:" + description, Toast.LENGTH_SHORT).show();
            }
        });


        buy_webview.loadUrl(url);
    }
}
