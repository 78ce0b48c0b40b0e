/*
 * The caller fills the package-visible fields that its task reads, then starts the thread; run
 * reloads the key file, changes it in memory, saves it, and posts one Runnable to the activity's
 * handler. On success that Runnable reloads keyLoader under activity.lock, the same lock
 * KeysListAdapter takes, before refreshing. Any exception, including a failed dropbear command
 * turned into one by check, ends the task before save and becomes the toast text. createKey shells
 * out to the dropbear tools that DropbearManager installs and reads the exported public key back
 * through AuthorizedKeys.readKeys.
 */
package berserker.android.apps.sshdroid;

import berserker.android.corelib.AndroidUtils;
import berserker.android.corelib.CommandResult;
import berserker.util.FileUtils;
import berserker.util.StringUtils;

import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Runs one KeyTask on the authorized_keys file away from the UI thread. The file is changed
 * through a private AuthorizedKeys; the activity's list is reloaded and refreshed on the UI
 * thread afterwards. A failure is shown as a toast and leaves an edit dialog open.
 */
class KeyTaskThread extends Thread {

	final KeysActivity activity;
	private final KeyTask task;

	/**
	 * For taskEditKey: the key whose comment is replaced; null means a new key is made from
	 * keyPath by createKey.
	 */
	SshKey keyInfo = null;
	String comment = null;
	String keyPath = null;
	KeyType keyType = KeyType.RSA;
	SshImplementation keyFormat = SshImplementation.openssh;
	/**
	 * When true, createKey uses the private key already at keyPath instead of generating one.
	 */
	boolean parseFile = false;
	/**
	 * For taskRemoveKeys: SshKey items whose key data are removed from the file.
	 */
	ArrayList keyList = null;

	KeyTaskThread(KeysActivity activity, KeyTask task) {
		this.activity = activity;
		this.task = task;
	}

	@Override
	public void run() {
		String error = null;
		try {
			// The file is read fresh on every run, so the change applies to its current contents,
			// not to the list on screen.
			AuthorizedKeys keys = new AuthorizedKeys(activity, activity.keyStore);
			keys.getKeys();
			switch (task) {
			case taskEditKey:
				if (keyInfo != null) {
					for (int i = 0; i < keys.size(); i++) {
						// Matches by key data, not position, so every entry with the same data
						// gets the new comment.
						if (keys.get(i).getKeyData().equals(keyInfo.getKeyData()))
							keys.get(i).setComment(comment);
					}
				} else {
					keys.add(createKey());
				}
				break;
			case taskImportKey:
				// Only the first key in the imported file is added; readPublicKey throws if none
				// was read.
				keys.add(readPublicKey(AuthorizedKeys.readKeys(new FileReader(keyPath))));
				break;
			case taskRemoveKeys:
				for (int i = 0; i < keyList.size(); i++)
					keys.remove(((SshKey) keyList.get(i)).getKeyData());
				break;
			case taskClearKeys:
				keys.clear();
				break;
			}
			// Reached only when the task finished without an exception, so a failed task writes
			// nothing.
			keys.save();
		} catch (Exception e) {
			// An exception with an empty message falls back to toString, which at least names the
			// exception class.
			error = StringUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
		}

		final String message = error;
		activity.handler.post(new Runnable() {
			public void run() {
				if (message == null) {
					activity.dismissDialog();
					// Same lock the adapter takes in getCount and getItem, so the list is never
					// read half-reloaded.
					synchronized (activity.lock) {
						activity.keyLoader.getKeys();
					}
					activity.refreshKeys(true);
				} else {
					AndroidUtils.showToast(activity, message);
					// Edit and import keep their dialog open, only no longer busy, so the user can
					// correct the input and retry; remove and clear just close it.
					if (task == KeyTask.taskEditKey || task == KeyTask.taskImportKey)
						activity.setDialogBusy(false);
					else
						activity.dismissDialog();
				}
			}
		});
	}

	/**
	 * The first key read, under the alias when one is given.
	 */
	private SshKey readPublicKey(ArrayList list) throws Exception {
		if (list == null || list.isEmpty())
			throw new Exception(activity.getString(R.string.key_dialog_file_invalid));
		SshKey key = (SshKey) list.get(0);
		if (!StringUtils.isEmpty(comment))
			key.setComment(comment);
		return key;
	}

	/**
	 * Makes the private key at keyPath with dropbearkey (converted to OpenSSH where asked), or with
	 * parseFile takes the one already there, and returns its public part.
	 */
	private SshKey createKey() throws Exception {
		DropbearManager store = activity.keyStore;
		if (!store.installSafely())
			throw new Exception(store.getLastError());
		String keygen = store.getDropbearKeyPath();
		String convert = store.getDropbearConvertPath();
		SshKeyFile file = new SshKeyFile(keyType, keyPath);
		// dropbearkey reads and writes only its own format, so OpenSSH keys pass through a
		// temporary Dropbear copy.
		String tmpPath = new File(activity.getCacheDir(), "key.tmp").getAbsolutePath();
		// For OpenSSH output the key is generated or exported through a Dropbear copy at tmpPath;
		// otherwise dropbearFile is the target itself, and the identity test below tells the two
		// cases apart.
		SshKeyFile dropbearFile = (keyFormat == SshImplementation.openssh) ? new SshKeyFile(keyType, tmpPath) : file;
		// Clears a leftover from an earlier run so it is never taken as this key.
		FileUtils.deleteIfExists(tmpPath);
		try {
			if (parseFile) {
				if (dropbearFile != file)
					check(file.runConvertBackCommand(convert, tmpPath));
			} else {
				check(dropbearFile.runGenerateCommand(keygen));
				if (dropbearFile != file)
					check(dropbearFile.runConvertCommand(convert, keyPath));
			}
			// The export's standard output is public-key text, parsed exactly like an imported
			// file.
			CommandResult result = check(dropbearFile.runExportCommand(keygen));
			return readPublicKey(AuthorizedKeys.readKeys(new StringReader(result.getOutput())));
		} finally {
			// Runs on success and on failure, so the temporary private key never outlives the
			// call.
			FileUtils.deleteIfExists(tmpPath);
		}
	}

	/**
	 * Turns a failed command into an exception carrying the command's error text, which run then
	 * shows as the toast.
	 */
	private static CommandResult check(CommandResult result) throws Exception {
		if (!result.isSuccess())
			throw new Exception(result.getError());
		return result;
	}
}
