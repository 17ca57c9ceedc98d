/*
 * Renders each archived day of a user's locations as a list row with a header, a like/comment bar,
 * and a table of record cells followed by a map button that opens the history map screen. getView
 * caches the row's views in a Holder stored as the view tag. When a recycled view already shows
 * the same archive, only the first cell's time is refreshed; otherwise populateTableLocations
 * rebuilds the table. updateSelectedRecord then borders one cell and shows its address and time
 * range, keeping the chosen index per archive in mapSelectedRecord so it survives view recycling.
 * Address lookups are asynchronous, and their callback writes only if the holder still shows the
 * same archive.
 */
package company.shymap.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import company.shymap.Constants;
import company.shymap.FetchAddressIntentService;
import company.shymap.R;
import company.shymap.Statics;
import company.shymap.model.ModelArchivedlocation;
import company.shymap.model.ModelRecordedlocation;
import company.shymap.ui.ActivityHistoryMap;
import company.shymap.uihelper.HistoryPointHelper;
import company.shymap.uihelper.ViewLikeCommentBarHelper;
import company.shymap.utils.UtilDate;
import company.shymap.utils.UtilImage;
import company.shymap.utils.UtilMap;
import company.shymap.utils.UtilView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdapterListHistory extends AbstractArrayAdapter<ModelArchivedlocation> {

	private static final String TAG = "AdapterListHistory";

	private final LayoutInflater inflater;

	/**
	 * Selected cell index keyed by archive unique id and shared by all rows. An entry is added on
	 * first bind (default 0) or on a click, and this class never removes one.
	 */
	private Map<String, Integer> mapSelectedRecord;

	public AdapterListHistory(Context context) {
		super(context, R.layout.list_history);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mapSelectedRecord = new HashMap<>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.d(TAG, "getView " + position);

		View vi = convertView;
		Holder holder;

		if (convertView == null) {
			vi = inflater.inflate(R.layout.list_history, null);

			holder = new Holder();
			holder.imageUser = (ImageView) vi.findViewById(R.id.imageUser);

			holder.textName = (TextView) vi.findViewById(R.id.textName);
			holder.textMovement = (TextView) vi.findViewById(R.id.textMovement);
			holder.textDate = (TextView) vi.findViewById(R.id.textDate);
			holder.textAddress = (TextView) vi.findViewById(R.id.textAddress);
			holder.textTime = (TextView) vi.findViewById(R.id.textTime);

			holder.tableLocations = (TableLayout) vi
					.findViewById(R.id.tableLocations);

			// Fills the nested like/comment holder from the same row view, so it is bound once per
			// inflated view.
			ViewLikeCommentBarHelper.assignViewHolder(this.getContext(), vi,
					holder.holderLikeCommentBar);

			vi.setTag(holder);
		} else {
			holder = (Holder) vi.getTag();
		}

		final ModelArchivedlocation archive = getItem(position);

		ModelArchivedlocation.PointsCount pointsCount = archive.getPointsCount();

		// Get previous info
		String prevUniqueId = holder.archiveUniqueId;

		// set holder
		holder.position = position;
		// prevUniqueId was read before this overwrite; it is what tells a rebind of the same
		// archive apart from a recycled view now showing another one.
		holder.archiveUniqueId = archive.getUniqueId();

		// Set image
		UtilImage.setImageWithPlaceholder(getContext(), holder.imageUser,
				archive.user.users_oauth_photo, R.drawable.placeholder_user);

		// Set header
		holder.textName.setText(archive.user.users_oauth_name);
		// For example, stayCount 2 and moveCount 3 give "2 place and 3 movement".
		holder.textMovement.setText(pointsCount.stayCount + " place and "
				+ pointsCount.moveCount + " movement");
		holder.textDate.setText(UtilDate.formatDateHistory(archive
				.getLocalDate()));

		// Set like comment bar
		ViewLikeCommentBarHelper.setViewContent(getContext(),
				holder.holderLikeCommentBar, archive, null);

		// Same archive as last bound to this view, so the cells already exist and rebuilding is
		// skipped. Only cell 0's end time is refreshed, from the first entry of getNewestRecords.
		// After either branch, the selection is reapplied from mapSelectedRecord.
		if (prevUniqueId != null && prevUniqueId.equals(archive.getUniqueId())) { // Not
																					// first/new
																					// load
			// Update only the first record time
			if (holder.recordViews.size() > 0) {
				View col = holder.recordViews.get(0);

				ModelRecordedlocation record = archive.getNewestRecords().get(
						0);

				TextView textTime = (TextView) col
						.findViewById(R.id.textTime);
				textTime.setText(UtilDate.formatTimeHistory(record.end_time));
			}
		} else {
			// Set table row for locations
			populateTableLocations(holder, archive);
		}

		// Set selected record
		updateSelectedRecord(holder, null);

		return vi;
	}

	/**
	 * Clears the table, then lays out one equally weighted cell per record,
	 * HISTORY_RECORDS_PER_ROW to a row, and ends with a map button cell. If the constant were 3,
	 * then 5 records give rows of 3 and 2 cells, and the button takes the sixth slot.
	 */
	private void populateTableLocations(Holder holder,
			ModelArchivedlocation archive) {
		final TableLayout tableLocations = holder.tableLocations;
		tableLocations.removeAllViews();

		// Current row, created every HISTORY_RECORDS_PER_ROW columns
		TableRow row = null;

		// Add each column with records
		final List<ModelRecordedlocation> records = archive.getNewestRecords();

		int padding = UtilView.dp2px(3);

		// A fresh list whose indexes match record indexes; updateSelectedRecord uses those indexes
		// to find cells.
		holder.recordViews = new ArrayList<View>();
		for (int i = 0; i < records.size(); i++) {
			final ModelRecordedlocation record = records.get(i);

			// Create new row if reach already HISTORY_RECORDS_PER_ROW column
			if ((i % Constants.HISTORY_RECORDS_PER_ROW) == 0) {
				row = new TableRow(getContext());
				TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
						TableLayout.LayoutParams.FILL_PARENT,
						TableLayout.LayoutParams.WRAP_CONTENT);
				row.setLayoutParams(layoutParams);
				row.setWeightSum(Constants.HISTORY_RECORDS_PER_ROW);

				tableLocations.addView(row);
			}

			// Create and add column
			View col = inflater.inflate(R.layout.list_history_record, null);
			// Zero width with weight 1 against the row's weight sum of N makes each cell take 1/N
			// of the row.
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0,
					TableRow.LayoutParams.WRAP_CONTENT, 1);

			col.setLayoutParams(layoutParams);
			col.setPadding(padding, padding, padding, padding);

			row.addView(col);

			holder.recordViews.add(col);

			// The index is kept in the tag so the click listener can read it back.
			col.setTag(i);

			// Set row content
			final ImageView imageMap = (ImageView) col
					.findViewById(R.id.imageMap);
			final ImageView imagePoint = (ImageView) col
					.findViewById(R.id.imagePoint);
			TextView textNumber = (TextView) col.findViewById(R.id.textNumber);
			TextView textTime = (TextView) col.findViewById(R.id.textTime);

			// Set maps
			final LatLng position = record.getPosition();
			// The image view has no size until it is laid out, so the static map URL is built in
			// the first layout pass using the real width and height, at zoom 16.
			imageMap.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							Statics.picasso.load(
									UtilMap.getGoogleStaticMapsUrl(
											position.latitude,
											position.longitude, 16,
											imageMap.getWidth(),
											imageMap.getHeight(), "", true))
									.into(imageMap);

							// Removing the listener makes the map load once rather than on every
							// later layout pass.
							imageMap.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					});

			// Set point
			HistoryPointHelper.setHistoryPoint(imagePoint, textNumber, record);

			// Set end time
			textTime.setText(UtilDate.formatTimeHistory(record.end_time));

			// Tapping a cell makes it the selection for this row's holder.
			col.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int index = (Integer) v.getTag();
					updateSelectedRecord(holder, index);
				}
			});
		}

		// Create new row if the last one is full, or if there is none yet
		if (records.size() % Constants.HISTORY_RECORDS_PER_ROW == 0) {
			// Reached when the last row is full, or when there are no records; with N = 3, 6
			// records leave the button alone on a third row, and 0 records give a single button
			// row.
			row = new TableRow(getContext());
			TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
					TableLayout.LayoutParams.FILL_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT);
			row.setLayoutParams(layoutParams);
			row.setWeightSum(Constants.HISTORY_RECORDS_PER_ROW);

			tableLocations.addView(row);
		}

		// Add button map
		View buttonMap = inflater
				.inflate(R.layout.list_history_button_map, null);
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0,
				TableRow.LayoutParams.WRAP_CONTENT, 1);

		buttonMap.setLayoutParams(layoutParams);
		buttonMap.setPadding(padding, padding, padding, padding);

		// row is the last row, which the step above guarantees is non-null and has room.
		row.addView(buttonMap);

		buttonMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(),
						ActivityHistoryMap.class);

				// The map screen receives only the user, serialized as JSON with gson, and the
				// archive's local date.
				intent.putExtra("user", Statics.gson.toJson(archive.user));
				intent.putExtra("localDate", archive.local_date);
				getContext().startActivity(intent);
			}
		});
	}

	/**
	 * indexParam null means a bind: use the stored index, storing 0 first if none exists. A
	 * non-null index means a click: store it, and keep the old index to clear its border. For
	 * example, with 1 stored, clicking cell 3 clears cell 1's border, borders cell 3, and shows
	 * record 3. On a bind the previous index stays null, so the border and text are always
	 * reapplied. Clicking the selected cell again changes nothing.
	 */
	private void updateSelectedRecord(final Holder holder,
			final Integer indexParam) {
		// The archive is found through holder.position, so getView must set position before
		// calling this.
		ModelArchivedlocation archive = getItem(holder.position);

		// An archive with no records has no cell to select.
		if (holder.recordViews.isEmpty()) {
			// Clears text left over from a recycled row.
			holder.textAddress.setText("");
			holder.textTime.setText("");
			return;
		}

		// Get or set the selected record
		Integer prevSelectedRecord = null;
		int selectedRecord;
		if (indexParam == null) {
			// Set it default to 0
			if (!mapSelectedRecord.containsKey(archive.getUniqueId())) {
				mapSelectedRecord.put(archive.getUniqueId(), 0);
			}

			selectedRecord = mapSelectedRecord.get(archive.getUniqueId());
		} else {
			if (mapSelectedRecord.containsKey(archive.getUniqueId())) {
				prevSelectedRecord = mapSelectedRecord.get(archive
						.getUniqueId());
			}

			mapSelectedRecord.put(archive.getUniqueId(), indexParam);
			selectedRecord = indexParam;
		}

		// Update only if there is no previous selection or it differs
		if (prevSelectedRecord == null
				|| prevSelectedRecord != selectedRecord) {
			// Reset previous selected border
			if (prevSelectedRecord != null) {
				holder.recordViews.get(prevSelectedRecord).setBackgroundDrawable(null);
			}

			// Set border for selected
			holder.recordViews.get(selectedRecord).setBackgroundResource(
					R.drawable.shape_history_record_border);

			// Set address and time
			ModelRecordedlocation record = archive.getNewestRecords().get(
					selectedRecord);

			// A known user place is shown by name in red through HTML. Otherwise a placeholder is
			// shown while a reverse address lookup runs.
			if (record.userplace != null) {
				holder.textAddress.setText(Html.fromHtml("at <font color=red>"
						+ record.userplace.name + "</font>"));
			} else {
				holder.textAddress.setText("Fetching address");

				LatLng position = record.getPosition();

				FetchAddressIntentService.getLocationAddress(getContext(),
						position.latitude, position.longitude,
						new FetchAddressIntentService.LocationAddressCallback() {
							@Override
							public void OnReceiveLocationAddress(
									boolean isSuccess, String address) {
								// The row may have been recycled for another archive before the
								// lookup returned, and then the result is dropped.
								if (holder.archiveUniqueId
										.equals(archive.getUniqueId())) {
									if (isSuccess) {
										holder.textAddress
												.setText(Html.fromHtml("at "
														+ address));
									} else {
										holder.textAddress.setText("");
									}
								}
							}
						});
			}

			// Set time
			holder.textTime.setText(record.getTimeRange());
		}
	}

	/**
	 * Created eagerly by Holder so that assignViewHolder has an instance to fill.
	 */
	static class HolderLikeCommentBar extends ViewLikeCommentBarHelper.Holder {
	}

	/**
	 * Per-view cache. position and archiveUniqueId record what the view last showed, and
	 * recordViews holds the cells in record order.
	 */
	static class Holder {
		public HolderLikeCommentBar holderLikeCommentBar = new HolderLikeCommentBar();

		int position;
		String archiveUniqueId;

		ImageView imageUser;

		TextView textName;
		TextView textMovement;
		TextView textDate;
		TextView textAddress;
		TextView textTime;

		TableLayout tableLocations;

		List<View> recordViews;
	}
}
