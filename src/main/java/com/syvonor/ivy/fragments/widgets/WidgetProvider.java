/*
 * Groups app widget providers by package. Each instance holds a package name, that app's label and
 * the AppWidgetProviderInfo entries added to it one by one. The constructor looks up the label
 * through PackageManager, and when the package is not found the label stays null. The nested
 * adapter shows the widgets of one provider in a RecyclerView. setWidgetProvider copies that
 * provider's list, each row loads its label and preview through async tasks, and a tap hands that
 * row's info to the WidgetSelectedCallback; in WidgetItems this allocates and binds a widget id.
 */
package com.syvonor.ivy.fragments.widgets;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.recyclerview.widget.RecyclerView;

import com.syvonor.ivy.R;
import com.syvonor.ivy.async.WidgetLabelTask;
import com.syvonor.ivy.async.WidgetPreviewIconTask;

import java.util.ArrayList;
import java.util.List;

public class WidgetProvider {

	@WorkerThread
	public WidgetProvider(@NonNull Context context, @NonNull String packageName) {
		mPackageName = packageName;
		PackageManager packageManager = context.getPackageManager();
		try {
			CharSequence applicationLabel = packageManager.getPackageInfo(mPackageName, 0).applicationInfo
					.loadLabel(packageManager);
			// On NameNotFoundException this line is skipped and mLabel stays null, so
			// getPackageLabel can return null.
			mLabel = String.valueOf(applicationLabel);
		} catch (PackageManager.NameNotFoundException ex) {
			/* Do Nothing */
		}

	}

	/**
	 * getWidgets returns this list itself, so callers share it; setWidgetProvider copies it
	 * instead of keeping a reference.
	 */
	List<AppWidgetProviderInfo> widgets = new ArrayList<>();
	private String mPackageName, mLabel;

	public List<AppWidgetProviderInfo> getWidgets() {
		return widgets;
	}

	@WorkerThread
	public void addWidget(AppWidgetProviderInfo widget) {
		widgets.add(widget);
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getPackageLabel() {
		return mLabel;
	}

	public static class WidgetProviderHolder extends RecyclerView.ViewHolder {
		TextView mTitle;
		ImageView mImage;

		public WidgetProviderHolder(View v) {
			super(v);

			mTitle = v.findViewById(R.id.widget_label);
			mImage = v.findViewById(R.id.widget_preview_icon);
		}
	}

	public static class WidgetProviderAdapter extends RecyclerView.Adapter<WidgetProviderHolder> {

		List<AppWidgetProviderInfo> mData = new ArrayList<>();

		public WidgetProviderAdapter(WidgetSelectedCallback callback) {
			mWidgetSelectedCallback = callback;
		}

		private WidgetSelectedCallback mWidgetSelectedCallback;

		@Override
		public WidgetProviderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.widget_provider_item, parent, false);

			return new WidgetProviderHolder(v);
		}

		@Override
		public void onBindViewHolder(WidgetProviderHolder holder, int position) {
			AppWidgetProviderInfo info = mData.get(position);

			// Set the label for the item
			WidgetLabelTask.setText(holder.mTitle, info);

			WidgetPreviewIconTask.setImage(holder.mImage, info);

			// Set the on click listener
			holder.itemView.setOnClickListener(view -> {
				// info is captured on each bind, so a recycled holder's listener is replaced by
				// one for its new position.
				mWidgetSelectedCallback.onWidgetSelected(info);
			});
		}

		@Override
		public int getItemCount() {
			return mData.size();
		}

		public void setWidgetProvider(WidgetProvider widgetProvider) {
			mData.clear();
			mData.addAll(widgetProvider.getWidgets());
			// The whole list is replaced at once, so the entire data set is marked changed rather
			// than single items.
			notifyDataSetChanged();
		}
	}
}
