/*
 * Shows one web page as the screen's whole content: the starting intent's TITLE extra becomes the
 * title, and its URL extra is loaded into a WebView built in code.
 */
package pritevo.regional.secondary.school.madhubani.bihar.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class WebViewActivity extends AppCompatActivity
{
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        setTitle(getIntent().getStringExtra("TITLE"));
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
