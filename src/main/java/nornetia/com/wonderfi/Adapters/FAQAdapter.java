package nornetia.com.wonderfi.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import nornetia.com.wonderfi.Beans.Question;
import nornetia.com.wonderfi.R;

import java.util.List;

public class FAQAdapter extends ArrayAdapter {
    private Context mContext;
    List<Question> list;

    public FAQAdapter(Context context, List quests) {
        super(context, R.layout.f_a_q_list_item, quests);

        mContext = context;
        list = quests;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Question q = list.get(position);
        Holder holder;

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.f_a_q_list_item, null);
            holder = new Holder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.questTv.setText("Q: " + q.quest);
        holder.ansTv.setText(q.answ);

        if (q.type != null && q.type.equals("email")) {
            holder.ansTv.setTextColor(Color.BLUE);
            holder.ansTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto", mContext.getString(R.string.support_email), null));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, q.quest);
                    mContext.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                }
            });

        } else {
            holder.ansTv.setTextColor(Color.DKGRAY);
            holder.ansTv.setOnClickListener(null);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    static class Holder {
        TextView questTv, ansTv;

        public Holder(View v) {
            questTv = (TextView) v.findViewById(R.id.faqLvQ);
            ansTv = (TextView) v.findViewById(R.id.faqLvA);
        }
    }
}
