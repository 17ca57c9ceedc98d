package map.mapchat.widget.swipelistview;

/**
 * SwipeListView listener
 * */
public interface SwipeListViewListener {
	/**
	 * Called when open animation finishes
	 * 
	 * @param position
	 *            Position of the item in the list view
	 * @param toRight
	 *            If should be opened toward the right
	 * */
	public void onOpened(int position, boolean toRight);

	/**
	 * Called when close animation finishes
	 * 
	 * @param position
	 *            Position of the item in the list view
	 * @param fromRight
	 *            If open from right
	 * */
	public void onClosed(int position, boolean fromRight);

	/**
	 * Called before open animation starts
	 * 
	 * @param position
	 *            Position of the item in the list view
	 * @param action
	 *            Current swipe action
	 * @param right
	 *            If should be opened toward the right
	 * */
	public void onStartOpen(int position, int action, boolean right);

	/**
	 * Called before close animation starts
	 * 
	 * @param position
	 *            Position of the item in the list view
	 * @param right
	 *            If should be closed toward the right
	 * */
	public void onStartClose(int position, boolean right);

	/**
	 * Called when an item changes his choice status
	 * 
	 * @param position
	 *            Position of the item in the list view
	 * @param selected
	 *            If item is selected
	 * */
	public void onChoiceChanged(int position, boolean selected);

	/**
	 * Called when choice mode starts
	 * */
	public void onChoiceStarted();

	/**
	 * Called when choice mode ends
	 * */
	public void onChoiceEnded();

	/**
	 * Called when the first list item is reached
	 * */
	public void onFirstListItem();

	/**
	 * Called when the last list item is reached
	 * */
	public void onLastListItem();

	/**
	 * Called when the front view is clicked
	 * 
	 * @param position
	 *            Position of the item in the list view
	 * */
	public void onClickFrontView(int position);

	/**
	 * Called when the back view is clicked
	 * 
	 * @param position
	 *            Position of the item in the list view
	 * */
	public void onClickBackView(int position);

	/**
	 * Called when item are dismissed
	 * 
	 * @param reverseSortedPositions
	 *            Positions to be removed
	 * */
	public void onDismiss(int[] reverseSortedPositions);

	/**
	 * Called when the user is swiping
	 * 
	 * @param position
	 *            Position of the item in the list view
	 * @param x
	 *            Current horizontal offset
	 */
	public void onMove(int position, float x);

	/**
	 * Called when the user is swiping before scroll
	 * 
	 * @param action
	 *            The int action constant that determines the swipe mode.
	 * @return The modified swipe mode constant.
	 */
	public int onChangeSwipeMode(int action);

	/**
	 * Called when a list changed its size
	 */
	public void onListChanged();
}
