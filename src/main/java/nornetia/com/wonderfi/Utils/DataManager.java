/*
 * Holds app-wide lookup data in one lazily created shared instance: a table from zoom levels 11 to
 * 19 to decimal values, and a set of country names. Both collections are built on first use, so
 * callers go through getInstance and the getters rather than reading the fields directly.
 */
package nornetia.com.wonderfi.Utils;

import java.util.HashMap;
import java.util.HashSet;

public class DataManager {

    public static DataManager instance;
    HashSet countriesSet;
    HashMap<Integer,Double> zoomLevelsMap;

    public DataManager(){
        initZoomLevelsMap();
    }


    public static DataManager getInstance(){
        if (instance == null) instance = new DataManager();
        return instance;
    }

    public void  initZoomLevelsMap(){
        zoomLevelsMap = new HashMap<Integer,Double>();

        // The keys match Constants.ZOOM_LEVEL_MIN to ZOOM_LEVEL_MAX. Each value is about half the
        // one before it, for example 76.373 at 11 and 38.187 at 12.
        zoomLevelsMap.put(11, 76.373);
        zoomLevelsMap.put(12, 38.187);
        zoomLevelsMap.put(13, 19.093);
        zoomLevelsMap.put(14, 9.547);
        zoomLevelsMap.put(15, 4.773);
        zoomLevelsMap.put(16, 2.387);
        zoomLevelsMap.put(17, 1.193);
        zoomLevelsMap.put(18, 0.596);
        zoomLevelsMap.put(19, 0.298);


    }

    public HashMap<Integer, Double> getZoomLevelsMap() {
        // If the table is missing or empty, it is rebuilt with its nine entries before being
        // returned.
        if (zoomLevelsMap == null || zoomLevelsMap.size() == 0) initZoomLevelsMap();

        return zoomLevelsMap;
    }

    /**
     * Returns true only when the name was not yet in the set and has now been added. A repeated
     * name leaves the set unchanged and returns false.
     */
    public boolean addCountryToCounttySet(String countryName){
        if(countriesSet == null) countriesSet = new HashSet();

        if (countriesSet.contains(countryName))
            return false;
        else
            return countriesSet.add(countryName);

    }

    public HashSet getCountriesSet() {
        if(countriesSet == null) countriesSet = new HashSet();
        return countriesSet;
    }
}
