/*
 * Wires an omnibox view to a WebView. The refresh button reloads the page and stays hidden for
 * three seconds after each use, and the copy button puts the WebView's current URL on the
 * clipboard and shows a toast. The returned listener displays each new URL without its http or
 * https scheme, so the caller must pass it every URL change.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import pfs.wwwplayer.ddave.R;

public class OmniboxHelper {

    public interface UrlListener {
        void onUrlChanged(String url);
    }

    public static UrlListener bindOmnibox(View omnibox, WebView webView) {
        ImageView refresh = omnibox.findViewById(R.id.omnibox_refresh);
        TextView text = omnibox.findViewById(R.id.omnibox_text);
        ImageView copyUrl = omnibox.findViewById(R.id.omnibox_copy);
        // The refresh button starts out GONE, so it takes no layout space until its first reveal
        // three seconds after binding. After a click it becomes INVISIBLE instead, which keeps its
        // space while hidden.
        refresh.setVisibility(View.GONE);
        webView.postDelayed(() -> refresh.setVisibility(View.VISIBLE), 3000);

        refresh.setOnClickListener((v) -> {
            webView.reload();
            refresh.setVisibility(View.INVISIBLE);
            webView.postDelayed(() -> refresh.setVisibility(View.VISIBLE), 3000);
        });
        copyUrl.setOnClickListener((v) -> {
            ClipboardManager clipboard = (ClipboardManager) webView.getContext().getSystemService( Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("url", webView.getUrl());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(webView.getContext(), R.string.copied, Toast.LENGTH_SHORT).show();
        });
        return (url) -> {
            if (url.startsWith("https://")) {
                url = url.substring("https://".length());
            } else if (url.startsWith("http://")) {
                url = url.substring("http://".length());
            }
            text.setText(url);
        };
    }
}
