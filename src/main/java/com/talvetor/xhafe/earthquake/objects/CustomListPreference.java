/*
 * A ListPreference that swaps in its own row layout and shows the stored value next to the title.
 * Every constructor calls init, which only sets that layout resource; onBindView then fills the
 * layout's title and value views each time the row is bound.
 */
package com.talvetor.xhafe.earthquake.objects;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.talvetor.xhafe.earthquake.R;

public class CustomListPreference extends ListPreference {

	public CustomListPreference(Context context) {
		super(context);
		init(context, null, 0, 0);
	}

	public CustomListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0, 0);
	}

	@TargetApi(21)
	public CustomListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, null, defStyleAttr, 0);
	}

	@TargetApi(21)
	public CustomListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// The layout set in init must contain views with ids title and value, or findViewById
		// returns null and setText throws.
		TextView titleView = view.findViewById(R.id.title);
		titleView.setText(getTitle());
		TextView valueView = view.findViewById(R.id.value);
		// Shows the raw string stored under this preference's key, not the matching entry label;
		// with nothing stored yet, null is passed and the TextView shows empty text.
		valueView.setText(getSharedPreferences().getString(getKey(), null));
	}

	private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		setLayoutResource(R.layout.layout_preference);
	}

}
