/*
 * A four-page swipeable tutorial. The pager's adapter builds each page from the image, title and
 * text at the same index of three parallel arrays. A circle indicator follows the pager. Next
 * advances one page and closes the activity on the last page, and a page-change listener relabels
 * Next as done there. Skip always closes the activity.
 */
package nornetia.com.wonderfi.Activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.relex.circleindicator.CircleIndicator;

import nornetia.com.wonderfi.DB.SnappyDb;
import nornetia.com.wonderfi.R;

/**
 * A few swipeable pages introducing the app's tabs. Opening it marks the tutorial as seen, so
 * Main starts it only once; Settings can open it again.
 */
public class Tutorial extends AppCompatActivity {

    /**
     * The three arrays are read by the same page index, so they must keep equal lengths;
     * IMAGES.length sets the page count.
     */
    static final int[] IMAGES = {R.drawable.wifi_yellow, R.drawable.pin_yellow, R.drawable.pass, R.drawable.vpn};
    static final int[] TITLES = {R.string.tutorial_connect_title, R.string.tutorial_map_title,
            R.string.tutorial_pass_title, R.string.tutorial_vpn_title};
    static final int[] TEXTS = {R.string.tutorial_connect_text, R.string.tutorial_map_text,
            R.string.tutorial_pass_text, R.string.tutorial_vpn_text};

    ViewPager mPager;
    TextView mBtnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        // The tutorial is marked as viewed as soon as it opens, so skipping it at once still
        // counts as seen.
        SnappyDb.setTutorialViewed(this);

        mPager = findViewById(R.id.tutorial_viewpager);
        mPager.setAdapter(new TutorialAdapter());
        CircleIndicator indicator = findViewById(R.id.tutorial_indicator);
        indicator.setViewPager(mPager);

        mBtnNext = findViewById(R.id.btnTutorialNext);
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With four pages the last index is 3: a tap on page 3 closes the activity, a tap
                // on page 0 to 2 moves to the next page.
                if (isLastPage()) {
                    finish();
                } else {
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                }
            }
        });
        findViewById(R.id.btnTutorialSkip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Runs for swipes as well as for Next taps, so the label stays in step however the
                // page changes.
                mBtnNext.setText(isLastPage() ? R.string.tutorial_done : R.string.button_next);
            }
        });
    }

    boolean isLastPage() {
        return mPager.getCurrentItem() == IMAGES.length - 1;
    }

    class TutorialAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return IMAGES.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page is inflated without attaching it and then added by hand, because
            // PagerAdapter expects instantiateItem to put the page into the container itself.
            View page = LayoutInflater.from(Tutorial.this).inflate(R.layout.tutorial_page, container, false);
            ((ImageView) page.findViewById(R.id.tutorial_image)).setImageResource(IMAGES[position]);
            ((TextView) page.findViewById(R.id.tutorial_title)).setText(TITLES[position]);
            ((TextView) page.findViewById(R.id.tutorial_text)).setText(TEXTS[position]);
            container.addView(page);
            // The page view is also the key object, which is why isViewFromObject can compare by
            // identity.
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
