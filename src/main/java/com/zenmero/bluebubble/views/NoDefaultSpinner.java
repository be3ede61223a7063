/*
 * A Spinner that shows its prompt in place of the selected row until a row is picked (from the
 * dropdown, or by setSelection). Its adapter is wrapped so the closed view can be swapped; the
 * dropdown rows, items and ids are the adapter's own.
 */
package com.zenmero.bluebubble.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.zenmero.bluebubble.R;

public class NoDefaultSpinner extends DetachableSpinner {

	private boolean picked;
	private PromptAdapter promptAdapter;

	public NoDefaultSpinner(Context context) {
		super(context);
	}

	public NoDefaultSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		picked = false;
		promptAdapter = adapter == null ? null : new PromptAdapter(adapter);
		super.setAdapter(promptAdapter);
	}

	@Override
	public void setSelection(int position) {
		setPicked();
		super.setSelection(position);
	}

	@Override
	public void setSelection(int position, boolean animate) {
		setPicked();
		super.setSelection(position, animate);
	}

	private void setPicked() {
		if (!picked && promptAdapter != null) {
			picked = true;
			// Marks the data changed so the closed view is built again instead of reused.
			promptAdapter.notifyDataSetChanged();
		}
	}

	private class PromptAdapter extends BaseAdapter {

		private final SpinnerAdapter adapter;

		PromptAdapter(SpinnerAdapter adapter) {
			this.adapter = adapter;
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (picked)
				return adapter.getView(position, null, parent);
			TextView prompt = new TextView(getContext());
			int padding = (int) getResources().getDimension(R.dimen.padding);
			prompt.setPadding(padding, padding, padding, padding);
			prompt.setGravity(Gravity.CENTER_VERTICAL);
			prompt.setText(getPrompt());
			return prompt;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return adapter.getDropDownView(position, convertView, parent);
		}
	}
}
