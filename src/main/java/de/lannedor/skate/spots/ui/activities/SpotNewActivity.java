/*
 * Lets the user enter a new skate spot of one type (hall, park, street or shop), taken from an
 * intent extra, and posts it through SpotPoster. onCreate picks the type and a starting position,
 * then initUI wires up the form, the image slots, two opening-time pickers and a map preview that
 * cannot be dragged or zoomed. Photos and a new map position come back through onActivityResult,
 * and the upload result comes back through the SpotPoster.Callback methods. The image slots are
 * the ImageButton children of mImagesGroup: a GONE child is an empty slot and a VISIBLE one holds
 * a photo. sendSpotToServer reads all these fields, checks them with isDataValid and starts the
 * upload.
 */
package de.lannedor.skate.spots.ui.activities;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.lannedor.skate.spots.R;
import de.lannedor.skate.spots.ui.data.Spot;
import de.lannedor.skate.spots.ui.net.SpotPoster;
import de.lannedor.skate.spots.ui.utils.Utils;
import de.lannedor.skate.spots.ui.views.ProgessUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Implements SpotPoster.Callback so the poster can report start, success and error back to this
 * screen.
 */
public class SpotNewActivity extends ActionBarActivity implements SpotPoster.Callback {

    /**
     * Intent extra keys: the type must match a Spot.Type toString value; latitude and longitude
     * are doubles sent to and returned from SetLocationMapActivity.
     */
    public static final String EXTRA_SPOT_LAT = "extra.spot.latitude";
    public static final String EXTRA_SPOT_LONG = "extra.spot.longitude";
    public static final String EXTRA_SPOT_TYPE = "extra.spot.type";
    private static final String TAG = SpotNewActivity.class.getSimpleName();
    /**
     * Request codes that let onActivityResult tell a camera photo, a gallery pick and a new map
     * position apart.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_IMAGE_PICK = 2;
    private static final int REQUEST_POSITION = 3;
    /**
     * Passed unchanged to SpotPoster; this class never assigns it.
     */
    protected String mId;
    protected double mLatitude;
    protected double mLongitude;
    /**
     * Turns true once both opening times have been picked, in either order, and this class never
     * sets it back to false; the two picked flags below record each half.
     */
    protected boolean mTimeSet;
    private boolean mOpenFromPicked;
    private boolean mOpenTillPicked;
    protected CheckBox mCbObstPyramide;
    protected CheckBox mCbObstMiniRamp;
    protected CheckBox mCbObstCurb;
    protected MapView mMapView;
    protected ViewGroup mImagesGroup;
    protected EditText mEtDescription;
    protected EditText mEtName;
    protected EditText mEtPrice;
    protected EditText mEtWebsite;
    protected CheckBox mCbObstFlatRail;
    protected CheckBox mCbObstHangRail;
    protected CheckBox mCbObstLedge;
    protected CheckBox mCbObstStairs;
    protected CheckBox mCbObstWallride;
    protected CheckBox mCbObstManualPad;
    protected CheckBox mCbObstGap;
    protected CheckBox mCbObstBank;
    protected CheckBox mCbObstFunbox;
    protected CheckBox mCbObstHalfpipe;
    protected CheckBox mCbObstQuarterPipe;
    protected CheckBox mCbObstBowl;
    /**
     * Set in onCreate to Hall, Park, Street or Shop before initUI runs; it decides which form
     * parts are hidden, which pin icon is used and what is sent.
     */
    protected Spot.Type mType;
    /**
     * Starts at the current time so the picker opens there; each pick replaces it with a fresh
     * Calendar holding the picked hour and minute.
     */
    protected Calendar mOpenFrom;
    protected Calendar mOpenTill;
    protected Button mBtOpenFrom;
    protected Button mBtOpenTill;
    protected ImageButton mAddImgBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_new_spot);

        // The extra is matched against each type's toString; a missing or unknown value returns
        // before initUI, so every view field stays null.
        String type = getIntent().getStringExtra(SpotNewActivity.EXTRA_SPOT_TYPE);
        if (Spot.Type.Hall.toString().equals(type)) {
            mType = Spot.Type.Hall;
        } else if (Spot.Type.Park.toString().equals(type)) {
            mType = Spot.Type.Park;
        } else if (Spot.Type.Street.toString().equals(type)) {
            mType = Spot.Type.Street;
        } else if (Spot.Type.Shop.toString().equals(type)) {
            mType = Spot.Type.Shop;
        } else {
            return;
        }

        LocationManager locationManager = (LocationManager) getSystemService
                (LOCATION_SERVICE);
        // Uses only the network provider's cached fix; no location updates are requested, so a
        // stale fix is taken as it is.
        String locationProvider = LocationManager.NETWORK_PROVIDER;
        Location lastKnownLocation = locationManager.getLastKnownLocation
                (locationProvider);
        if (lastKnownLocation != null) {
            mLatitude = lastKnownLocation.getLatitude();
            mLongitude = lastKnownLocation.getLongitude();
        } else {
            // Koordinaten von berlin
            mLatitude = 52.519171;
            mLongitude = 13.406091199999992;
        }

        // Runs only after mType and the coordinates are set, because the visibility rules and the
        // first map pin depend on them.
        initUI(savedInstanceState);

    }

    @Override
    public void onResume() {
        // MapView needs the activity lifecycle forwarded by hand: onCreate in initUI, and
        // onResume, onPause, onSaveInstanceState, onDestroy and onLowMemory here. It is null when
        // onCreate returned before initUI.
        if (mMapView != null) {
            mMapView.onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (mMapView != null) {
            mMapView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    /**
     * Back does not finish the activity directly; it goes through the same quit dialog as the
     * cancel button.
     */
    @Override
    public void onBackPressed() {
        showQuitDialog();
    }

    /**
     * A camera photo or gallery pick goes into the first empty slot, and a new position moves the
     * map pin; cancelled results and other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_IMAGE_PICK) && resultCode == RESULT_OK) {
            Bitmap imageBitmap;
            if (requestCode == REQUEST_IMAGE_CAPTURE) {
                // A camera result reads the bitmap from the "data" extra, which is the small
                // preview image the capture intent returns when no output file is given.
                Bundle extras = data.getExtras();
                imageBitmap = (Bitmap) extras.get("data");
            } else {
                Uri selectedImage = data.getData();
                try {
                    // A gallery pick loads the full image from the content URI; on a read failure
                    // the method returns without touching the slots.
                    imageBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }


            // Fills the first GONE slot only; if every slot is visible, the new bitmap is dropped.
            // The add button is normally disabled by checkAddImgState once five are shown.
            int childCnt = mImagesGroup.getChildCount();

            for (int i = 0; i < childCnt; i++) {
                final ImageButton imgButton = (ImageButton) mImagesGroup.getChildAt(i);
                if (imgButton.getVisibility() == View.GONE) {
                    imgButton.setImageBitmap(imageBitmap);
                    imgButton.setVisibility(View.VISIBLE);
                    // Tapping a filled slot asks whether to remove it; removal only hides the
                    // button, so the slot counts as free again and the next photo added replaces
                    // its bitmap.
                    imgButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SpotNewActivity.this);
                            builder.setMessage(getString(R.string.new_spot_remove_image));
                            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    imgButton.setVisibility(View.GONE);
                                    checkAddImgState();
                                }
                            });
                            builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                            builder.create().show();
                        }
                    });
                    break;
                }
            }

            // Runs even when no slot was free, so the container and add-button state always match
            // the visible slots.
            checkAddImgState();
            mImagesGroup.invalidate();
        } else if (requestCode == REQUEST_POSITION && resultCode == RESULT_OK) {
            // Keeps the current coordinates if the returned intent lacks either extra.
            mLatitude = data.getDoubleExtra(SpotNewActivity.EXTRA_SPOT_LAT, mLatitude);
            mLongitude = data.getDoubleExtra(SpotNewActivity.EXTRA_SPOT_LONG, mLongitude);

            updateMap();
        }
    }

    /**
     * Posts the form when isDataValid passes; otherwise it shows an error dialog and sends
     * nothing.
     */
    public void sendSpotToServer() {
        if (isDataValid()) {
            ProgessUtils.showUploadSpotProgress(this);
            ArrayList<Bitmap> images = new ArrayList<Bitmap>();

            // Collects bitmaps from visible slots in child order, so a removed photo leaves no
            // gap: with only slots 1 and 3 visible, the list holds two images.
            for (int i = 0; i < mImagesGroup.getChildCount(); i++) {
                ImageButton imgBut = (ImageButton) mImagesGroup.getChildAt(i);
                if (imgBut.getVisibility() == View.VISIBLE) {
                    Bitmap bitmap = ((BitmapDrawable) imgBut.getDrawable()).getBitmap();
                    images.add(bitmap);
                }
            }

            // The obstacle list follows this fixed order, not the layout order. Checkboxes hidden
            // along with the obstacles card for shops are still read.
            ArrayList<Spot.Obstacles> obstacles = new ArrayList<Spot.Obstacles>();
            if (mCbObstFlatRail.isChecked()) {
                obstacles.add(Spot.Obstacles.FlatRail);
            }
            if (mCbObstHangRail.isChecked()) {
                obstacles.add(Spot.Obstacles.HangRail);
            }
            if (mCbObstLedge.isChecked()) {
                obstacles.add(Spot.Obstacles.Ledge);
            }
            if (mCbObstStairs.isChecked()) {
                obstacles.add(Spot.Obstacles.Stairs);
            }
            if (mCbObstWallride.isChecked()) {
                obstacles.add(Spot.Obstacles.Wallride);
            }
            if (mCbObstManualPad.isChecked()) {
                obstacles.add(Spot.Obstacles.ManualPad);
            }
            if (mCbObstGap.isChecked()) {
                obstacles.add(Spot.Obstacles.Gap);
            }
            if (mCbObstBank.isChecked()) {
                obstacles.add(Spot.Obstacles.Bank);
            }
            if (mCbObstPyramide.isChecked()) {
                obstacles.add(Spot.Obstacles.Pyramide);
            }
            if (mCbObstFunbox.isChecked()) {
                obstacles.add(Spot.Obstacles.Funbox);
            }
            if (mCbObstQuarterPipe.isChecked()) {
                obstacles.add(Spot.Obstacles.QuarterPipe);
            }
            if (mCbObstMiniRamp.isChecked()) {
                obstacles.add(Spot.Obstacles.MiniRamp);
            }
            if (mCbObstHalfpipe.isChecked()) {
                obstacles.add(Spot.Obstacles.HalfPipe);
            }
            if (mCbObstBowl.isChecked()) {
                obstacles.add(Spot.Obstacles.Bowl);
            }
            if (mCbObstCurb.isChecked()) {
                obstacles.add(Spot.Obstacles.Curb);
            }

            // Opening hours stay null until both times are set (mTimeSet): picked by the user or
            // read from the stored spot. Example: "09:00 - 18:30".
            String openingHours = null;
            if (mTimeSet) {
                if (mOpenFrom != null && mOpenTill != null)
                    openingHours = DateFormat.format("HH:mm", mOpenFrom)
                            + " - " + DateFormat.format("HH:mm", mOpenTill);
            }

            // Analytics values are strings; "" + mLatitude gives Double.toString, e.g.
            // "52.519171".
            HashMap<String, String> vals = new HashMap<String, String>();
            vals.put("name", mEtName.getText().toString());
            vals.put("lat", "" + mLatitude);
            vals.put("lng", "" + mLongitude);
            FlurryAgent.logEvent("post_spot", vals);
            // Price and website are read even when hidden for the type, and the website is
            // lowercased before sending.
            SpotPoster poster = new SpotPoster(this, mType, mEtName.getText().toString(), mEtDescription.getText().toString(), mLatitude, mLongitude, mEtPrice.getText().toString(), mEtWebsite.getText().toString().toLowerCase(), obstacles, mId, images, openingHours);
            poster.execute();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(SpotNewActivity.this);
            builder.setTitle(getString(R.string.gen_error));
            builder.setMessage(getString(R.string.new_spot_no_valid_data));
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.create().show();
        }
    }

    /**
     * Counts the visible slots. The container is shown only when at least one photo is present,
     * and the add button is disabled at exactly five: 4 visible keeps it enabled, 5 disables it.
     */
    public void checkAddImgState() {
        int addedImg = 0;
        for (int i = 0; i < mImagesGroup.getChildCount(); i++) {
            ImageButton imgButton = (ImageButton) mImagesGroup.getChildAt(i);
            if (imgButton.getVisibility() == View.VISIBLE) {
                addedImg++;
            }
        }

        if (addedImg > 0) {
            mImagesGroup.setVisibility(View.VISIBLE);
        } else {
            mImagesGroup.setVisibility(View.GONE);
        }

        mAddImgBtn.setEnabled(addedImg != 5);

    }

    protected void initUI(Bundle savedInstance) {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setDisplayShowTitleEnabled(false);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.action_bar_edit_mode, null);
        // Replaces the title with a custom bar. Its cancel button goes through the same quit
        // dialog as Back, and its OK button triggers sendSpotToServer.
        ab.setCustomView(v);
        ab.setDisplayShowCustomEnabled(true);
        Button cancelbutton = (Button) v.findViewById(R.id.action_bar_button_cancel);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showQuitDialog();
            }
        });
        Button okButton = (Button) v.findViewById(R.id.action_bar_button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpotNewActivity.this.sendSpotToServer();
            }
        });

        mEtName = (EditText) findViewById(R.id.new_spot_name);
        mEtDescription = (EditText) findViewById(R.id.new_spot_description);
        mEtPrice = (EditText) findViewById(R.id.new_spot_price);
        // Hidden fields per type: price for Shop and Street, website for Street, the obstacles
        // card for Shop and the opening-hours card for Street.
        if (mType == Spot.Type.Shop || mType == Spot.Type.Street)
            mEtPrice.setVisibility(View.GONE);
        mEtWebsite = (EditText) findViewById(R.id.new_spot_website);
        if (mType == Spot.Type.Street)
            mEtWebsite.setVisibility(View.GONE);

        mCbObstBank = (CheckBox) findViewById(R.id.new_spot_obstacle_bank);
        mCbObstBowl = (CheckBox) findViewById(R.id.new_spot_obstacle_bowl);
        mCbObstFlatRail = (CheckBox) findViewById(R.id.new_spot_obstacle_flatrail);
        mCbObstFunbox = (CheckBox) findViewById(R.id.new_spot_obstacle_funbox);
        mCbObstGap = (CheckBox) findViewById(R.id.new_spot_obstacle_gap);
        mCbObstHalfpipe = (CheckBox) findViewById(R.id.new_spot_obstacle_half_pipe);
        mCbObstHangRail = (CheckBox) findViewById(R.id.new_spot_obstacle_hangrail);
        mCbObstLedge = (CheckBox) findViewById(R.id.new_spot_obstacle_ledge);
        mCbObstManualPad = (CheckBox) findViewById(R.id.new_spot_obstacle_manual_pad);
        mCbObstQuarterPipe = (CheckBox) findViewById(R.id.new_spot_obstacle_quarterpipe);
        mCbObstStairs = (CheckBox) findViewById(R.id.new_spot_obstacle_stairs);
        mCbObstWallride = (CheckBox) findViewById(R.id.new_spot_obstacle_wallride);
        mCbObstMiniRamp = (CheckBox) findViewById(R.id.new_spot_obstacle_mini_ramp);
        mCbObstPyramide = (CheckBox) findViewById(R.id.new_spot_obstacle_pyramide);
        mCbObstCurb = (CheckBox) findViewById(R.id.new_spot_obstacle_curb);

        if (mType == Spot.Type.Shop) {
            View obstaclesCard = findViewById(R.id.new_spot_obstacles_card);
            obstaclesCard.setVisibility(View.GONE);
        }

        mOpenFrom = Calendar.getInstance();
        mBtOpenFrom = (Button) findViewById(R.id.new_spot_open_from);
        mBtOpenFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog timeDialogFrom = new TimePickerDialog(SpotNewActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The new Calendar takes today's date and the current seconds; only hour
                        // and minute are set, and only those are ever formatted.
                        mOpenFrom = Calendar.getInstance();
                        mOpenFrom.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        mOpenFrom.set(Calendar.MINUTE, minute);

                        mBtOpenFrom.setText(formatTimePickerResult(mOpenFrom));
                        mOpenFromPicked = true;
                        // Each picker marks its own half, and mTimeSet turns true when the second
                        // half is picked. For example, picking "from" 09:00 leaves mTimeSet false;
                        // picking "till" 18:30 afterwards makes it true.
                        mTimeSet = mTimeSet || mOpenTillPicked;
                    }
                }, mOpenFrom.get(Calendar.HOUR_OF_DAY), mOpenFrom.get(Calendar.MINUTE), true);
                timeDialogFrom.show();
            }
        });

        mOpenTill = Calendar.getInstance();
        mBtOpenTill = (Button) findViewById(R.id.new_spot_open_till);
        mBtOpenTill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog timePickerDialogTill = new TimePickerDialog(SpotNewActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        mOpenTill = Calendar.getInstance();
                        mOpenTill.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        mOpenTill.set(Calendar.MINUTE, minute);

                        mBtOpenTill.setText(formatTimePickerResult(mOpenTill));
                        mOpenTillPicked = true;
                        mTimeSet = mTimeSet || mOpenFromPicked;
                    }
                }, mOpenTill.get(Calendar.HOUR_OF_DAY), mOpenTill.get(Calendar.MINUTE), true);
                timePickerDialogTill.show();
            }
        });

        if (mType == Spot.Type.Street) {
            View openingHours = findViewById(R.id.new_spot_opening_hours_card);
            openingHours.setVisibility(View.GONE);
        }

        mImagesGroup = (LinearLayout) findViewById(R.id.new_spot_img_container);
        mAddImgBtn = (ImageButton) findViewById(R.id.new_spot_add_button);
        mAddImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SpotNewActivity.this);
                builder.setTitle(getString(R.string.new_spot_add_photo));
                // Item 0 of the photo-type list starts the camera and any other item opens the
                // gallery picker; the chosen image arrives in onActivityResult.
                builder.setSingleChoiceItems(R.array.new_spot_photo_types, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera starts only when some app can handle the capture intent;
                            // otherwise the choice just closes the dialog.
                            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                            }
                        } else {
                            Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(pickPhoto, REQUEST_IMAGE_PICK);
                        }

                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        mMapView = (MapView) findViewById(R.id.new_spot_map);
        // MapView.onCreate runs before the map is used, and MapsInitializer prepares the factories
        // that updateMap uses for the pin icon and the camera.
        mMapView.onCreate(savedInstance);
        MapsInitializer.initialize(this);
        // With gestures and zoom controls off, a tap on the map only reaches the click listener
        // set in updateMap.
        mMapView.getMap().getUiSettings().setAllGesturesEnabled(false);
        mMapView.getMap().getUiSettings().setZoomControlsEnabled(false);
        updateMap();
        ScrollView scrollView = (ScrollView) findViewById(R.id.new_spot_scroll_container);
        // Scrolls the form back to the top after setup.
        scrollView.scrollTo(0, 0);
    }

    /**
     * Redraws the preview: it clears earlier markers, adds one pin at the current coordinates and
     * animates the camera there at zoom 15.8. It runs during setup and after each new position.
     */
    private void updateMap() {
        mMapView.getMap().clear();
        MarkerOptions markerOptions = new MarkerOptions();
        LatLng position = new LatLng(mLatitude, mLongitude);
        markerOptions.position(position);

        // Anchor (0, 1) places the icon's bottom-left corner on the coordinates.
        markerOptions.anchor(0, 1);

        int resId = 0;
        switch (mType) {
            case Shop:
                resId = R.drawable.pin_shop;
                break;
            case Hall:
                resId = R.drawable.pin_hall;
                break;
            case Street:
                resId = R.drawable.pin_street;
                break;
            case Park:
                resId = R.drawable.pin_park;
                break;
        }

        markerOptions.icon(BitmapDescriptorFactory.fromResource(resId));
        mMapView.getMap().addMarker(markerOptions);

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(position, 15.8f);
        mMapView.getMap().animateCamera(cameraUpdate);

        // The listener is replaced on each call. It opens SetLocationMapActivity with the type and
        // the current position, and the new position comes back under REQUEST_POSITION.
        mMapView.getMap().setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                Intent intent = new Intent(SpotNewActivity.this, SetLocationMapActivity.class);
                intent.putExtra(SpotNewActivity.EXTRA_SPOT_TYPE, mType.toString());
                intent.putExtra(SpotNewActivity.EXTRA_SPOT_LAT, mLatitude);
                intent.putExtra(SpotNewActivity.EXTRA_SPOT_LONG, mLongitude);

                startActivityForResult(intent, REQUEST_POSITION);
            }
        });
    }

    /**
     * Valid only with a non-empty name that Utils.isNumeric rejects and at least one visible
     * photo. For example, "123" with two photos fails, and "Ramp Park" with no photo fails.
     */
    private boolean isDataValid() {
        String spotName = mEtName.getText().toString();

        int visibleChilds = 0;
        for (int i = 0; i < mImagesGroup.getChildCount(); i++) {
            View view = mImagesGroup.getChildAt(i);
            if (view.getVisibility() == View.VISIBLE)
                visibleChilds++;
        }

        return spotName.length() > 0 && !Utils.isNumeric(spotName) && visibleChilds > 0;
    }

    /**
     * Formats with the pattern "HH:mm" in the default locale, so 9:05 shows as "09:05".
     */
    private String formatTimePickerResult(Calendar calendar) {
        Format formatter = new SimpleDateFormat("HH:mm");
        return formatter.format(calendar.getTime());
    }

    /**
     * OK leaves the form through NavUtils, which goes to the parent activity declared for this
     * one, and all input is discarded; Cancel keeps the form open.
     */
    private void showQuitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SpotNewActivity.this);
        builder.setTitle(getString(android.R.string.dialog_alert_title));
        builder.setMessage(getString(R.string.new_spot_quit));
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                NavUtils.navigateUpFromSameTask(SpotNewActivity.this);
            }
        });
        builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Shows the same progress dialog that sendSpotToServer already shows before it starts the
     * poster.
     */
    @Override
    public void onStartPost() {
        ProgessUtils.showUploadSpotProgress(this);
    }

    @Override
    public void onSuccess() {
        // The dialog work is posted with runOnUiThread, so it runs on the UI thread whatever
        // thread makes the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgessUtils.dismissProgressDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(SpotNewActivity.this);
                builder.setTitle(getString(R.string.new_spot_thanks));
                builder.setMessage(getString(R.string.new_spot_validate_data));
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent i = new Intent(SpotNewActivity.this, MainActivity.class);
                        // CLEAR_TOP brings back an existing MainActivity in the task and finishes
                        // the activities above it, this one included.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                });

                builder.create().show();
            }
        });
    }

    @Override
    public void onError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Closes the progress dialog but keeps the form and its data, so the user can try
                // again.
                ProgessUtils.dismissProgressDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(SpotNewActivity.this);
                builder.setTitle(getString(R.string.gen_error));
                builder.setMessage(getString(R.string.new_spot_error_uploading));
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.create().show();
            }
        });
    }
}
