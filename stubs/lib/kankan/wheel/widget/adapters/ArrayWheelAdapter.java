// Stand-in for the kankan wheel widget's kankan.wheel.widget.adapters.ArrayWheelAdapter (not served
// by Maven Central). Shows the items of an array by their toString().
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> implements WheelViewAdapter {

	private final Context context;
	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items == null ? 0 : items.length;
	}

	@Override
	public CharSequence getItemText(int index) {
		if (index < 0 || index >= getItemsCount()) return null;
		T item = items[index];
		// A null item gives empty text here; the library's adapter throws.
		return item == null ? "" : item.toString();
	}
}
