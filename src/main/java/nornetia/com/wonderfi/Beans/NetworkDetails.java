/*
 * Plain holder for one daily usage row, with every field kept as a string and starting empty.
 */
package nornetia.com.wonderfi.Beans;

public class NetworkDetails {

    public String ID = "";
    public String Wifi_usage = "";
    public String Mobile_usage = "";
    public String Day_usage = "";

    public NetworkDetails() {

    }

}
