/*
 * Callback for the text input dialog's OK or cancel answer.
 */
package berserker.android.corelib;

/**
 * Receives the answer of a directory input dialog.
 */
public interface DirectoryChooserListener{

	void onDirectoryChosen(String result);

	void onCancel();
}
