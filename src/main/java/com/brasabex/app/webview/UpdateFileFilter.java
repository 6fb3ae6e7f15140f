/*
 * A FilenameFilter that passes each name to UpdateChecker.acceptUpdateFile and returns its answer.
 */
package com.brasabex.app.webview;

import java.io.File;
import java.io.FilenameFilter;

public final class UpdateFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File file, String name) {
        return UpdateChecker.acceptUpdateFile(file, name);
    }
}
