/*
 * Hosts the app's main screen: a five-page, tab-driven pager (Connect, Map, Pass, VPN, Settings)
 * plus toolbar buttons for buying maps, VPN setup and logout. onCreate builds the views, then
 * picks the start page: the Map page if DataManager reports an active voucher, the Pass page
 * otherwise. The tab listener's callbacks drive most of the UI state: icon tinting, paging lock,
 * which toolbar buttons show and which Connect sub-screen appears. The page fragments are kept in
 * public static fields so other classes can reach them; setupFragments reuses ones the
 * FragmentManager restored after recreation, so those fields point at the attached instances.
 */
package nornetia.com.wonderfi.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.android.gms.ads.MobileAds;

import nornetia.com.wonderfi.Analytics.Analytics;
import nornetia.com.wonderfi.Application.DataManager;
import nornetia.com.wonderfi.Application.Settings;
import nornetia.com.wonderfi.DB.SnappyDb;
import nornetia.com.wonderfi.Fragments.ConnectFragment;
import nornetia.com.wonderfi.Fragments.MapFragment;
import nornetia.com.wonderfi.Fragments.MyPassFragment2;
import nornetia.com.wonderfi.Fragments.SettingsFragment;
import nornetia.com.wonderfi.Fragments.TouchableWrapper;
import nornetia.com.wonderfi.Fragments.VpnFragment;
import nornetia.com.wonderfi.Models.Voucher;
import nornetia.com.wonderfi.Network.Networks;
import nornetia.com.wonderfi.Network.iPass;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Utils.HippoTranslation;
import nornetia.com.wonderfi.Utils.Screens;
import nornetia.com.wonderfi.Utils.SharedPrefs;
import nornetia.com.wonderfi.Viewpager.MainViewpager;

import java.util.ArrayList;
import java.util.List;

public class Main extends Base implements TouchableWrapper.UpdateMapAfterUserInterection, View.OnClickListener {



    Toolbar toolbar;
    ViewPagerAdapter adapter;
    MainViewpager viewPager;
    TabLayout tabLayout;
    ImageView btnBuy, btnSearch;
    iPass ipass;

    TextView btnSetupVpn, btnLogout;

    /**
     * Static references to the five page fragments; setupFragments fills them each time the views
     * are built, before the adapter is created, so they must not be read earlier.
     */
    public static Fragment mMapFragment;
    public static Fragment mVPNFragment;
    public static Fragment mConnectFragment;
    public static Fragment mSettingsFragment;
    public static Fragment mMyPassFragment;


    /**
     * Full-screen loading overlay; it starts hidden and is toggled by showLoading and hideLoading.
     */
    RelativeLayout llLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        setContentView(R.layout.activity_main);

        Analytics.getDefaultTracker(getApplicationContext());

        Screens.setupScreens();
        // Creates an iPass instance before setupPass runs; onResume creates a fresh one again.
        startIPass();


        // initializeViews must run before the setCurrentItem calls below, since it creates the
        // pager, its adapter and the tabs.
        initializeViews();
        setScreenSize();
        setupPass();
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        boolean viewedTutorial = SnappyDb.getTutorialViewed(this);

        // Opens the tutorial on top of this activity without finishing it, so returning from the
        // tutorial lands here.
        if(!viewedTutorial){

            Intent intent = new Intent(this, Tutorial.class);
            startActivity(intent);
        }

        if(!DataManager.getInstance().hasActiveVoucher()){
            viewPager.setCurrentItem(Screens.Pass);
        }
        else{
            viewPager.setCurrentItem(Screens.Map);
        }
    }

    @Override
    protected void onResume() {
        Analytics.setScreenName(this, getClass().getSimpleName());

        startIPass();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Clears the static iPass.showToasts flag while this screen is in the background.
        iPass.showToasts = false;
        super.onPause();
    }

    @Override
    protected void initializeViews() {
        llLoading = findViewById(R.id.llLoading);
        llLoading.setVisibility(View.GONE);

        btnLogout = findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(this);

        btnBuy = (ImageView) findViewById(R.id.btnBuy);
        btnBuy.setOnClickListener(this);

        btnSetupVpn = (TextView) findViewById(R.id.btnSetupVpn);
        btnSetupVpn.setOnClickListener(this);

        btnSearch = (ImageView) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(this);

        toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().hide();

        viewPager = findViewById(R.id.viewpager);
        // A limit of 4 on a five-page adapter keeps every page alive from any position, so
        // switching tabs never destroys and rebuilds a fragment.
        viewPager.setOffscreenPageLimit(4);
        // Fragments are looked up or created before the adapter is filled, and tabs are linked
        // only after the adapter is set, so setupTabIcons finds all five tabs through getTabAt.
        setupFragments();
        setupViewPager(viewPager);

        tabLayout =  findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopProgress();
        ipass.removeNetworkListenter();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnBuy:
                Intent downloadMapsActivity = new Intent(this, DownloadMaps.class);
                downloadMapsActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(downloadMapsActivity);
                break;
            case R.id.btnLogout:
                // Logout clears shared preferences, the in-memory DataManager, the iPass
                // activation and the listed SnappyDb keys (including the tutorial flag, so it
                // shows again). It then restarts at Splash with CLEAR_TOP and NEW_TASK and
                // finishes this activity.
                SharedPrefs.clearAllPrefs(this);
                DataManager.getInstance().clear();
                iPass.getInstance().suspendActivation();
                SnappyDb.deleteKey(this, SnappyDb.LOCATION);
                SnappyDb.deleteKey(this, SnappyDb.TUTORIAL);
                SnappyDb.deleteKey(this, SnappyDb.vpnSetup);
                SnappyDb.deleteKey(this, SnappyDb.vpnUserExists);
                SnappyDb.deleteKey(this, SnappyDb.vpnDataExpiry);
                SnappyDb.deleteKey(this, SnappyDb.vpnDataLeft);
                SnappyDb.deleteKey(this, SnappyDb.vpnDataTotal);

                Intent logout = new Intent(this, Splash.class);
                logout.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(logout);
                finish();
                break;
            case R.id.btnSetupVpn:
                // The SnappyDb.vpnSetup call happens before the help screen opens.
                SnappyDb.vpnSetup(this);

                Intent intent = new Intent(this, VpnHelp.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // When the Map page shows its sliding-up panel, Back only closes the panel and is
        // consumed. Any exception while checking (for example a failed cast or a missing map) is
        // swallowed, and the default Back runs instead.
        try {
            if (viewPager.getCurrentItem() == Screens.Map && mMapFragment != null && ((MapFragment) mMapFragment).mMapGoogleFragment != null && ((MapFragment) mMapFragment).mMapGoogleFragment.isSlidingUpPanelShown()) {
                ((MapFragment) mMapFragment).mMapGoogleFragment.hideSlidingUpPanel();
                return;
            }
        } catch (Exception e) {}
        super.onBackPressed();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void setupFragments() {
        // Positions match the order in setupViewPager: 0 Connect, 1 Map, 2 Pass, 3 VPN, 4
        // Settings. Each lookup falls back to a new instance when nothing was restored.
        mMyPassFragment = findPagerFragment(2);
        if (mMyPassFragment == null) mMyPassFragment = MyPassFragment2.newInstance();
        mMapFragment = findPagerFragment(1);
        if (mMapFragment == null) mMapFragment = MapFragment.newInstance();
        mConnectFragment = findPagerFragment(0);
        if (mConnectFragment == null) mConnectFragment = ConnectFragment.newInstance();
        mSettingsFragment = findPagerFragment(4);
        if (mSettingsFragment == null) mSettingsFragment = SettingsFragment.newInstance();
        mVPNFragment = findPagerFragment(3);
        if (mVPNFragment == null) mVPNFragment = VpnFragment.newInstance();
    }

    private Fragment findPagerFragment(int position) {
        // Builds the tag FragmentPagerAdapter gives its fragments, "android:switcher:<pager
        // id>:<position>". Position 2 yields the tag of the restored Pass fragment, or null on a
        // first launch.
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    private void setScreenSize() {
        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // Display.getSize reports the area available to the app, which can exclude system
        // decorations. The width and height are published through static Settings fields for code
        // outside this activity.
        display.getSize(size);

        Settings.screenWidth =  size.x;
        Settings.screenHeight = size.y;
    }

    public void setupPass(){
        // Activation starts only when a voucher is active and iPass is not yet activated; it runs
        // in the background, so onCreate does not wait for it.
        if(DataManager.getInstance().hasActiveVoucher() && !iPass.getInstance().isActivated()){
            iPass.getInstance().activateIPassInBackground(this);
        }
    }
    void setTabIcon(String text, int image, int color, int index){

        // Inflates a TextView per tab with no parent; the image becomes the top compound drawable,
        // so the icon sits above the translated label.
        final TextView tab = (TextView) LayoutInflater.from(this).inflate(R.layout.item_tab, null);
        tab.setText(HippoTranslation.getInstance(this).translate(text));
        tab.setCompoundDrawablesWithIntrinsicBounds(0,image,0,0);
        tab.setTextColor(color);
        // getTabAt returns null for an index outside the tabs, so this needs setupWithViewPager to
        // have created the tabs first.
        tabLayout.getTabAt(index).setCustomView(tab);
    }
    private void setupTabIcons() {

        // Every tab starts gray; the selection listener recolors tabs as they are selected.
        setTabIcon(getResources().getString(R.string.connect), R.drawable.wifi_gray, Color.GRAY, Screens.Connect);
        setTabIcon(getResources().getString(R.string.map),R.drawable.gray_pin, Color.GRAY, Screens.Map);
        setTabIcon(getResources().getString(R.string.myPass),R.drawable.pass_icon, Color.GRAY, Screens.Pass);
        setTabIcon(getResources().getString(R.string.vpn),R.drawable.usage_gray, Color.GRAY, Screens.VPN);
        setTabIcon(getResources().getString(R.string.settings),R.drawable.setting_gray, Color.GRAY, Screens.Settings);

        // The listener is attached before the voucher check below, so switching the pager to Map
        // fires onTabSelected and styles that tab.
        tabLayout.addOnTabSelectedListener(mTabSelectedListener);

        if(DataManager.getInstance() != null && DataManager.getInstance().getVouchersList() != null && DataManager.getInstance().getVouchersList().size() > 0) {
            List<Voucher> vouchers = DataManager.getInstance().getVouchersList();

            for (Voucher v : vouchers) {
                // Any voucher whose state is "ACTIVE" moves the pager to Map; the loop does not
                // stop at the first match, but repeated calls target the same page.
                if (Voucher.getVoucherState(v).equals("ACTIVE")) {
                    viewPager.setCurrentItem(Screens.Map);
                }
            }
        }
    }

    private TabLayout.OnTabSelectedListener mTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Selecting Connect resets the browser, then shows the browser if the internet is
            // reachable and the connect screen if not.
            if(ConnectFragment.getInstance() != null && tab.getPosition() == 0) {
                ConnectFragment.getInstance().browserNormal();

                if(Networks.isInternetAvailable(getApplicationContext())){
                    ConnectFragment.getInstance().showBrowserScreen();
                }
                else{
                    ConnectFragment.getInstance().showConnectScreen();
                }
            }

            setupTabSelectedView(tab);

            try {
                Drawable drawable = getResources().getDrawable(Main.this.getTabIcon(tab.getPosition()));
                // mutate gives this tab its own drawable state, so tinting it with colorPrimary
                // does not change other users of the same resource. A bad position makes
                // getTabIcon return -1, and getDrawable then throws; the catch below logs that.
                drawable.mutate().setColorFilter(ContextCompat.getColor(Main.this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
                ((TextView) tab.getCustomView()).setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                ((TextView) tab.getCustomView()).setTextColor(ContextCompat.getColor(Main.this, R.color.colorPrimary));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(tab.getPosition() == 3)
                VpnFragment.getInstance().setup();

            // Swipe paging is locked while Map (1) or Pass (2) is selected and unlocked for every
            // other tab.
            if(tab.getPosition() == 2 || tab.getPosition() == 1)
                viewPager.setPagingEnabled(false);
            else
                viewPager.setPagingEnabled(true);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            try {
                // Leaving Map unlocks paging right away; the next onTabSelected then sets the lock
                // for the new tab.
                if(tab.getPosition() == 1){
                    viewPager.setPagingEnabled(true);
                }

                Drawable drawable = getResources().getDrawable(Main.this.getTabIcon(tab.getPosition()));
                drawable.mutate().setColorFilter(ContextCompat.getColor(Main.this, R.color.darker_gray), PorterDuff.Mode.SRC_IN);
                ((TextView) tab.getCustomView()).setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                ((TextView) tab.getCustomView()).setTextColor(Color.GRAY);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {}
    };

    private void setupTabSelectedView(TabLayout.Tab tab) {
        // Arriving at Map restores the Connect tab widget, the app bar and the tab strip, which
        // other screens may have hidden.
        if(tab.getPosition() == Screens.Map && ConnectFragment.getInstance() != null) {
            ConnectFragment.getInstance().showTabWidget();
            showAppBarLayout();
            showTabLayout();
        }

        // The buy button shows only on Map with internet. Otherwise it becomes INVISIBLE, keeping
        // its space, and the search button becomes GONE.
        if(tab.getPosition() == Screens.Map && Networks.isInternetAvailable(this)){
            btnBuy.setVisibility(View.VISIBLE);
        }
        else {
            btnBuy.setVisibility(View.INVISIBLE);
            btnSearch.setVisibility(View.GONE);
        }


        // The VPN setup button shows only on the VPN tab when a VPN user exists and there is no
        // internet; every other case hides it.
        if(tab.getPosition() != Screens.VPN)
            hideVpnSetup();
        else
            if(SnappyDb.getVpnUserExists(this) && !Networks.isInternetAvailable(this))
                showVpnSetup();
            else
                hideVpnSetup();
        // Leaving the Connect tab puts its browser back into its normal state.
        if(tab.getPosition() != Screens.Connect && ConnectFragment.getInstance() != null) {
            ConnectFragment.getInstance().browserNormal();
        }

        if(tab.getPosition() == Screens.Settings)
            btnLogout.setVisibility(View.VISIBLE);
        else
            btnLogout.setVisibility(View.GONE);

    }

    /**
     * Maps a pager position to the gray icon used in setupTabIcons, following the adapter order.
     * Any position outside 0..4 returns -1, which is not a valid resource id.
     */
    private int getTabIcon(int position){

        int drawable = -1;

        switch (position){
            case 0:
                drawable = R.drawable.wifi_gray;
                break;
            case 1:
                drawable = R.drawable.gray_pin;
                break;
            case 2:
                drawable =R.drawable.pass_icon;
                break;
            case 3:
                drawable =R.drawable.usage_gray;
                break;
            case 4:
                drawable =R.drawable.setting_gray;
                break;
            default:
                break;
        }

        return drawable;
    }

    @Override
    public void onUpdateMapAfterUserInterection() {
        try {
            ((MapFragment) mMapFragment).mMapGoogleFragment.disableLocationMovement();
        } catch (Exception e){}
    }

    public void hideVpnSetup(){
        btnSetupVpn.setVisibility(View.GONE);
    }

    public void showVpnSetup(){
        btnSetupVpn.setVisibility(View.VISIBLE);
    }

    /**
     * Posts to the UI thread, so showLoading and hideLoading can be called from background
     * threads.
     */
    public void showLoading(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                llLoading.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideLoading(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                llLoading.setVisibility(View.GONE);
            }
        });
    }

    public void hideAppBarLayout(){
        // The app bar is looked up on each call, and its absence is tolerated.
        AppBarLayout appbar = findViewById(R.id.appBarLayout);

        if(appbar != null){
            appbar.setVisibility(View.GONE);
        }
    }

    public void showAppBarLayout(){
        AppBarLayout appbar = findViewById(R.id.appBarLayout);

        if(appbar != null){
            appbar.setVisibility(View.VISIBLE);
        }
    }

    public void showTabLayout(){

        if(tabLayout != null)
            tabLayout.setVisibility(View.VISIBLE);
    }

    public void hideTabLayout(){
        if(tabLayout != null){
            tabLayout.setVisibility(View.GONE);
        }
    }

    public void setupVPN(){
        VpnFragment.getInstance().setup();
    }

    /**
     * Holds fragments and titles in two parallel lists whose index is the page position, so
     * addFrag must be called in position order.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    private void setupViewPager(MainViewpager viewPager) {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // The order of these calls fixes page positions 0 to 4, which findPagerFragment,
        // getTabIcon and the tab listener all rely on. Titles are run through HippoTranslation.
        adapter.addFrag(mConnectFragment, HippoTranslation.getInstance(this).translate("Connect"));
        adapter.addFrag(mMapFragment, HippoTranslation.getInstance(this).translate("Map"));
        adapter.addFrag(mMyPassFragment, HippoTranslation.getInstance(this).translate("My Pass"));
        adapter.addFrag(mVPNFragment, HippoTranslation.getInstance(this).translate("VPN"));
        adapter.addFrag(mSettingsFragment, HippoTranslation.getInstance(this).translate("Settings"));
        viewPager.setAdapter(adapter);
    }


    /**
     * Replaces any previous instance; only the latest one is reachable for onDestroy.
     */
    private void startIPass(){
        ipass = new iPass();
    }
}
