// Stand-in for Google Play services' (old Places API) Place: a place chosen by the user.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    LatLng getLatLng();
}
