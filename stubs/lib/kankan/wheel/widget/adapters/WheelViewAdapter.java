// Stand-in for the kankan wheel widget's adapter interface (not served by Maven Central).
// What a WheelView needs from its adapter: the item count and each item's text.
package kankan.wheel.widget.adapters;

public interface WheelViewAdapter {

	int getItemsCount();

	/**
	 * The library's interface has no getItemText; it asks for item views instead.
	 */
	CharSequence getItemText(int index);
}
