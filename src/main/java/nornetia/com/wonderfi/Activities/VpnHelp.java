/*
 * A five-page walkthrough that guides the user through entering VPN connection values into the
 * system VPN settings by hand. The activity puts the pages into a pager held in a static field,
 * which each page reads to move forward; back steps one page back. On creation it makes sure a VPN
 * password is known, taking it from memory, then from preferences, and otherwise asking the user
 * and checking it over the network. Only a confirmed password is saved and shown on the settings
 * page. The second page copies connection values to the clipboard and opens the system VPN
 * settings, and the last page polls the VPN state off the main thread to show a success or retry
 * message.
 */
package nornetia.com.wonderfi.Activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import nornetia.com.wonderfi.Analytics.Analytics;
import nornetia.com.wonderfi.DB.SnappyDb;
import nornetia.com.wonderfi.Interfaces.DialogResponse;
import nornetia.com.wonderfi.Interfaces.PasswordResponse;
import nornetia.com.wonderfi.Models.User;
import nornetia.com.wonderfi.Network.NetworkInterface;
import nornetia.com.wonderfi.Network.Networks;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Utils.Notify;
import nornetia.com.wonderfi.Utils.SharedPrefs;
import nornetia.com.wonderfi.Utils.VPN;
import nornetia.com.wonderfi.Viewpager.MainViewpager;
import nornetia.com.wonderfi.Views.TranslatedTextView;

import java.util.ArrayList;
import java.util.List;

public class VpnHelp extends AppCompatActivity {

    /**
     * Static so the static page classes, which hold no reference to the activity, can call
     * setCurrentItem from their Next buttons; it points at the pager of the most recently created
     * activity.
     */
    public static MainViewpager pager;
    ViewPagerAdapter adapter;
    TextView btnGoToVpn;
    Fragment fragmentOne, fragmentTwo,
            fragmentThree, fragmentFour,
            fragmentFive;
    DialogInterface dialogInterface;
    String password = "";
    /**
     * Lets onResume tell the resume that follows onCreate apart from later returns to the first
     * page.
     */
    boolean firstOpen = true;

    final String TAG = VpnHelp.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vpnhelp);

        // Must run before checkPassword, because the password callback casts and calls fragmentOne
        // and fragmentTwo, which are assigned here.
        initializeViews();

        checkPassword(this);

        SnappyDb.vpnSetup(this);
    }

    @Override
    public void onBackPressed() {
        // On the first page back closes the activity; on any other page it steps back one, e.g.
        // from page 3 to page 2.
        switch (pager.getCurrentItem()) {
            case 0:
                finish();
                break;
            default:
                pager.setCurrentItem(pager.getCurrentItem() - 1);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.setScreenName(this, getClass().getSimpleName());

        // When returning to the first page (e.g. from the system VPN settings), move on to the settings page
        switch (pager.getCurrentItem()) {
            // Trace: after creation the first resume finds firstOpen true, stays on page 0 and
            // clears the flag; after the user taps the button and comes back from the system
            // settings, the flag is false, so the pager jumps to page 1.
            case 0:
                if (!firstOpen)
                    pager.setCurrentItem(1);
                firstOpen = false;
                break;
        }
    }

    void initializeViews() {
        btnGoToVpn = (TextView) findViewById(R.id.btnGoToVpn);
        btnGoToVpn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openVPNSettings();
            }
        });

        // After recreation the pager shows the restored pages, so those are the ones kept here.
        fragmentOne = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        // The tag format is the one FragmentPagerAdapter gives the fragments it adds, so a
        // restored page 0 or 1 is found here. Only these two are looked up because the password
        // callback calls methods on them.
        if (fragmentOne == null) fragmentOne = new FragmentOne();
        fragmentTwo = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
        if (fragmentTwo == null) fragmentTwo = new FragmentTwo();
        // Pages 2 to 4 are always new objects; FragmentPagerAdapter calls getItem only when no
        // fragment with that position's tag exists, so after recreation these instances go unused.
        fragmentThree = new FragmentThree();
        fragmentFour = new FragmentFour();
        fragmentFive = new FragmentFive();

        adapter = new ViewPagerAdapter(getSupportFragmentManager());

        // The order of these calls fixes the positions 0 to 4 that the Next buttons pass to
        // setCurrentItem; all titles are empty.
        adapter.addFrag(fragmentOne, "");
        adapter.addFrag(fragmentTwo, "");
        adapter.addFrag(fragmentThree, "");
        adapter.addFrag(fragmentFour, "");
        adapter.addFrag(fragmentFive, "");
        pager = (MainViewpager) findViewById(R.id.viewpager);
        // Keeps pages within three positions of the current one created, so from page 0 pages 1 to
        // 3 already have views.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(adapter);
    }

    void openVPNSettings() {

        VPN.openVpnSettings(this);
    }

    /**
     * Does nothing when a password is already in memory or in preferences. Otherwise, if online,
     * it asks for one and sends it to NetworkInterface.checkPassword. runOnUiThread moves the
     * result to the main thread before any view or toast is touched. Without a connection the
     * walkthrough closes.
     */
    void checkPassword(final Activity activity) {
        if (User.USER_PASSWORD == null || User.USER_PASSWORD.isEmpty()) {
            // An empty stored value counts as missing, so the user is asked again.
            User.USER_PASSWORD = SharedPrefs.getSP(this).getString("password", null);
            if (User.USER_PASSWORD == null || User.USER_PASSWORD.isEmpty()) {
                if (Networks.isInternetAvailable(this)) {
                    Notify.showDialog(this, getString(R.string.vpn_enter_password), new DialogResponse() {
                        @Override
                        public void response(final String response) {
                            NetworkInterface.getInstance().checkPassword(activity, response, new PasswordResponse() {
                                @Override
                                public void passwordCorrect(final boolean correct) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (correct) {
                                                // Kept in the shared static field, which the
                                                // settings page and FragmentOne read, and in
                                                // preferences so the prompt is skipped on later
                                                // launches.
                                                User.USER_PASSWORD = response;
                                                SharedPrefs.getEditor(VpnHelp.this).putString("password", User.USER_PASSWORD)
                                                        .apply();
                                                ((FragmentTwo) fragmentTwo).addPassword();
                                                dialogInterface = null;
                                                Toast.makeText(VpnHelp.this, getString(R.string.vpn_password_entered_success), Toast.LENGTH_LONG).show();
                                                ((FragmentOne) fragmentOne).hideLoading();
                                            } else {
                                                Toast.makeText(VpnHelp.this, getString(R.string.vpn_password_entered_fail), Toast.LENGTH_LONG).show();
                                                // USER_PASSWORD is still empty, so this call shows
                                                // the dialog again. A rejected password keeps
                                                // re-prompting until a correct one is entered or the
                                                // dialog is cancelled. If the connection is gone by
                                                // then, the activity closes.
                                                checkPassword(activity);
                                            }
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void cancel() {

                        }
                    });
                } else {
                    Toast.makeText(this, getString(R.string.vpn_no_internet), Toast.LENGTH_LONG).show();
                    // The walkthrough needs a password to fill in the settings, so it ends when
                    // one cannot be checked.
                    finish();
                }
            }
        }
    }

    /**
     * Intro page whose loading overlay stays visible until a password is known.
     */
    public static class FragmentOne extends Fragment {


        public LinearLayout llLoading;
        TranslatedTextView btnNext;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.fragment_vpn_one, container, false);

            llLoading = (LinearLayout) headerView.findViewById(R.id.llLoading);

            // If the password was already known when the view was built, the overlay goes at once.
            // Otherwise checkPassword's success branch calls hideLoading, which needs llLoading
            // and so needs this view to have been created first.
            if (User.USER_PASSWORD != null && !User.USER_PASSWORD.isEmpty())
                hideLoading();

            btnNext = (TranslatedTextView) headerView.findViewById(R.id.btnNext);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pager.setCurrentItem(1);
                }
            });
            return headerView;
        }

        public void hideLoading() {
            llLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Settings page listing the values the user must type into the system VPN form, each with a
     * copy button.
     */
    public static class FragmentTwo extends Fragment {

        TextView tvVpnPassword;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.fragment_vpn_two, container, false);

            final ScrollView scrollView = (ScrollView) headerView.findViewById(R.id.svVpnSettings);


            TranslatedTextView btnNext = (TranslatedTextView) headerView.findViewById(R.id.btnNext);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pager.setCurrentItem(2);
                }
            });

            final TextView tvVpnUsername = (TextView) headerView.findViewById(R.id.tvVpnUsername);
            tvVpnPassword = (TextView) headerView.findViewById(R.id.tvVpnPassword);
            final TextView tvVpnKey = (TextView) headerView.findViewById(R.id.tvVpnKey);
            TextView tvVpnType = (TextView) headerView.findViewById(R.id.tvName);

            tvVpnType.setText(getString(R.string.app_name));
            tvVpnUsername.setText(User.USER_EMAIL.replace("@", "."));
            // May be null while the password is still unconfirmed; addPassword fills it in later.
            tvVpnPassword.setText(User.USER_PASSWORD);
            tvVpnKey.setText("VPN_PRESHARED_KEY");

            Button btnCopyServer = (Button) headerView.findViewById(R.id.btnCopyServer);
            Button btnCopyType = (Button) headerView.findViewById(R.id.btnCopyName);
            Button btnCopyKey = (Button) headerView.findViewById(R.id.btnCopyKey);
            Button btnCopyUsername = (Button) headerView.findViewById(R.id.btnCopyUsername);
            Button btnCopyPassword = (Button) headerView.findViewById(R.id.btnCopyPassword);
            Button btnCopyName = (Button) headerView.findViewById(R.id.btnCopyType);

            btnCopyServer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Copies the fixed server address, then scrolls toward the end of the list
                    // before sending the user to the system settings.
                    FragmentTwo.this.copyToClipBoard("vpn.server.example", getString(R.string.vpn_setting_address));
                    scrollView.scrollTo(0, scrollView.getBottom());
                    VPN.openVpnSettings(getActivity());
                }
            });
            // The button with id btnCopyName copies the app name, shown with the literal category
            // "Name" in the toast.
            btnCopyType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentTwo.this.copyToClipBoard(getString(R.string.app_name), "Name");
                    VPN.openVpnSettings(getActivity());
                }
            });
            btnCopyKey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the value back from the text view, so it copies exactly what is
                    // displayed.
                    FragmentTwo.this.copyToClipBoard(tvVpnKey.getText().toString(), getString(R.string.vpn_setting_key));
                    VPN.openVpnSettings(getActivity());
                }
            });
            btnCopyUsername.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentTwo.this.copyToClipBoard(tvVpnUsername.getText().toString(), getString(R.string.vpn_setting_username));
                    VPN.openVpnSettings(getActivity());
                }
            });
            btnCopyPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The password is the last value in the list, so after copying it the
                    // walkthrough also moves on to page 2.
                    FragmentTwo.this.copyToClipBoard(tvVpnPassword.getText().toString(), getString(R.string.vpn_setting_password));
                    VPN.openVpnSettings(getActivity());
                    pager.setCurrentItem(2);
                }
            });
            // The button with id btnCopyType copies nothing; it only opens the system VPN
            // settings.
            btnCopyName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VPN.openVpnSettings(getActivity());
                }
            });
            return headerView;
        }

        /**
         * Called by the activity after a password is confirmed; tvVpnPassword is set only once
         * onCreateView has run.
         */
        public void addPassword() {
            tvVpnPassword.setText(User.USER_PASSWORD);
        }

        /**
         * Replaces the system clipboard's primary clip with plain text under the label "label".
         * The toast appends the category to the copied message, e.g. the copied text followed by
         * "Name". Needs the fragment attached, since getActivity supplies the clipboard service
         * and toast context.
         */
        private void copyToClipBoard(String text, String category) {
            ClipboardManager clipMan = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", text);
            clipMan.setPrimaryClip(clip);
            Toast.makeText(getActivity(), getString(R.string.vpn_settings_copied) + category, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Instruction page whose Next button moves to page 3.
     */
    public static class FragmentThree extends Fragment {

        TranslatedTextView btnNext;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.fragment_vpn_three, container, false);


            btnNext = (TranslatedTextView) headerView.findViewById(R.id.btnNext);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pager.setCurrentItem(3);
                }
            });
            return headerView;
        }
    }

    public static class FragmentFour extends Fragment {

        TranslatedTextView btnNext;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.fragment_vpn_four, container, false);

            final ScrollView scrollView = (ScrollView) headerView.findViewById(R.id.svStepFour);

            // Posted so it runs after layout, when getHeight is measured; before layout the height
            // is 0 and the scroll would do nothing. With a height of 1200 pixels it scrolls to
            // 300.
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.scrollTo(0, scrollView.getHeight() / 4);
                }
            });


            btnNext = (TranslatedTextView) headerView.findViewById(R.id.btnNext);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pager.setCurrentItem(4);
                }
            });
            return headerView;
        }
    }

    /**
     * Result page that shows whether the VPN connection succeeded and either closes the
     * walkthrough or sends the user back to the start.
     */
    public static class FragmentFive extends Fragment {

        TranslatedTextView btnNext;
        TranslatedTextView tvVpnSuccessTitle;
        TranslatedTextView tvVpnSuccessSubtitle;
        ImageView ivVpnSuccessOrFail;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.fragment_vpn_five, container, false);


            btnNext = (TranslatedTextView) headerView.findViewById(R.id.btnNext);
            tvVpnSuccessTitle = (TranslatedTextView) headerView.findViewById(R.id.tvVpnSuccessTitle);
            tvVpnSuccessSubtitle = (TranslatedTextView) headerView.findViewById(R.id.tvVpnSuccessSubtitle);
            ivVpnSuccessOrFail = (ImageView) headerView.findViewById(R.id.ivVpnSuccessOrFail);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button's text tells the two outcomes apart: the "back" text set on
                    // failure restarts at page 0, and any other text shows a reminder toast and
                    // closes the activity.
                    if (btnNext.getText().toString().equals(getString(R.string.back))) {
                        VpnHelp activity = ((VpnHelp) (getActivity()));
                        pager.setCurrentItem(0);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.vpn_turn_off_request), Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }
                }
            });

            return headerView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Captured before the background task, because getActivity can return null once the
            // fragment detaches, and setVpnIcon needs an activity to post to. A new poll starts on
            // every resume.
            final Activity activity = getActivity();
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // Poll until the VPN check reports a non-zero state or the fragment is detached
                    while (getActivity() != null && VPN.checkVPN(activity) == 0) {

                    }
                    // Reached either when the check turns non-zero or when the fragment has
                    // detached; setVpnIcon checks again on the main thread.
                    setVpnIcon(activity);
                }
            });
        }

        /**
         * Checks the VPN state again on the main thread and returns early if the fragment has
         * detached, since getString and getResources need it attached. A result of 1 shows the
         * connected texts and a close button; any other value shows the not-connected texts and a
         * back button.
         */
        void setVpnIcon(Activity activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null)
                        return;
                    switch (VPN.checkVPN(getActivity())) {
                        case 1:
                            tvVpnSuccessTitle.setText(getString(R.string.congratulations));
                            tvVpnSuccessSubtitle.setText(getString(R.string.vpn_connected_message));
                            btnNext.setText(getString(R.string.close));
                            ivVpnSuccessOrFail.setImageDrawable(getResources().getDrawable(R.drawable.vpnend));

                            break;
                        default:
                            tvVpnSuccessTitle.setText(getString(R.string.vpn_not_connected));
                            tvVpnSuccessSubtitle.setText(getString(R.string.vpn_try_again));
                            btnNext.setText(getString(R.string.back));
                            ivVpnSuccessOrFail.setImageDrawable(getResources().getDrawable(R.drawable.vpnunsuccessful));

                            break;
                    }
                }
            });
        }
    }

    /**
     * Serves fixed, pre-built page instances: index i of the two parallel lists holds the page and
     * its title, so addFrag must add both together.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance rather than building a new one; a position past the
            // added pages throws IndexOutOfBoundsException.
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
}
