// Stand-in for the kankan wheel widget's kankan.wheel.widget.OnWheelChangedListener (not served by
// Maven Central). Told when a WheelView's current item changes.
package kankan.wheel.widget;

public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
