package com.brasabex.app;

/**
 * Posts a WebClients UI step: mode 0 shows the offline dialog, any other value runs the
 * page-finished handling.
 */
public final class ClientRunnable implements Runnable {
    public final WebClients clients;
    public final int mode;

    public ClientRunnable(WebClients webClients, int mode) {
        this.mode = mode;
        clients = webClients;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                WebClients.showOfflineDialogOnUi(clients);
                return;
            default:
                WebClients.onPageFinishedOnUi(clients);
        }
    }
}
