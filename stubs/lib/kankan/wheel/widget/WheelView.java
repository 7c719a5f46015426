// Stand-in for the kankan wheel widget's kankan.wheel.widget.WheelView (not served by Maven Central).
// A vertical list of up to `visibleItems` rows of the adapter's items around the current item; the
// current row is highlighted. Tapping a shown row makes it the current item. A change of the current
// item (by tap or setCurrentItem) calls every changing listener with onChanged(wheel, old, new).
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends LinearLayout {

	private static final int DEFAULT_VISIBLE_ITEMS = 5;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private int visibleItems = DEFAULT_VISIBLE_ITEMS;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();

	public WheelView(Context context) {
		super(context);
		init();
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
	}

	public void setVisibleItems(int count) {
		visibleItems = Math.max(1, count);
		rebuild();
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		viewAdapter = adapter;
		rebuild();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Makes index the current item; an index outside the adapter's items is ignored. */
	public void setCurrentItem(int index) {
		int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
		if (index < 0 || index >= count || index == currentItem) return;
		int old = currentItem;
		currentItem = index;
		rebuild();
		for (OnWheelChangedListener l : new ArrayList<>(changingListeners)) {
			l.onChanged(this, old, currentItem);
		}
	}

	private void rebuild() {
		removeAllViews();
		int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
		if (count == 0) return;
		int first = Math.max(0, Math.min(currentItem - visibleItems / 2, count - visibleItems));
		int last = Math.min(count, first + visibleItems);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
				getResources().getDisplayMetrics());
		for (int i = first; i < last; i++) {
			final int index = i;
			TextView row = new TextView(getContext());
			CharSequence text = viewAdapter.getItemText(i);
			row.setText(text == null ? "" : text);
			row.setGravity(Gravity.CENTER);
			row.setPadding(pad, pad, pad, pad);
			row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			if (i == currentItem) {
				row.setTypeface(Typeface.DEFAULT_BOLD);
				row.setTextColor(Color.BLACK);
				row.setBackgroundColor(0xFFDDEEDD);
			} else {
				row.setTextColor(0xFF777777);
			}
			// A tap selects the row here, but the library wheel only reports taps to its click
			// listeners.
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentItem(index);
				}
			});
			addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}
}
