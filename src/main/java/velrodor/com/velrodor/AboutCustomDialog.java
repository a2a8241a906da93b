package velrodor.com.velrodor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

/**
 * The About dialog. MainActivity wires its "Our website" button and its back area after show().
 */
public class AboutCustomDialog extends Dialog {

    public AboutCustomDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about_dialog);
    }
}
