/*
 * Opens the site's homepage in a WebView, with a back button that finishes the activity. onCreate
 * applies the base settings and checks connectivity through AppData.isOnline. Only when online
 * does it call startWebView, which adds display settings, shows a "Loading" dialog and installs a
 * client that keeps links inside the view and hides the dialog once a page finishes. The client's
 * error callback does nothing, so load failures produce no message here. progressDialog stays null
 * when offline, and onDestroy checks for that before dismissing.
 */
package velrodor.com.velrodor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

import velrodor.com.velrodor.utils.AppData;
import velrodor.com.velrodor.utils.Defines;

public class ExplorerActivity extends Activity {
    private WebView webview;

    private LinearLayout back;
    private ProgressDialog progressDialog;
    private TextView tv_header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.explorer_activity);
        webview = findViewById(R.id.wv_explorer);
        back = findViewById(R.id.linlay_back);


        // The default client keeps navigation in the view until startWebView installs its own
        // client.
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setLoadsImagesAutomatically(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(false);
        webview.getSettings().setSaveFormData(true);
        webview.getSettings().setSavePassword(true);

        // Try to disable caching through a hidden method; failure is only logged
        try {
            // getDeclaredMethod searches only methods declared on ExplorerActivity itself.
            // Invoking with a null receiver works only for a static method. Any lookup or call
            // failure lands in the Throwable catch.
            Method method = ExplorerActivity.class.getDeclaredMethod("setCacheDisabled", boolean.class);

            method.setAccessible(true);
            method.invoke(null, true);

        } catch (Throwable e) {

            Log.i("myapp", "Reflection failed", e);
        }

        // Offline, neither the dialog nor the page is created and a long toast is shown instead.
        if(AppData.isOnline(this))
        {
            startWebView(Defines.VELRODOR_WEBSITE_HOMEPAGE_URL) ;
        }
        else
        {
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_LONG).show();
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
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.getSettings().setUseWideViewPort(true);
        // Replaces the false set in onCreate, so pages open zoomed out to the screen width.
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Assigned before the client below exists, so onPageFinished always finds a dialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading");
        progressDialog.show();

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading here keeps every followed link inside this WebView.
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Later navigations finish too, so the dialog is dismissed only while it is still
                // showing.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
        webview.loadUrl(url);
    }
}
