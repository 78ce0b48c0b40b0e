package berserker.android.uilib.slideexpandablelistview;

/**
 * Told by SlideExpandableAdapter when a row's expandable part opens or closes.
 */
public interface ExpandCollapseListener {

	void onExpandStart(int position);

	void onExpandEnd(int position);

	void onCollapseStart(int position);

	void onCollapseEnd(int position);
}
