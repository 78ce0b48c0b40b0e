package berserker.android.uilib.switchwidget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * On/off switch usable from layouts under this package name; the platform switch does the drawing.
 */
public class Switch extends android.widget.Switch {

	public Switch(Context context) {
		super(context);
	}

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Switch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
