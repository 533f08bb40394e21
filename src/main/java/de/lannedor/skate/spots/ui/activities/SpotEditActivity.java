/*
 * Reuses the new-spot form from SpotNewActivity to edit a stored spot. The spot is loaded by the
 * id in the launching intent, its id, type and coordinates are copied into inherited fields,
 * initUI builds the form, and fillInValues then writes the other values into the inherited views.
 * Stored images load asynchronously into the form's hidden image buttons, with a progress dialog
 * open until every started load has succeeded or failed. Obstacles are restored by ticking one
 * checkbox per stored value.
 */
package de.lannedor.skate.spots.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.lannedor.skate.spots.R;
import de.lannedor.skate.spots.ui.data.DataSource;
import de.lannedor.skate.spots.ui.data.Spot;
import de.lannedor.skate.spots.ui.views.ProgessUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class SpotEditActivity extends SpotNewActivity {

	private static final String TAG = SpotEditActivity.class.getSimpleName();

	public static final String EXTRA_SPOT_ID = "extra.spot.id";

	/**
	 * Set once in onCreate; when the lookup returns null the activity finishes before any other
	 * use.
	 */
	private Spot mSpot;
	private int mRemainingLoadingImages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String spotId = getIntent().getStringExtra(
				SpotEditActivity.EXTRA_SPOT_ID);
		mSpot = DataSource.getSpot(this, spotId);

		if (mSpot == null) {
			Log.e(TAG, "Cant read Spot, something went wrong.");
			finish();
			return;
		}

		mId = mSpot.id;
		mType = mSpot.type;
		mLatitude = mSpot.latitude;
		mLongitude = mSpot.longitude;

		// fillInValues writes into the inherited form views, so it is called only after initUI.
		initUI(savedInstanceState);
		fillInValues();

	}

	/**
	 * Copies the stored values into the form; the price is always written as text, so 0 appears as
	 * "0".
	 */
	private void fillInValues() {
		mEtName.setText(mSpot.name);
		mEtDescription.setText(mSpot.description);
		mEtWebsite.setText(mSpot.website);
		mEtPrice.setText(String.valueOf(mSpot.price));

		String openingHours = mSpot.openingHours;
		if (openingHours != null) {
			// Expects two times joined by " - ", for example "09:30 - 18:00", which splits into
			// "09:30" and "18:00" and sets both times, both button labels and mTimeSet. If a part
			// can't be parsed, the trace is printed and the steps after that point, including
			// mTimeSet, are skipped.
			String[] fromTill = openingHours.split(" - ");
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			try {
				mOpenFrom.setTime(sdf.parse(fromTill[0]));
				mOpenTill.setTime(sdf.parse(fromTill[1]));
				mBtOpenFrom.setText(fromTill[0]);
				mBtOpenTill.setText(fromTill[1]);
				mTimeSet = true;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		if (mSpot.imgUrls != null) {
			// Counts image loads still pending: one per URL that gets a (still hidden) image button.
			// Every success or error decrements it, and the progress dialog closes at zero. The
			// dialog is shown only when there is at least one image.
			mRemainingLoadingImages = Math.min(mSpot.imgUrls.length, mImagesGroup.getChildCount());
			if (mRemainingLoadingImages > 0) {
				ProgessUtils.showDownloadingSpotInformation(this);
			}
			// Each URL takes the first still hidden button, and the break stops after one, so URLs
			// beyond the free buttons are skipped. For example, 5 URLs and 3 buttons show 3 images
			// and count 3 pending loads.
			for (final String imgUrl : mSpot.imgUrls) {
				int childCnt = mImagesGroup.getChildCount();
				// put the image into the first hidden image button
				for (int i = 0; i < childCnt; i++) {
					final ImageButton imgButton = (ImageButton) mImagesGroup
							.getChildAt(i);
					if (imgButton.getVisibility() == View.GONE) {
						imgButton.setVisibility(View.VISIBLE);
						Picasso.with(this).load(imgUrl)
								.into(imgButton, new Callback() {

									@Override
									public void onSuccess() {
										mRemainingLoadingImages--;
										if (mRemainingLoadingImages == 0) {
											ProgessUtils.dismissProgressDialog();
										}
									}

									@Override
									public void onError() {
										// A slot without a bitmap can't be sent, so it is freed.
										imgButton.setVisibility(View.GONE);
										checkAddImgState();
										mRemainingLoadingImages--;
										if (mRemainingLoadingImages == 0) {
											ProgessUtils.dismissProgressDialog();
										}
									}
								});
						// Tapping a shown image asks for confirmation: OK hides the button to free
						// its slot and rechecks the add-image state, while cancel only closes the
						// dialog.
						imgButton.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										SpotEditActivity.this);
								builder.setMessage(getString(R.string.new_spot_remove_image));
								builder.setPositiveButton(
										getString(android.R.string.ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												imgButton
														.setVisibility(View.GONE);
												checkAddImgState();
											}
										});
								builder.setNegativeButton(
										getString(android.R.string.cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
								builder.create().show();

							}
						});
						break;
					}
				}
			}
		}
		// Runs after all image slots are assigned, so the add-image state reflects the filled
		// buttons.
		checkAddImgState();

		// Ticks the checkbox of each stored obstacle; a repeated value ticks the same box again.
		if (mSpot.obstacles != null) {
			for (Spot.Obstacles obst : mSpot.obstacles) {
				switch (obst) {
				case Bank:
					mCbObstBank.setChecked(true);
					break;

				case Bowl:
					mCbObstBowl.setChecked(true);
					break;

				case FlatRail:
					mCbObstFlatRail.setChecked(true);
					break;

				case Funbox:
					mCbObstFunbox.setChecked(true);
					break;

				case Gap:
					mCbObstGap.setChecked(true);
					break;

				case HalfPipe:
					mCbObstHalfpipe.setChecked(true);
					break;

				case HangRail:
					mCbObstHangRail.setChecked(true);
					break;

				case Ledge:
					mCbObstLedge.setChecked(true);
					break;

				case ManualPad:
					mCbObstManualPad.setChecked(true);
					break;

				case QuarterPipe:
					mCbObstQuarterPipe.setChecked(true);
					break;

				case Stairs:
					mCbObstStairs.setChecked(true);
					break;

				case Wallride:
					mCbObstWallride.setChecked(true);
					break;

				case MiniRamp:
					mCbObstMiniRamp.setChecked(true);
					break;

				case Pyramide:
					mCbObstPyramide.setChecked(true);
					break;

				case Curb:
					mCbObstCurb.setChecked(true);
					break;
				}
			}
		}

	}
}
