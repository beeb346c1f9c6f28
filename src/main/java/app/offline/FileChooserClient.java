/*
 * Connects WebView file inputs to the system chooser. While the chooser activity runs under
 * request code 1909, the pending upload callback is kept in the activity's filePathCallback field.
 */
package app.offline;

import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evdavia.evdavia_webview.MainActivity;

public final class FileChooserClient extends WebChromeClient {
    public final MainActivity activity;

    public FileChooserClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * An older unanswered callback is completed with null before the new one replaces it, so the
     * earlier file input is not left without an answer.
     */
    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        webView.getClass();
        valueCallback.getClass();
        fileChooserParams.getClass();
        MainActivity activity2 = activity;
        ValueCallback valueCallback2 = activity2.filePathCallback;
        if (valueCallback2 != null) valueCallback2.onReceiveValue(null);
        activity2.filePathCallback = valueCallback;
        try {
            Intent createIntent = fileChooserParams.createIntent();
            activity2.startActivityForResult(createIntent, 1909);
            return true;
        } catch (Exception ignored) {
            activity2.filePathCallback = null;
            return false;
        }
    }
}
