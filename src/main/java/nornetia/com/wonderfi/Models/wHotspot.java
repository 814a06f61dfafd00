package nornetia.com.wonderfi.Models;

/**
 * A hotspot as shown on the maps and in the list. The number is its position in the result it
 * came from and the distance (km) is measured from that query's point, so neither takes part in
 * equality: the same hotspot from two queries is equal.
 */
public class wHotspot {
    private double latitude;
    private double longitude;
    private int num;
    private String name;
    private String address;
    private String ssid;
    private double distance;

    public wHotspot(double latitude, double longitude, int num, String name, String address, String ssid, double distance) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.num = num;
        this.name = name;
        this.address = address;
        this.ssid = ssid;
        this.distance = distance;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getNum() {
        return num;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getSsid() {
        return ssid;
    }

    public double getDistance() {
        return distance;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof wHotspot)) return false;
        wHotspot other = (wHotspot) o;
        return Double.compare(latitude, other.latitude) == 0
                && Double.compare(longitude, other.longitude) == 0
                && same(name, other.name)
                && same(address, other.address)
                && same(ssid, other.ssid);
    }

    @Override
    public int hashCode() {
        int result = Double.valueOf(latitude).hashCode();
        result = 31 * result + Double.valueOf(longitude).hashCode();
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (address != null ? address.hashCode() : 0);
        result = 31 * result + (ssid != null ? ssid.hashCode() : 0);
        return result;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
