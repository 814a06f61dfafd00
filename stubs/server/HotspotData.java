// Stand-in data of the hotspot directory (Endpoints.IPASS_HOTSPOTS_URL) that AppBackendService
// serves: a small made-up list, one hotspot a row.
package server;

final class HotspotData {
    /** Latitude, Longitude, SiteName, SiteAddress, SSID, UID. */
    static final String[] ROWS = {
            "51.50735,-0.12776,Trafalgar Cafe,1 Example Square London,WonderFi-Hotspot,HS0001",
            "51.51040,-0.13010,Leicester Books,12 Sample Street London,WonderFi-Books,HS0002",
            "51.50330,-0.11950,Riverside Hotel,3 Demo Embankment London,WonderFi-Guest,HS0003",
            "51.52000,-0.09700,Barbican Library,40 Test Lane London,WonderFi-Library,HS0004",
            "51.46400,-0.17000,Clapham Station,2 Placeholder Road London,WonderFi-Station,HS0005",
            "48.85661,2.35222,Cafe de la Ville,5 Rue Exemple Paris,WonderFi-Cafe,HS0006",
            "48.86060,2.33760,Musee Hall,1 Quai Modele Paris,WonderFi-Musee,HS0007",
            "48.84620,2.34640,Librairie Centrale,9 Boulevard Test Paris,WonderFi-Livres,HS0008",
            "48.88000,2.35500,Gare Nord Lounge,18 Rue Essai Paris,WonderFi-Gare,HS0009",
            "40.71278,-74.00594,City Hall Plaza,1 Example Plaza New York,WonderFi-Plaza,HS0010",
            "40.75800,-73.98550,Midtown Diner,200 Sample Avenue New York,WonderFi-Diner,HS0011",
            "40.74840,-73.98570,Tower Lobby,350 Demo Street New York,WonderFi-Tower,HS0012",
            "40.68920,-74.04450,Harbor Ferry,1 Test Pier New York,WonderFi-Ferry,HS0013",
            "32.08530,34.78180,Dizengoff Coffee,50 Example Street Tel Aviv,WonderFi-Coffee,HS0014",
            "32.07330,34.79130,Azrieli Mall,132 Sample Road Tel Aviv,WonderFi-Mall,HS0015",
            "32.05500,34.75600,Jaffa Port,1 Demo Port Tel Aviv,WonderFi-Port,HS0016",
            "35.68950,139.69170,Shinjuku Station,3 Example Dori Tokyo,WonderFi-Eki,HS0017",
            "35.65860,139.74540,Tower Cafe,4 Sample Chome Tokyo,WonderFi-Tower,HS0018",
    };

    private HotspotData() {
    }
}
