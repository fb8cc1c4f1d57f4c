package tv.accedo.tve.viaccessorca.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.apache.commons.lang.StringUtils;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.util.ApplicationPreferences;

public class HelpActivity extends AbstractBaseActivity {
    private static final String EXTRA_TITLE = "title";

    private WebView webView;
    private ProgressBar progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        setTitle(getIntent().getStringExtra(EXTRA_TITLE));

        String url = getIntent().getDataString();

        // Local help pages are picked by the current language, e.g. "<prefix>en.htm"
        final String language = new ApplicationPreferences().getLocale().getLanguage();
        if (!StringUtils.isEmpty(url) && !StringUtils.isEmpty(language)) {
            final String fullUrlPrefix = "file://".toLowerCase();
            if (url.toLowerCase().indexOf(fullUrlPrefix) != -1) {
                url += language;
                url += ".htm";
            }
        }
        progressBar = (ProgressBar) findViewById(R.id.details_progress_indicator);

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setJavaScriptEnabled(true);
        // With nothing to show, the activity finishes instead of leaving a blank WebView.
        if (url != null && !StringUtils.isEmpty(url)) {
            webView.loadUrl(url);
        } else {
            finish();
        }

    }

    /**
     * A null URL starts nothing; an empty one still starts the activity, which then finishes in
     * onCreate.
     */
    public static void startActivity(Context context, String title, String url) {
        if (url == null) {
            return;
        }
        Intent intent = new Intent(context, HelpActivity.class);
        intent.setData(Uri.parse(url));
        intent.putExtra(EXTRA_TITLE, title);
        context.startActivity(intent);
    }
}
