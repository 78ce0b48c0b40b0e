/*
 * A file browser activity: onCreate reads the extras and shows the start directory, showDirectory
 * fills a list from one directory, and clicks either descend into a directory, fill the name
 * field, or return a file. The entries list and the shown names are built side by side, so a list
 * position indexes both.
 */
package berserker.android.uilib;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import berserker.android.apps.sshdroid.R;
import berserker.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user browse the file system and pick a file. Extras in: START_PATH (first directory
 * shown), SELECTION_MODE (0: an existing file only, 1: an existing file or a new name typed in the
 * current directory), TITLE. The chosen path returns in RESULT_PATH with RESULT_OK.
 */
public class FilePicker extends ListActivity {

	/**
	 * The directory on screen; the name typed in create mode is resolved against it.
	 */
	private File currentDir = null;
	/**
	 * Parallel to the adapter's names: index i in the list is entries.get(i).
	 */
	private final ArrayList<File> entries = new ArrayList<File>();
	private EditText nameEdit = null;
	private boolean createMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_picker);

		Intent intent = getIntent();
		String title = intent.getStringExtra("TITLE");
		if (title != null)
			setTitle(title);

		nameEdit = (EditText) findViewById(R.id.file_picker_name);
		// Any mode other than 1 behaves like 0.
		createMode = intent.getIntExtra("SELECTION_MODE", 0) == 1;
		if (!createMode)
			findViewById(R.id.file_picker_row_name).setVisibility(View.GONE);

		Button selectBtn = (Button) findViewById(R.id.file_picker_select);
		selectBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = nameEdit.getText().toString().trim();
				// A blank or only-space name is ignored, so the picker stays open.
				if (!StringUtils.isEmpty(name))
					finishWith(new File(currentDir, name));
			}
		});

		String start = intent.getStringExtra("START_PATH");
		// A missing or empty start path, or one that is not a directory, falls back to "/".
		File dir = new File(StringUtils.isEmpty(start) ? "/" : start);
		showDirectory(dir.isDirectory() ? dir : new File("/"));
	}

	/**
	 * Lists the parent (as "..") first, then the directories and files of dir by name.
	 */
	private void showDirectory(File dir) {
		currentDir = dir;
		((TextView) findViewById(R.id.file_picker_path)).setText(dir.getAbsolutePath());

		entries.clear();
		ArrayList<String> names = new ArrayList<String>();
		// The root has no parent, so it gets no ".." row.
		if (dir.getParentFile() != null) {
			entries.add(dir.getParentFile());
			names.add("..");
		}
		// listFiles returns null for an unreadable directory, which then shows only "..".
		File[] files = dir.listFiles();
		if (files != null) {
			// Sorted by path name with File's ordering; for example "B" comes before "a" on
			// Android.
			Arrays.sort(files);
			// Pass 0 adds directories and pass 1 files, so every directory is listed before any
			// file.
			for (int pass = 0; pass < 2; pass++) {
				for (File f : files) {
					if (f.isDirectory() == (pass == 0)) {
						entries.add(f);
						// Directories get a trailing "/" so they can be told apart in the list.
						names.add(f.getName() + (f.isDirectory() ? "/" : ""));
					}
				}
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File f = entries.get(position);
		if (f.isDirectory()) {
			showDirectory(f);
		} else if (createMode) {
			nameEdit.setText(f.getName());
		} else {
			finishWith(f);
		}
	}

	/**
	 * The path returned is absolute, whatever form START_PATH had.
	 */
	private void finishWith(File f) {
		Intent result = new Intent();
		result.putExtra("RESULT_PATH", f.getAbsolutePath());
		setResult(Activity.RESULT_OK, result);
		finish();
	}
}
