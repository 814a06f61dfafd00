package nornetia.com.wonderfi.Adapters;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import nornetia.com.wonderfi.Models.wHotspot;
import nornetia.com.wonderfi.R;
import nornetia.com.wonderfi.Utils.Distance;

import java.text.DecimalFormat;
import java.util.List;

public class HotspotsAdapter extends ArrayAdapter {
    private Activity mContext;
    List<wHotspot> list;

    public HotspotsAdapter(Activity context, int resource, List hotspots) {
        super(context, resource, hotspots);

        mContext = context;
        list = hotspots;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            final wHotspot hotspot = list.get(position);
            Holder holder;

            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.hotspot_list_item, null);
                holder = new Holder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (Holder) convertView.getTag();
            }

            holder.name.setText("" + hotspot.getName());
            holder.address.setText(hotspot.getAddress());
            holder.ssid.setText(hotspot.getSsid());
            holder.num.setText("" + (hotspot.getNum() + 1));

            if (Distance.isKM)
                holder.distance.setText(decimalFormat.format(hotspot.getDistance()) + "km");
            else
                holder.distance.setText(decimalFormat.format(Distance.getMiles(hotspot.getDistance())) + "m");

        } catch (Exception e) {
            Log.e("HotspotsAdapter", "Could not bind row " + position, e);
            if (convertView == null)
                throw new RuntimeException(e);
        }

        return convertView;
    }

    DecimalFormat decimalFormat = new DecimalFormat("##.#");

    @Override
    public void clear() {
        list.clear();
    }

    public void add(List<wHotspot> hotspots) {
        list.addAll(hotspots);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (list == null) ? 0 : list.size();
    }

    static class Holder {
        TextView num, name, address, ssid, distance;
        ImageView typeImg;

        public Holder(View v) {
            num = (TextView) v.findViewById(R.id.hotspot_num);
            typeImg = (ImageView) v.findViewById(R.id.hotspot_type_img);
            distance = (TextView) v.findViewById(R.id.hotspot_distance);
            name = (TextView) v.findViewById(R.id.hotspot_name);
            address = (TextView) v.findViewById(R.id.hotspot_address);
            ssid = (TextView) v.findViewById(R.id.hotspot_ssid);
        }
    }
}
