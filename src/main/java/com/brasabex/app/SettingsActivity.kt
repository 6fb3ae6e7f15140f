/*
 * Settings screen that wires buttons to the assistant role request, the WebView manager dialog, an
 * update check and restartApp, and binds two boolean preferences to switches. The update check
 * disables its button, hands a callback to UpdateChecker and moves the result onto the UI thread.
 * showUpdateResult then re-enables the button and shows an error, an update dialog or the
 * up-to-date status.
 */
package com.brasabex.app

import android.app.Activity
import android.app.role.RoleManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.brasabex.app.webview.UpdateChecker
import com.brasabex.app.webview.WebViewManagerDialog
import kotlin.jvm.internal.Ref
import java.lang.ref.WeakReference

class SettingsActivity : Activity() {

    companion object {
        const val TAG = "SettingsActivity"
        /**
         * Request code sent with the assistant role request intent.
         */
        const val REQUEST_ASSISTANT_ROLE = 1

        // The buttons, through SettingsClickListener.
        @JvmStatic
        fun invokeOpenAssistantSettings(settings: SettingsActivity, view: View) = settings.openAssistantSettings()

        @JvmStatic
        fun invokeShowWebViewManager(settings: SettingsActivity, view: View) = settings.showWebViewManager()

        @JvmStatic
        fun invokeCheckForUpdates(settings: SettingsActivity, view: View) = settings.checkForUpdates()

        @JvmStatic
        fun invokeRestartApp(settings: SettingsActivity, view: View) = AppRestartKt.restartApp(settings)

        /** The update dialog's Open button. */
        @JvmStatic
        fun openDownloadPage(settings: SettingsActivity, downloadUrl: String, dialog: DialogInterface, which: Int) =
            settings.openInBrowser(downloadUrl)

        /** The WebView manager closed: restart when the user chose another WebView. */
        @JvmStatic
        fun onWebViewManagerDismissed(callback: Ref.ObjectRef<*>, settings: SettingsActivity, dialog: DialogInterface) {
            if ((callback.element as WebViewManagerDialog).changedWebView()) {
                Toast.makeText(settings, R.string.webview_restart_required, Toast.LENGTH_LONG).show()
                AppRestartKt.restartApp(settings)
            }
        }
    }

    private lateinit var updateStatus: TextView
    private lateinit var checkUpdateButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // use it.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        findViewById<Button>(R.id.assistant_button).setOnClickListener(SettingsClickListener(this, 0))
        findViewById<Button>(R.id.webview_manager_button).setOnClickListener(SettingsClickListener(this, 1))

        bindPrefSwitch(R.id.webview_optimize_switch, "webview_optimize", "Optimize WebView")
        bindPrefSwitch(R.id.loading_progress_switch, "loading_progress", "Loading progress bar")

        checkUpdateButton = findViewById(R.id.check_update_button)
        updateStatus = findViewById(R.id.update_status)
        checkUpdateButton.setText(R.string.check_for_updates)
        checkUpdateButton.setOnClickListener(SettingsClickListener(this, 2))


        findViewById<TextView>(R.id.about_version).text = getAppVersion()
        findViewById<Button>(R.id.apply_button).setOnClickListener(SettingsClickListener(this, 3))

        // Remove a leftover update APK from an earlier download.
        UpdateChecker.findDownloadedApk(this)?.delete()
    }

    private fun bindPrefSwitch(viewId: Int, key: String, label: String) {
        val sw = findViewById<MaterialSwitch>(viewId)
        // A key that has never been written reads as false. isChecked is set before the listener
        // is attached, so loading the stored value neither writes it back nor logs it.
        sw.isChecked = AppPrefsKt.getAppPrefs(this).getBoolean(key, false)
        sw.setOnCheckedChangeListener { _, checked ->
            AppPrefsKt.getAppPrefs(this).edit().putBoolean(key, checked).apply()
            Log.i(TAG, "$label -> $checked")
        }
    }

    private fun checkForUpdates() {
        updateStatus.setText(R.string.update_checking)
        // The button stays disabled until showUpdateResult runs, which prevents overlapping
        // checks.
        checkUpdateButton.isEnabled = false
        // The check holds the screen only weakly, and a result that arrives once the screen is
        // finishing or gone is dropped, since no dialog can be shown on it.
        val screen = WeakReference(this)
        UpdateChecker.checkForUpdates(
            getAppVersion(),
            { update, latestVersion, url, error ->
                screen.get()?.run { runOnUiThread { if (!isFinishing && !isDestroyed) showUpdateResult(update, latestVersion, url, error) } }
            },
        )
    }

    private fun getAppVersion(): String {
        return try {
            // Returns "0" when versionName is null or the package lookup fails.
            packageManager.getPackageInfo(packageName, 0).versionName ?: "0"
        } catch (e: PackageManager.NameNotFoundException) {
            "0"
        }
    }

    private fun openAssistantSettings() {
        // On API 29 and up the system role request is tried first and returns on success. If the
        // role is unavailable or the launch throws, the code falls through to the voice input
        // settings. Below API 29 it goes straight there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = getSystemService(RoleManager::class.java)
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_ASSISTANT)) {
                try {
                    @Suppress("DEPRECATION")
                    startActivityForResult(
                        roleManager.createRequestRoleIntent(RoleManager.ROLE_ASSISTANT),
                        REQUEST_ASSISTANT_ROLE,
                    )
                    return
                } catch (e: Exception) {
                    Log.w(TAG, "assistant role request failed", e)
                }
            }
        }
        try {
            startActivity(Intent(android.provider.Settings.ACTION_VOICE_INPUT_SETTINGS))
        } catch (e: Exception) {
            Log.w(TAG, "voice input settings unavailable", e)
            Toast.makeText(this, R.string.assistant_settings_unavailable, Toast.LENGTH_LONG).show()
        }
    }

    private fun showUpdateResult(
        updateAvailable: Boolean,
        latestVersion: String?,
        downloadUrl: String?,
        error: String?,
    ) {
        checkUpdateButton.isEnabled = true
        // An error takes precedence over everything. The update dialog appears only when a
        // download URL is present. Every other case shows the up-to-date text with the current
        // version, e.g. "(v1.2)".
        when {
            error != null -> updateStatus.text = "Check failed: $error"
            updateAvailable && downloadUrl != null -> {
                updateStatus.text = getString(R.string.update_available, latestVersion)
                MaterialAlertDialogBuilder(this)
                    .setTitle("Update available")
                    .setMessage("Version $latestVersion is available. Open the download page in your browser?")
                    .setPositiveButton("Open", SettingsDialogListener(this, 0, downloadUrl))
                    .setNegativeButton("Cancel", null)
                    .show()
            }
            else -> updateStatus.text = "${getString(R.string.update_up_to_date)} (v${getAppVersion()})"
        }
    }

    private fun showWebViewManager() {
        // The ref lets the dismiss callback reach the dialog it is passed to, before the assignment
        // finishes.
        val dialog = Ref.ObjectRef<WebViewManagerDialog>()
        dialog.element = WebViewManagerDialog(this, DismissDispatcher(dialog, this, 1))
        dialog.element.show()
    }
}
