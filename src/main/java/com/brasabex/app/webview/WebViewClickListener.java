/*
 * One click listener class serves two handlers, chosen by action: 0 goes to
 * WebViewInstalledAdapter.onInstalledItemClick, and any other value goes to
 * WebViewManagerDialog.onEntryClick.
 */
package com.brasabex.app.webview;

import android.view.View;

public final class WebViewClickListener implements View.OnClickListener {
    public final int action;
    public final Object owner;
    public final Object argument;

    public WebViewClickListener(Object owner, int action, Object argument) {
        this.action = action;
        this.owner = owner;
        this.argument = argument;
    }

    // Dispatches to the handler selected by action.
    @Override
    public final void onClick(View view) {
        int action = this.action;
        Object argument = this.argument;
        Object owner = this.owner;
        // owner and argument are cast to fit the chosen branch, so a mismatched pair fails only
        // when clicked. For action 0 they are a ViewHolder and an adapter; otherwise they are a
        // dialog and a String.
        switch (action) {
            case 0:
                WebViewInstalledAdapter.onInstalledItemClick((WebViewInstalledAdapter.ViewHolder) owner, (WebViewInstalledAdapter) argument, view);
                return;
            default:
                WebViewManagerDialog.onEntryClick((WebViewManagerDialog) owner, (String) argument, view);
                return;
        }
    }
}
