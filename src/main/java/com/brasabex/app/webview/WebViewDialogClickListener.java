/*
 * Sends button clicks to WebViewManagerDialog: action 0 runs onPrimaryButtonClick, and every other
 * value runs onSecondaryButtonClick, each given the stored dialog and the clicked view.
 */
package com.brasabex.app.webview;

import android.view.View;

public final class WebViewDialogClickListener implements View.OnClickListener {
    public final int action;
    public final WebViewManagerDialog dialog;

    public WebViewDialogClickListener(WebViewManagerDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    // Dispatches to the handler selected by action.
    @Override
    public final void onClick(View view) {
        int action = this.action;
        WebViewManagerDialog dialog = this.dialog;
        // Only 0 is checked, so any nonzero action, including a negative one, counts as the
        // secondary button.
        switch (action) {
            case 0:
                WebViewManagerDialog.onPrimaryButtonClick(dialog, view);
                return;
            default:
                WebViewManagerDialog.onSecondaryButtonClick(dialog, view);
                return;
        }
    }
}
