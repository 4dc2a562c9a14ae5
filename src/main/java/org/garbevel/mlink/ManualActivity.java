package org.garbevel.mlink;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows one manual page: the .html file under files/ that MainActivity.openPage names in the
 * extra "path". */
public class ManualActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        web.getSettings().setAllowFileAccess(true);
        setContentView(web);
        web.loadUrl(Uri.fromFile(new java.io.File(getIntent().getStringExtra("path"))).toString());
    }
}
