/*
 * Opens one private preferences file by name and gives out typed PreferenceItems that all read and
 * write that same file. Subclasses declare their settings through createPreference.
 */
package berserker.android.corelib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named shared preferences file whose settings are handed out as PreferenceItems.
 */
public class BasePreferences{

	private final SharedPreferences sharedPreferences;
	
	public BasePreferences(final Context context, final String name){
		
		// MODE_PRIVATE keeps the file readable only by this app's user.
		this.sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	
	public SharedPreferences getSharedPreferences(){
		
		return this.sharedPreferences;
	}
	
	/**
	 * The default's type (Boolean, String or Integer) is the type the item reads and writes.
	 */
	protected PreferenceItem createPreference(final String key, final Object defaultValue){
		
		// Each call builds a new item; items for one key share the stored value, not state.
		return new PreferenceItem(this.sharedPreferences, key, defaultValue);
	}
}
