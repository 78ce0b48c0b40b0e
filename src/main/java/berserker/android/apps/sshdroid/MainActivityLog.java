package berserker.android.apps.sshdroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import berserker.android.uilib.adapters.wrapper.ExpandableWrapperAdapter;
import berserker.android.uilib.slideexpandablelistview.SlideExpandableAdapter;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.regex.Pattern;

/**
 * The log page: AppLog's lines, each one a row that expands to the whole line.
 */
public class MainActivityLog extends SherlockFragment implements AdapterView.OnItemClickListener {

	/**
	 * A server line "[pid] text" or "[pid] Mon dd hh:mm:ss text": title (pid and time), then text.
	 */
	final Pattern logPattern = Pattern.compile("^(\\[\\d+\\](?: \\w{3} +\\d+ \\d\\d:\\d\\d:\\d\\d)?) +(.*)$", Pattern.DOTALL);

	private LogListAdapter logAdapter = null;

	private SlideExpandableAdapter slideHelper = null;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// Not attached here; the fragment manager adds the view to the container.
		return inflater.inflate(R.layout.main_log, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		final ListView listView = (ListView) view.findViewById(R.id.main_log_list);
		listView.setOnItemClickListener(this);

		// Adapter chain as in KeysActivity: logAdapter inside slideHelper inside the list wrapper.
		logAdapter = new LogListAdapter(this);
		// Clicking the toggle icon slides the content view of a row open or shut.
		slideHelper = new SlideExpandableAdapter(logAdapter, R.id.log_list_item_toggle_icon, R.id.log_list_item_content);
		// The log adapter is told when a row's expand or collapse starts and ends.
		slideHelper.setExpandCollapseListener(logAdapter);

		final ExpandableWrapperAdapter w = new ExpandableWrapperAdapter(slideHelper);
		w.setListView(listView);
		listView.setAdapter(w);

		((MainActivity) getActivity()).logPage = this;
	}

	@Override
	public void onResume() {

		super.onResume();

		// Lines that arrived while the page was hidden appear when it is shown again.
		refresh();
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();

		final MainActivity activity = (MainActivity) getActivity();
		// Cleared only if the activity still points at this fragment, so a newer page that already
		// registered is kept.
		if (activity != null && activity.logPage == this) {
			activity.logPage = null;
		}
	}

	/**
	 * Shows the lines AppLog holds now.
	 */
	void refresh() {

		if (logAdapter != null) {
			logAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

		// A click anywhere on the row acts as a click on its toggle; rows without one are ignored.
		final View toggle = slideHelper.getExpandToggleButton(view);
		if (toggle != null) {
			toggle.performClick();
		}
	}
}
