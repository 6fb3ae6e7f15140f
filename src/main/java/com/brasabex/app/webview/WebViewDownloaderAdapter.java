/*
 * Shows an array of WebViewSource entries in a RecyclerView, one row per entry. onCreateViewHolder
 * inflates the row layout, and ViewHolder looks up the row's name text, source text and download
 * button once. onBindViewHolder then fills those views from the entry at the row's position. The
 * adapter keeps the array it was given, so the array's length sets the row count.
 */
package com.brasabex.app.webview;

import kotlin.jvm.internal.Intrinsics;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.brasabex.app.R;

public final class WebViewDownloaderAdapter extends RecyclerView.Adapter<WebViewDownloaderAdapter.ViewHolder> {
    private final Context context;
    private final WebViewSource[] sources;

    /**
     * Holds the three row views so that binding does not search the view tree each time a row is
     * reused.
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        private final MaterialButton btnDownload;
        private final TextView txtName;
        private final TextView txtSource;

        public ViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            View viewFindViewById = view.findViewById(R.id.txt_webview_name);
            Intrinsics.checkNotNullExpressionValue(viewFindViewById, "findViewById(...)");
            this.txtName = (TextView) viewFindViewById;
            View viewFindViewById2 = view.findViewById(R.id.txt_webview_source);
            Intrinsics.checkNotNullExpressionValue(viewFindViewById2, "findViewById(...)");
            this.txtSource = (TextView) viewFindViewById2;
            View viewFindViewById3 = view.findViewById(R.id.btn_download);
            Intrinsics.checkNotNullExpressionValue(viewFindViewById3, "findViewById(...)");
            this.btnDownload = (MaterialButton) viewFindViewById3;
        }

        public final MaterialButton getBtnDownload() {
            return this.btnDownload;
        }

        public final TextView getTxtName() {
            return this.txtName;
        }

        public final TextView getTxtSource() {
            return this.txtSource;
        }
    }

    public WebViewDownloaderAdapter(Context context, WebViewSource[] sources) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(sources, "sources");
        this.context = context;
        this.sources = sources;
    }

    @Override
    public int getItemCount() {
        return this.sources.length;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // position comes from the RecyclerView and lies between 0 and sources.length - 1.
        WebViewSource source = this.sources[position];
        holder.getTxtName().setText(source.getName());
        holder.getTxtSource().setText(source.getSource());
        // The listener is set on every bind, because a recycled row would otherwise keep the
        // previous entry's listener.
        holder.getBtnDownload().setOnClickListener(source.getOnDownload());
        // An unsupported entry still gets its listener, but the button is disabled and its label
        // switches to the unsupported string.
        holder.getBtnDownload().setEnabled(source.getSupported());
        holder.getBtnDownload().setText(this.context.getString(source.getSupported() ? R.string.download : R.string.unsupported));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView adds the row to the parent itself. The parent
        // is still passed so the row's layout params are built for it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_webview_download, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "inflate(...)");
        return new ViewHolder(view);
    }
}
