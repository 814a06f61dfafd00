package nornetia.com.wonderfi.Adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendatro.smartconnect.connection.SMCWiFiNetwork;

import nornetia.com.wonderfi.Network.iPass;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Utils.HippoTranslation;

import java.util.List;

public class WifisAdapter extends ArrayAdapter {
    private Context mContext;
    private final Resources resources;

    List<SMCWiFiNetwork> list;

    public WifisAdapter(Context context, int resource, List wifis) {
        super(context, resource, wifis);
        mContext = context;
        list = wifis;

        resources = mContext.getResources();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final SMCWiFiNetwork net = list.get(position);
        Holder holder;

        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.wifi_list_item, null);
            holder = new Holder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.ssid.setText(net.getSsid());

        String conf = getConfidenceString(net.getConfidence());
        holder.wifiSupported.setVisibility(View.GONE);

        if (net.isIpassNetwork()) {
            holder.wifiSupported.setVisibility(View.VISIBLE);
            holder.wifiSupported.setText(conf);
        }
        holder.img.setImageResource(getWifiImg(net));

        return convertView;
    }

    private int getWifiImg(SMCWiFiNetwork net) {
        // lets check if network is free or requires login...
        return (iPass.getInstance().isFreeNetwork(net)) ?
                R.drawable.wifi_yellow :
                R.drawable.lock_wifi;
    }

    private String getConfidenceString(int confidence) {
        String str = "";

        if (confidence == 3)
            str = resources.getString(R.string.check_supported);
        else if (confidence == 5)
            str = resources.getString(R.string.supported);

        return HippoTranslation.getInstance(mContext).translate(str);
    }

    @Override
    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (list != null) ? list.size() : 0;
    }


    static class Holder {
        TextView ssid, wifiSupported;
        ImageView img;

        public Holder(View v) {
            img = (ImageView) v.findViewById(R.id.wifi_img);
            ssid = (TextView) v.findViewById(R.id.wifi_ssid);
            wifiSupported = (TextView) v.findViewById(R.id.wifi_supported);
        }
    }
}
