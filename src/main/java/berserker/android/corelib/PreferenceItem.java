/*
 * Binds one key of a preferences file to a default value whose class selects the typed getter.
 * Reads fall back to the default when the key is unset; writes pick the typed putter from the new
 * value's class and commit at once.
 */
package berserker.android.corelib;

import android.content.SharedPreferences;

/**
 * One setting: reads the stored value or the default, and writes at once.
 */
public class PreferenceItem{

	private final SharedPreferences sharedPreferences;
	
	private final String key;
	
	/**
	 * Its class fixes how the value is read: Boolean, Integer, or else String.
	 */
	private final Object defaultValue;
	
	PreferenceItem(final SharedPreferences sharedPreferences, final String key, final Object defaultValue){
		
		this.sharedPreferences = sharedPreferences;
		this.key = key;
		this.defaultValue = defaultValue;
	}
	
	public Object getValue(){
		
		// Everything not Boolean or Integer is read as a String, including a null default.
		if (this.defaultValue instanceof Boolean){
			return Boolean.valueOf(this.sharedPreferences.getBoolean(this.key, ((Boolean)this.defaultValue).booleanValue()));
		} else if (this.defaultValue instanceof Integer){
			return Integer.valueOf(this.sharedPreferences.getInt(this.key, ((Integer)this.defaultValue).intValue()));
		}
		// A null default makes this return null for an unset key.
		return this.sharedPreferences.getString(this.key, (String)this.defaultValue);
	}
	
	/**
	 * Pass a value of the default's type, since getValue reads the key with that type.
	 */
	public void setValue(final Object value){
		
		final SharedPreferences.Editor editor = this.sharedPreferences.edit();
		if (value instanceof Boolean){
			editor.putBoolean(this.key, ((Boolean)value).booleanValue());
		} else if (value instanceof Integer){
			editor.putInt(this.key, ((Integer)value).intValue());
		} else {
			// Any other value, such as null, goes through the String cast; a non-String object
			// makes the cast throw.
			editor.putString(this.key, (String)value);
		}
		// commit writes synchronously, so the value is on disk when this returns.
		editor.commit();
	}
}
