package com.draviria.publish;

import android.util.Log;

/**
 * Holds values received from a market update; update() stores them in preferences.
 */
public class MarketWrapper{
	public MarketWrapper(KiwiPreferences adPreferences) {
		
	}
	
	public void display() {
		
	}
	
    public int version;

    public String ip;

    public GameParameter[] gameParams;
    
    public void update() {
    	
    	if(Config.DEBUG)
			Log.d("LOADING_TAG", "Update START");
		
    	
    	//updating ip
    	if(Config.DEBUG)
			Log.d("LOADING_TAG", "............ CLIENT IP : " + ip + " ...............");
		
		
    	if(ip != null && !"".equals(ip)){
			String tempIp = ip;
			// For a comma-separated list the second entry is used, trimmed: "a, b" stores "b". With
			// no second entry, as in "a,", the first is used.
			if(ip.contains(",")){
				String split[] = ip.split(",");
				tempIp = split[Math.min(1, split.length - 1)].trim();
			}
			
			if(Config.DEBUG)
				Log.d("LOADING_TAG", "............ Setting the CLIENT IP as : " + tempIp + " ...............");
			KiwiPreferences.setString("client_ip_key", tempIp);
			Aggregator.setPublicIpAddress(tempIp);
		}
		
		// update game params
		if (gameParams != null) {
			for (GameParameter gameParam : gameParams) {
				gameParam.update();
			}
		}

		// at last, save the version for which this is happended
		KiwiPreferences.getInstance().cache("market_version", version);

		// version was only cached above. This single commit writes it together with anything else
		// cached since the last commit.
		KiwiPreferences.getInstance().commitCache();
		
		if(Config.DEBUG)
			Log.d("LOADING_TAG", "Update END");
    }
    
}
