// Stand-in for android-wheel's change callback.
package kankan.wheel.widget;

public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);
}
