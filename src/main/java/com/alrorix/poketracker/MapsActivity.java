/*
 * Shows a map centred on the device's position or on a place the user picks, fetches nearby
 * Pokemon for that point, draws one marker per Pokemon and writes each one into a Firebase node.
 * The search point is either the GPS fix from GPSTracker or oAddress, chosen by
 * customMarkerSelected. The GPS button, a long press on the map and the refresh menu item each
 * switch or reuse that point, and each calls ScanPokemon and getPokemonsInArea together.
 * getPokemonsInArea sorts the result, hands it to drawPokemonOnMap, then rebuilds the side drawer
 * with the same list and the new markers, so drawer filtering relies on both lists sharing one
 * order. After onMapReady a handler repeats the search every 20 seconds until onDestroy removes
 * it.
 */
package com.alrorix.poketracker;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidmads.updatehandler.app.UpdateHandler;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.alrorix.poketracker.Interface.LocationReceiver;
import com.alrorix.poketracker.Interface.PokemonReceiver;
import com.alrorix.poketracker.Interface.ScanReceiver;
import com.alrorix.poketracker.Object.Pokemon;
import com.alrorix.poketracker.Object.Scan;
import com.alrorix.poketracker.PokemonData.DataHelper;
import com.alrorix.poketracker.Service.BackgroundService;
import com.alrorix.poketracker.Service.GPSTracker;
import com.alrorix.poketracker.Utils.GeoUtil;
import com.alrorix.poketracker.Utils.SharedPrefUtil;
import com.alrorix.poketracker.Utils.UsefulBits;
import com.koushikdutta.ion.Ion;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.software.shell.fab.ActionButton;

import hotchemi.android.rate.AppRate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback, LocationReceiver {

    /**
     * Set true in onStart and onResume and false in onStop; onPause clears it only when a location
     * permission is granted.
     */
    public static boolean active = false;

    private GoogleMap mMap;
    /**
     * The single orange "Your Location" marker; every path that places a new one removes this one
     * first, so at most one is on the map.
     */
    private Marker yourLocation;
    private FirebaseDatabase database;
    /**
     * Reassigned to the "pokemon" node for every Pokemon written in drawPokemonOnMap.
     */
    private DatabaseReference myDatabaseRef;
    private Drawer drawer;
    /**
     * Created in onCreate, the permission callback, onResume, onMapReady (when still null) and
     * when switching back to GPS; onPause and onDestroy stop it.
     */
    private GPSTracker oGPSTracker;
    /**
     * Search point while customMarkerSelected is true; set by the location dialog from geocoded
     * text or by a long press from raw coordinates.
     */
    private Address oAddress;
    private Toolbar myToolbar;
    private ActionButton oActionButton;
    private ActionButton oGPSButton;
    private CoordinatorLayout coordinateLayout;
    private CircularProgressView oProgressView;
    private LocationManager locationManager;
    private Criteria crit;
    /**
     * Request codes for the settings and welcome screens started with startActivityForResult.
     */
    private final int iSettingsResultCode = 995;
    private final int iWelcomScreen = 985;
    private SharedPrefUtil mSharedPrefs;
    /**
     * Parallel to drawerPokemons: marker i belongs to Pokemon i, which the drawer click handler
     * relies on when it hides and shows markers by index.
     */
    private ArrayList<Marker> markerConnected;
    private ArrayList<Pokemon> drawerPokemons;
    private final String TAG = getClass().getSimpleName();
    private ArrayList<Pokemon> mDrawerPokemon;
    /**
     * Zoom level passed to newLatLngZoom whenever the camera moves to a search point.
     */
    private long mZoom = 15;
    /**
     * Created while the activity is constructed on the main thread, so runScanAPI is posted to and
     * runs on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Limits scan-failure snackbars to one until the refresh menu item resets it.
     */
    private boolean showExceptionOnce = false;
    /**
     * True while the search point is a user-chosen location in oAddress rather than the GPS fix;
     * selects the branch in runScanAPI, the refresh item and the GPS button.
     */
    private boolean customMarkerSelected = false;
    private static final int NOTIFY_DISTANCE = 900;
    /**
     * Markers for the last drawn list, in that list's order; drawPokemonOnMap replaces the whole
     * list rather than appending.
     */
    private ArrayList<Marker> mPokemonMarkers;
    private static final int PERMISSION_GPS = 22;
    /**
     * Limits the "Pokemon found" snackbar to one until refresh resets it.
     */
    private boolean showInfoOnce = false;

    /**
     * Called from onResume, so a change to the keep-screen-on preference made in settings takes
     * effect when the map returns to the foreground.
     */
    private void setScreenAlwaysOn()
    {
        if (mSharedPrefs.getAlwaysOn())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Registers launch counting for the rating prompt (eligible from install day 0 after 3
     * launches, reminding after 2 days), shows it if those conditions hold, then starts the update
     * check.
     */
    private void appRate()
    {
        AppRate.with(this)
                .setInstallDays(0)
                .setLaunchTimes(3)
                .setRemindInterval(2)
                .monitor();

        AppRate.showRateDialogIfMeetsConditions(this);

        new UpdateHandler(this).start();
    }

    /**
     * Builds a new drawer on every call; pokemons and _markerConnected must share one order, as
     * produced by getPokemonsInArea. onCreate calls it with nulls to show an "Empty" drawer before
     * data arrives. Any exception is swallowed; since drawer is assigned only after build returns,
     * a failed build leaves the previous drawer in the field.
     */
    private void setupDrawer(ArrayList<Pokemon> pokemons, ArrayList<Marker> _markerConnected)
    {
        markerConnected = _markerConnected;
        try {
            // Only a non-empty list replaces drawerPokemons, while markerConnected above is
            // replaced on every call.
            if (pokemons!= null && pokemons.size() > 0)
            drawerPokemons = pokemons;

            drawer = new DrawerBuilder()
                    .withActivity(this)
                    .withTranslucentStatusBar(false)
                    .withActionBarDrawerToggle(true)
                    .withToolbar(myToolbar)
                    .withSelectedItem(-1)
                    .withDrawerItems(getDrawerItems(pokemons))
                    .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                        @Override
                        public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                            if (drawerItem != null) {
                                // The sticky Settings footer is recognised by its tag and opens
                                // the settings screen; every other item is a Pokemon entry tagged
                                // with its index ID.
                                if (drawerItem.getTag() != null && String.valueOf(drawerItem.getTag()).equals("Settings")) {
                                    startActivityForResult(new Intent(MapsActivity.this, SettingsActivity.class), iSettingsResultCode);
                                }
                                else
                                {
                                    try {
                                        boolean setCameraOnce = false;
                                        Log.i("Drawer", "Item selected: " + drawerItem.getTag());
                                        // adapt marker way to show pokemon
                                        for (int i=0; i < drawerPokemons.size();i++)
                                        {
                                            // Hides each marker whose Pokemon has a different
                                            // index ID and shows those that match, so one entry
                                            // filters the map; e.g. tag "16" against list IDs
                                            // ["16", "19", "16"] shows markers 0 and 2 and hides
                                            // marker 1.
                                            if (!drawerItem.getTag().equals(drawerPokemons.get(i).getPokemonIndexID()))
                                            {
                                                markerConnected.get(i).setVisible(false);
                                            }
                                            else
                                            {
                                                // The camera only jumps to the first matching
                                                // marker; later matches are just made visible.
                                                if (!setCameraOnce) {
                                                    mMap.moveCamera(CameraUpdateFactory.newLatLng(markerConnected.get(i).getPosition()));
                                                }

                                                markerConnected.get(i).setVisible(true);
                                                setCameraOnce = true;
                                            }
                                        }
                                    }
                                    catch (Exception ex)
                                    {

                                    }
                                }
                            }
                            // Returning false leaves the click unconsumed, so the drawer library
                            // still applies its default handling after the filter.
                            return false;
                        }
                    })
                    .build();
            // Added as a sticky footer, outside the list from getDrawerItems, so it stays in place
            // however the Pokemon entries change.
            PrimaryDrawerItem itemSettings = new SecondaryDrawerItem().withName("Settings")
                    .withBadgeStyle(new BadgeStyle().withTextColor(Color.WHITE).withColorRes(R.color.fab_material_red_500))
                    .withIcon(R.drawable.ic_build_black_24dp);
            itemSettings.withTag("Settings");
            drawer.addStickyFooterItem(itemSettings);

            // Opens the drawer automatically only when the preference is on and there is at least
            // one Pokemon to list.
            if (mSharedPrefs.getAutoShowSidebar() && pokemons != null && pokemons.size() > 0) {

                // hack to show the drawer a second time
                drawer.closeDrawer();
                drawer.openDrawer();
            }
        } catch (Exception ex)
        {

        }
    }

    /**
     * Produces a header followed by one entry per distinct index ID, in list order; e.g. index IDs
     * ["16", "16", "19"] give the header, then entries for 16 and 19. A null list gives the header
     * and an "Empty" entry, an empty list only the header.
     */
    private List<IDrawerItem> getDrawerItems(ArrayList<Pokemon> pokemons) {
        List<IDrawerItem> drawerItems = new ArrayList<>();

        PrimaryDrawerItem title = new PrimaryDrawerItem();
        title.withName("Filer pokemon nearby:");
        drawerItems.add(title);

        if (pokemons == null) {
            SecondaryDrawerItem item1 = new SecondaryDrawerItem();
            item1.withName("Empty");
            drawerItems.add(item1);
        } else {

            List<String> sPokemonAdded = new ArrayList<>();
            for (Pokemon p : pokemons) {
                // Keeps the first Pokemon seen for each index ID; later duplicates get no entry of
                // their own but are still shown by the click filter, which matches on ID.
                if (!sPokemonAdded.contains(p.getPokemonIndexID())) {
                    drawerItems.add(createPrimaryDrawerItem(p));
                    sPokemonAdded.add(p.getPokemonIndexID());
                }
            }
        }
        return drawerItems;
    }

    /**
     * Builds one drawer entry whose icon is the type image fetched over the network, tinted with
     * the colour from DataHelper and tagged with the index ID that the click handler compares
     * against.
     */
    private PrimaryDrawerItem createPrimaryDrawerItem(Pokemon pokemon) {
        SecondaryDrawerItem item1 = new SecondaryDrawerItem();

        Bitmap bmImg = null;
        String imageUrl = "http://www.pokeimages.example/types/"  + DataHelper.getPokemonType(this, mSharedPrefs, pokemon) +".png";

        try {
            // Ion's get() blocks until the download finishes; on interruption or failure bmImg
            // stays null and the entry's BitmapDrawable is built around a null bitmap.
            bmImg = Ion.with(this)
                    .load(imageUrl).asBitmap().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        item1.withName(pokemon.getName())
                .withIcon(new BitmapDrawable(getResources(), bmImg))
                .withIconColor(Color.parseColor(DataHelper.getPokemonColorHex(this, mSharedPrefs, pokemon))).withTag(pokemon.getPokemonIndexID());

        // The expiration value is treated as seconds since the epoch and scaled to milliseconds,
        // with 1000L keeping the product a long; e.g. an expiry 90,500 ms ahead gives 90 seconds,
        // since toSeconds truncates, and an expired one gives zero or less.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(pokemon.getExpirationTime() * 1000L);
        long diffInMs = calendar.getTimeInMillis()- Calendar.getInstance().getTimeInMillis();
        long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
        item1.withDescription("#" + pokemon.getPokemonIndexID() + " - Exists for seconds: " + diffInSec);

        return item1;
    }

    private void showProgress(boolean show) {
        if (show)
            oProgressView.setVisibility(View.VISIBLE);
        else
            oProgressView.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        mSharedPrefs = new SharedPrefUtil(this);

        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setTitleTextColor(Color.WHITE);

        appRate();

        oProgressView = (CircularProgressView) findViewById(R.id.progress_view);
        // The spinner stays visible until a Pokemon list is drawn, comes back empty or fails.
        showProgress(true);
        coordinateLayout = (CoordinatorLayout) findViewById(R.id.coordinator);

        oActionButton = (ActionButton) findViewById(R.id.action_button);
        oActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launches another installed app by package name; getLaunchIntentForPackage
                // returns null when it is not installed, and then nothing happens.
                PackageManager manager = getPackageManager();
                Intent it = null;
                try {
                    it = manager.getLaunchIntentForPackage("com.nianticlabs.pokemongo");
                    if(it != null)
                        startActivity(it);
                } catch (ActivityNotFoundException e) { }
            }
        });

        oGPSButton = (ActionButton) findViewById(R.id.action_gps);
        oGPSButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles: without a custom location it asks for a place name to geocode; with one
                // it drops the custom point and returns to the GPS fix.
                if (!customMarkerSelected) {
                    // select a new location
                    new MaterialDialog.Builder(MapsActivity.this)
                            .title("Location")
                            .content("Specify a specific location to search for pokemon")
                            .inputType(InputType.TYPE_CLASS_TEXT)
                            .input("Netherlands, Amsterdam", "", new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {
                                    // Empty input does nothing; otherwise the text is geocoded and
                                    // the old marker removed, and only if an address is found do
                                    // the marker, camera, search and button icon move to the
                                    // custom location.
                                    if (input.length() > 0) {
                                        GeoUtil ogeo = new GeoUtil(MapsActivity.this);
                                        oAddress = ogeo.getAddressFromString(String.valueOf(input));

                                        if (yourLocation != null)
                                            yourLocation.remove();

                                        if (oAddress != null) {
                                            LatLng newLocation = new LatLng(oAddress.getLatitude(), oAddress.getLongitude());

                                            yourLocation = mMap.addMarker(new MarkerOptions()
                                                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE))
                                                    .position(newLocation)
                                                    .title("Your Location"));
                                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(newLocation, mZoom));
                                            customMarkerSelected = true;
                                            oGPSButton.setImageResource(R.drawable.ic_gps_fixed_white_24dp);

                                            ScanPokemon(new LatLng(oAddress.getLatitude(), oAddress.getLongitude()));
                                            getPokemonsInArea(new LatLng(oAddress.getLatitude(), oAddress.getLongitude()));
                                        }
                                    }
                                }
                            }).show();
                } else {
                    // go back to gps
                    if (yourLocation != null)
                        yourLocation.remove();
                    // A fresh tracker supplies the current fix for the marker, the camera and both
                    // searches.
                    oGPSTracker = new GPSTracker(MapsActivity.this, MapsActivity.this);
                    oGPSButton.setImageResource(R.drawable.ic_gps_off_white_24dp);
                    yourLocation = mMap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE))
                            .title("Your Location")
                            .position(new LatLng(oGPSTracker.getLatitude(), oGPSTracker.getLongitude())));
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(oGPSTracker.getLatitude(), oGPSTracker.getLongitude()), mZoom));
                    customMarkerSelected = false;
                    ScanPokemon(new LatLng(oGPSTracker.getLatitude(), oGPSTracker.getLongitude()));
                    getPokemonsInArea(new LatLng(oGPSTracker.getLatitude(), oGPSTracker.getLongitude()));
                }
            }
        });


        // Shows the drawer with its "Empty" entry until the first list arrives; needs mSharedPrefs
        // and myToolbar, which are set above.
        setupDrawer(null,null);
        // Initialises mobile ads with the app ID from resources and loads a banner into the
        // layout's AdView.
        MobileAds.initialize(getApplicationContext(), getString(R.string.admob));
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("65788321ECBCC1F8B73C44F63F89034B").build();
        mAdView.loadAd(adRequest);

        database = FirebaseDatabase.getInstance();


        crit = new Criteria();
        crit.setAccuracy(Criteria.ACCURACY_FINE);

        setSupportActionBar(myToolbar);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Map setup continues in onMapReady once the fragment's map is available.
        mapFragment.getMapAsync(this);


        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Permission is requested only when both fine and coarse are denied; otherwise the tracker
        // is created and shows its settings prompt if canGetLocation returns false.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_GPS);
        }
        else
        {
            oGPSTracker = new GPSTracker(this,this);

            // enable GPS
            if (!oGPSTracker.canGetLocation()) {
                oGPSTracker.showSettingsAlert();
            }
        }

        // Starts BackgroundService on every create.
        startService(new Intent(this, BackgroundService.class));

        // The welcome screen opens only when the preference asks for it; its result arrives in
        // onActivityResult.
        if (mSharedPrefs.getWelcomScreen()) {
            startActivityForResult(new Intent(this, MainIntroActivity.class), iWelcomScreen);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_GPS: {
                // Only grantResults[0] decides, which is the fine-location answer given the order
                // of the request in onCreate; a denial finishes the activity.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Re-checks both permissions before touching location and returns if neither
                    // is granted.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    oGPSTracker = new GPSTracker(this,this);

                    if (!oGPSTracker.canGetLocation()) {
                        oGPSTracker.showSettingsAlert();
                    }
                    // Requests the map again so onMapReady reruns and places the marker using the
                    // tracker just created.
                    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.map);
                    mapFragment.getMapAsync(this);


                } else {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Setting an info window adapter allows us to change the both the contents and look of the
        // info window.
        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            // Use default InfoWindow frame
            @Override
            public View getInfoWindow(Marker arg0) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {

                View v = getLayoutInflater().inflate(R.layout.info_window_layout, null);

                TextView tvName = v.findViewById(R.id.tv_name);
                TextView tvExpire = v.findViewById(R.id.tv_expire);

                tvName.setText(marker.getSnippet());
                tvExpire.setText(marker.getTitle());

                return v;
            }
        });

        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                // A long press makes the pressed point the custom search location, stored in an
                // Address built from raw coordinates so refresh and runScanAPI read it like a
                // geocoded one.
                if (yourLocation != null)
                    yourLocation.remove();

                yourLocation = mMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE))
                        .title("Your Location")
                        .position(latLng));
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, mZoom));
                oAddress = new Address(Locale.ENGLISH);
                oAddress.setLatitude(latLng.latitude);
                oAddress.setLongitude(latLng.longitude);
                customMarkerSelected = true;
                oGPSButton.setImageResource(R.drawable.ic_gps_fixed_white_24dp);
                ScanPokemon(latLng);
                getPokemonsInArea(latLng);
            }
        });

        if (yourLocation != null)
            yourLocation.remove();

        // Still null when permission had to be requested in onCreate.
        if (oGPSTracker == null)
            oGPSTracker = new GPSTracker(this, this);
        Location location = oGPSTracker.getLocation();
        // Without a fix the marker and camera go to a fixed coordinate and no search runs now;
        // runScanAPI later searches that same point if there is still no fix.
        if (location == null) {
            LatLng sydney = new LatLng(-34, 151);
            yourLocation = mMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE))
                    .title("Your Location")
                    .position(sydney));
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(sydney, mZoom));

        } else {

            LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());
            yourLocation = mMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE))
                    .title("Your Location")
                    .position(myLocation));
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, mZoom));
            ScanPokemon(myLocation);
            getPokemonsInArea(myLocation);
        }

        // Searches again every 20 s; removed first, as onMapReady can run twice.
        handler.removeCallbacks(runScanAPI);
        handler.postDelayed(runScanAPI, 20000);
    }

    /**
     * Fetches Pokemon around the point; on a non-empty result it sorts by name, draws them and
     * rebuilds the drawer with the same list and the markers just created. A null result changes
     * nothing and leaves the spinner as it is.
     */
    public void getPokemonsInArea(LatLng newLocation)
    {
        DataHelper.getPokemonList(getString(R.string.url_pokemon_map), newLocation, new PokemonReceiver() {
            @Override
            public void onReceivePokemons(ArrayList<Pokemon> mPokemon) {

                if (mPokemon != null && mPokemon.size() > 0)
                {
                    // Sorting in place before drawing gives drawPokemonOnMap and setupDrawer one
                    // order; e.g. names [C, A, B] become [A, B, C] for both, so marker 0 is the
                    // Pokemon named A.
                    Collections.sort(mPokemon, new Comparator<Pokemon>() {
                        @Override
                        public int compare(Pokemon left, Pokemon right) {
                            return left.getName().compareTo(right.getName());
                        }

                    });

                    drawPokemonOnMap(mPokemon);

                    if (!showInfoOnce) {
                        UsefulBits.showSimpleSnackbar(MapsActivity.this, coordinateLayout, mPokemon.size() + " Pokemon found!", Snackbar.LENGTH_LONG);
                        showInfoOnce = true;
                    }

                    setupDrawer(mPokemon, mPokemonMarkers);
                }
                else if (mPokemon != null && mPokemon.size() == 0)
                {
                    // An empty result leaves the previous markers and drawer in place, since
                    // drawPokemonOnMap is not called and setupDrawer is not rebuilt.
                    if (!showInfoOnce) {
                        // show info once
                        UsefulBits.showSimpleSnackbar(MapsActivity.this, coordinateLayout, mPokemon.size() + " Pokemon found!", Snackbar.LENGTH_LONG);
                        UsefulBits.showSimpleSnackbar(MapsActivity.this, coordinateLayout, "Maybe the Pokemon GO Server are down..", Snackbar.LENGTH_LONG);
                        showInfoOnce = true;
                    }
                    showProgress(false);
                }
            }

            @Override
            public void onReceivePokemonsFailed(Exception ex) {
                // A failed fetch only hides the spinner; the map keeps its previous markers.
                showProgress(false);
            }
        });
    }

    public void ScanPokemon(LatLng newLocation)
    {
        // Asks the scan endpoint to scan the point; success is ignored and failure only shows a
        // snackbar, so markers come only from getPokemonsInArea.
        DataHelper.scanForPokemon(getString(R.string.url_pokemon_scan), newLocation, new ScanReceiver() {

            @Override
            public void onScanComplete(Scan scanResult) {

            }
            @Override
            public void onScanFailed(Exception ex) {
                try {
                    // A message starting with the JSON exception class name gets the maintenance
                    // text, any other failure the generic one; either way showExceptionOnce blocks
                    // further snackbars until refresh.
                    if (ex != null && ex.getMessage() != null && ex.getMessage().startsWith("org.json.JSONException") && !showExceptionOnce) {
                        UsefulBits.showSimpleSnackbar(MapsActivity.this, coordinateLayout,"Servers are in maintenance, please try again later!", Snackbar.LENGTH_LONG);
                        showExceptionOnce = true;
                    } else if (!showExceptionOnce) {
                        UsefulBits.showSimpleSnackbar(MapsActivity.this, coordinateLayout, "Exception occured, please try again later!", Snackbar.LENGTH_LONG);
                        showExceptionOnce = true;
                    }
                }
                catch (Exception ex1)
                {
                }
            }
        });
    }

    public void drawPokemonOnMap(final ArrayList<Pokemon> mPokemon)
    {
        // Replaces all Pokemon markers with one new marker per entry, in list order, and writes
        // each Pokemon to Firebase; a null or empty list returns at once, keeping old markers and
        // the spinner state.
        if (mPokemon != null && mPokemon.size() > 0) {

            if (mPokemonMarkers == null)
                mPokemonMarkers = new ArrayList<Marker>();
            else
            {
                // Old markers are removed from the map before the list is replaced, since
                // otherwise they would stay drawn but untracked.
                for (Marker marker : mPokemonMarkers)
                {
                    marker.remove();

                }
                mPokemonMarkers = new ArrayList<Marker>();
            }

            // add pokemon
            for (Pokemon p : mPokemon) {
                Marker mPok;
                String imageurl = "http://www.pokeimages.example/types/"+ DataHelper.getPokemonType(this, mSharedPrefs, p) +".png";
                try {

                    // The image is loaded synchronously, once per Pokemon. If it fails, the marker
                    // gets the default icon, so marker i still belongs to Pokemon i.
                    mPok = mMap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromBitmap(Ion.with(this).load(imageurl).withBitmap().asBitmap().get()))
                            .snippet(p.getName())
                            .position(new LatLng(p.getLatitude(), p.getLongitude()))
                    );

                    // Same seconds-left computation as the drawer entry: e.g. 45,700 ms ahead
                    // gives the title "45 Seconds", while zero or less leaves the marker untitled,
                    // so its info window shows an empty expiry.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(p.getExpirationTime() * 1000L);
                    long diffInMs = calendar.getTimeInMillis()- Calendar.getInstance().getTimeInMillis();
                    long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);

                     if (diffInSec > 0) {
                         mPok.setTitle(diffInSec + " Seconds");
                     }

                    mPokemonMarkers.add(mPok);
                } catch (InterruptedException | ExecutionException e) {
                    e.printStackTrace();
                    // The fallback marker also gets no title, so its info window shows only the
                    // name.
                    mPokemonMarkers.add(mMap.addMarker(new MarkerOptions().snippet(p.getName())
                            .position(new LatLng(p.getLatitude(), p.getLongitude()))));
                }

                // save to firebase
                myDatabaseRef = database.getReference("pokemon");
                // Each Pokemon is stored under "pokemon" plus its ID, so a later write for the
                // same ID overwrites the earlier child instead of adding one.
                myDatabaseRef.child("pokemon" + p.getID()).setValue(p);
            }
            showProgress(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Refresh re-enables both one-time snackbars, then searches the custom location or
                // the GPS fix; oAddress is non-null here because every path that sets
                // customMarkerSelected also sets it.
                if (customMarkerSelected) {
                    showExceptionOnce = false;
                    showInfoOnce = false;
                    ScanPokemon(new LatLng(oAddress.getLatitude(), oAddress.getLongitude()));
                    getPokemonsInArea(new LatLng(oAddress.getLatitude(), oAddress.getLongitude()));
                }
                else if (oGPSTracker != null) {
                    showExceptionOnce = false;
                    showInfoOnce = false;
                    ScanPokemon(new LatLng(oGPSTracker.getLatitude(), oGPSTracker.getLongitude()));
                    getPokemonsInArea(new LatLng(oGPSTracker.getLatitude(), oGPSTracker.getLongitude()));
                }
                showProgress(true);
                break;

            default:
                // Every other item falls through to AppCompatActivity's handling.
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    @Override
    protected void onResume() {
        // Re-applies the keep-screen-on preference and builds a new tracker whenever either
        // location permission is held, pairing with stopUsingGPS in onPause.
        super.onResume();
        Log.v(TAG, "Resuming");
        setScreenAlwaysOn();

        active = true;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            oGPSTracker = new GPSTracker(this,this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");
        // Clearing active and stopping the tracker both run only when a location permission is
        // granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            active = false;

            if (oGPSTracker != null) {
                oGPSTracker.stopUsingGPS();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy");
        // Stops the repeating search so runScanAPI no longer runs after the activity is gone.
        handler.removeCallbacks(runScanAPI);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (oGPSTracker != null) {
                oGPSTracker.stopUsingGPS();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // handle back pressed when drawer is open
        if (drawer != null && drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else {
            finish();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Searches the current point, custom or GPS, then reposts itself, so searches repeat every
     * 20,000 ms until onDestroy removes it; it is first posted from onMapReady after oGPSTracker
     * has been created there.
     */
    private Runnable runScanAPI = new Runnable() {
        @Override
        public void run() {

            if (!customMarkerSelected) {
                Location location = oGPSTracker.getLocation();
                // With no fix it searches the same fixed coordinate that onMapReady falls back to.
                if (location == null) {
                    ScanPokemon(new LatLng(-34, 151));
                    getPokemonsInArea(new LatLng(-34, 151));
                } else {
                    ScanPokemon(new LatLng(location.getLatitude(), location.getLongitude()));
                    getPokemonsInArea(new LatLng(location.getLatitude(), location.getLongitude()));
                }
            }
            else
            {
                // If oAddress is missing the search is skipped, but the runnable still reposts
                // below.
                if (oAddress != null) {
                    ScanPokemon(new LatLng(oAddress.getLatitude(), oAddress.getLongitude()));
                    getPokemonsInArea(new LatLng(oAddress.getLatitude(), oAddress.getLongitude()));
                }
            }

            handler.postDelayed(this, 20000);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Marks the activity as started; onStop clears the flag again.
        active = true;
    }
    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }
}
