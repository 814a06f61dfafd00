/*
 * Shows a fixed list of help questions and answers in a list view. onCreate loads the layout, then
 * initTools finds the list and builds the adapter from getQuestions, and initControllers attaches
 * that adapter. The two init steps must run in that order, because the list view and adapter stay
 * null until initTools has run.
 */
package nornetia.com.wonderfi.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import nornetia.com.wonderfi.Adapters.FAQAdapter;
import nornetia.com.wonderfi.Analytics.Analytics;
import nornetia.com.wonderfi.Beans.Question;
import nornetia.com.wonderfi.R;

import java.util.ArrayList;

public class FAQ extends Activity {

    ListView mFaqLv;
    FAQAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_a_q_layout);
        // Must come after setContentView, or findViewById finds no list view.
        initTools();
        initControllers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the screen name is reported each time, not
        // just once.
        Analytics.setScreenName(this, getClass().getSimpleName());
    }

    private void initControllers() {
        mFaqLv.setAdapter(mAdapter);
    }

    private void initTools() {
        mFaqLv = findViewById(R.id.faqLv);
        mAdapter = new FAQAdapter(this, getQuestions());
    }

    public ArrayList<Question> getQuestions() {

        // Eight entries in fixed order, each built from a title and an answer string resource.
        ArrayList<Question> qList = new ArrayList<>();
        qList.add(new Question(getString(R.string.help_one_title), getString(R.string.help_one_answer)));
        qList.add(new Question(getString(R.string.help_two_title), getString(R.string.help_two_answer)));
        qList.add(new Question(getString(R.string.help_three_title), getString(R.string.help_three_answer)));
        qList.add(new Question(getString(R.string.help_four_title), getString(R.string.help_four_answer)));
        qList.add(new Question(getString(R.string.help_five_title), getString(R.string.help_five_answer)));
        qList.add(new Question(getString(R.string.help_six_title), getString(R.string.help_six_answer)));
        // Only this entry passes a third argument.
        qList.add(new Question(getString(R.string.help_seven_title), getString(R.string.help_seven_answer), "email"));
        qList.add(new Question(getString(R.string.help_eight_title), getString(R.string.help_eight_answer)));

        return qList;
    }
}
