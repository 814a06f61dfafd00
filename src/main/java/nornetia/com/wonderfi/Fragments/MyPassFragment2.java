/*
 * Shows the user's vouchers as swipeable pages, one VoucherFragment per voucher, with a dot
 * indicator. onCreateView only looks up the pager and the indicator, and onResume rebuilds the
 * adapter from DataManager's voucher list each time, so changes appear when the screen returns.
 * newInstance stores the created instance in a static field that getInstance returns.
 */
package nornetia.com.wonderfi.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nornetia.com.wonderfi.Analytics.Analytics;
import nornetia.com.wonderfi.Application.DataManager;
import nornetia.com.wonderfi.Models.Voucher;
import nornetia.com.wonderfi.R;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class MyPassFragment2 extends Fragment {

    private CircleIndicator indicator;
    private ViewPager viewPager;
    /**
     * Holds the last instance made by newInstance; getInstance returns null before the first call.
     */
    private static MyPassFragment2 myPassFragment2;
    private ViewPagerAdapter pagerAdapter;
    public VoucherFragment voucherFragment;

    public MyPassFragment2() {
        // Required empty public constructor
    }


    public static MyPassFragment2 newInstance() {
        myPassFragment2 = new MyPassFragment2();
        Bundle args = new Bundle();
        myPassFragment2.setArguments(args);
        return myPassFragment2;
    }

    public static MyPassFragment2 getInstance() {
        return myPassFragment2;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.setScreenName(getActivity(), getClass().getSimpleName());
        // Rebuilt on every resume so added or removed vouchers appear; this needs onCreateView to
        // have set viewPager and indicator.
        refreshViewPager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup headerView =  (ViewGroup)  inflater.inflate(R.layout.fragment_mypass2, container, false);
        viewPager = (ViewPager) headerView.findViewById(R.id.mypass_viewpager);
        indicator = (CircleIndicator) headerView.findViewById(R.id.circle_indicator);
        return headerView;
    }

    //One page per voucher, or a single page when there are none
    public void refreshViewPager()
    {
        try {
            // Pages are child fragments of this fragment, so they use the child fragment manager.
            pagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
            List<Voucher> vouchers = DataManager.getInstance().getVouchersList();
            if(vouchers != null && vouchers.size() >0) {
                int count = vouchers.size();
                for (int i = 0; i < count; i++) {

                    // voucherFragment ends up holding the last page's fragment; each page gets its
                    // voucher index and false.
                    voucherFragment = VoucherFragment.newInstance(i, false);
                    pagerAdapter.addFrag(voucherFragment);

                }
            }else{
                // With no vouchers, a single page with index 0 is shown instead of an empty pager.
                voucherFragment = VoucherFragment.newInstance(0, false);
                pagerAdapter.addFrag(voucherFragment);
            }
            viewPager.setAdapter(pagerAdapter);
            // The indicator is bound and shown only for two or more pages, e.g. one voucher hides
            // it.
            if(pagerAdapter.getCount() > 1) {
                indicator.setViewPager(viewPager);
                indicator.setVisibility(View.VISIBLE);
            }else{
                indicator.setVisibility(View.GONE);
            }

        }catch (Exception e){
            // Any failure is logged and the pager keeps its previous adapter.
            Log.i("fdafdsa", String.valueOf(e.getMessage()));
        }

    }


    public class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Page order is the order of addFrag calls.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this by page position, which matches the voucher index
            // passed to newInstance.
            return mFragmentList.get(position);
        }

        @Override

        public int getCount() {
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment) {
            mFragmentList.add(fragment);
        }


    }

    public ViewPager getViewPager() {
        return viewPager;
    }
}
