/*
 * Holds one drawer row's icon, title and target screen; MainActivity keeps a fixed array of these
 * and starts activityClass when that row is clicked.
 */
package berserker.android.apps.sshdroid;

/**
 * An entry of the main screen's drawer: its icon, its title and the screen it opens.
 */
class DrawerItem {

	final int iconRes;

	final int titleRes;

	final Class<?> activityClass;

	DrawerItem(final int iconRes, final int titleRes, final Class<?> activityClass) {

		this.iconRes = iconRes;
		this.titleRes = titleRes;
		this.activityClass = activityClass;
	}
}
