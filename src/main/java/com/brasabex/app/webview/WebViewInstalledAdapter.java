/*
 * Shows the installed WebView providers as radio rows and keeps which one is selected. A row
 * click goes through WebViewClickListener to onInstalledItemClick.
 */
package com.brasabex.app.webview;

import kotlin.jvm.internal.Intrinsics;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.brasabex.app.R;

import java.util.List;

public final class WebViewInstalledAdapter extends RecyclerView.Adapter<WebViewInstalledAdapter.ViewHolder> {
    private final PackageManager packageManager;
    private final List<PackageInfo> packages;
    /**
     * Index into packages of the checked row, or -1 for none.
     */
    private int selected;

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        private final RadioButton radio;

        public ViewHolder(View view) {
            super(view);
            // Throws when view is null, before the radio is looked up.
            Intrinsics.checkNotNullParameter(view, "view");
            this.radio = view.findViewById(R.id.radio_webview);
        }
    }

    /** @param selected the row of the provider in use, or -1 */
    public WebViewInstalledAdapter(PackageManager packageManager, List<PackageInfo> packages, int selected) {
        this.packageManager = packageManager;
        this.packages = packages;
        this.selected = selected;
    }

    /** The package of the selected row, or null when none is selected. */
    public final String getSelectedPackage() {
        // A selected value of -1 gives null, as when no provider was in use or the clicked holder
        // had no position.
        return selected < 0 ? null : packages.get(selected).packageName;
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PackageInfo info = packages.get(position);
        // The row text is the provider's label, a space, then its versionName.
        holder.radio.setText(info.applicationInfo.loadLabel(packageManager) + " " + info.versionName);
        // Only the row at selected is checked, so the rows act as one radio group.
        holder.radio.setChecked(position == selected);
        // The listener gets the holder, so the row is read when the click happens, not at bind
        // time.
        holder.radio.setOnClickListener(new WebViewClickListener(holder, 0, this));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_webview_installed, parent, false);
        return new ViewHolder(view);
    }

    public static void onInstalledItemClick(ViewHolder holder, WebViewInstalledAdapter adapter, View view) {
        // The holder's position at click time; RecyclerView gives NO_POSITION, which is -1, when
        // it has none, and that leaves nothing selected.
        adapter.selected = holder.getBindingAdapterPosition();
        // Rebinding every row unchecks the previous choice and checks the new one.
        adapter.notifyDataSetChanged();
    }
}
