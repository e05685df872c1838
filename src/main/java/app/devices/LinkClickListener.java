/*
 * Opens a URL from the links screen in whatever app handles ACTION_VIEW for it; both kinds behave
 * the same.
 */
package app.devices;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class LinkClickListener implements View.OnClickListener {
    public final int kind;
    public final LinksFragment fragment;
    public final String url;

    public LinkClickListener(LinksFragment fragment, String url, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.url = url;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // Any exception from startActivity, such as no app handling the URL, is caught and
                // ignored, so the click then does nothing.
                try {
                    this.fragment.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(this.url)));
                } catch (Exception unused) {
                }
                break;
            default:
                try {
                    this.fragment.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(this.url)));
                } catch (Exception unused2) {
                }
                break;
        }
    }
}
