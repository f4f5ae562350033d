/*
 * Starts an asynchronous geocode lookup for a city and address. When the geocoder answers, it
 * passes the same city and address to BDLocationUtil's in-city search for the map activity and
 * then releases the geocoder. The method itself returns null.
 */
package com.zaldalio.gzk.util;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.zaldalio.gzk.customer.CustomerMapActivity;

public class AddressUtil {
	
	public static String getAddress(CustomerMapActivity context, String city, String adressStr) {

		try {
		GeoCoder geoCoder = GeoCoder.newInstance();

		    GeoCodeOption geoCodeOption = new GeoCodeOption(); 
		    geoCodeOption.city(city);
		    geoCodeOption.address(adressStr);
		    geoCoder.geocode(geoCodeOption);
		    geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener(){

				public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverse) {
					String adress=reverse.getAddress();				
					System.out.println(adress);
				}
				public void onGetGeoCodeResult(GeoCodeResult geo) {
					// Both outcomes run the same in-city search, so a failed geocode still
					// searches with the original inputs.
					if (geo.error == SearchResult.ERRORNO.NO_ERROR) {
						BDLocationUtil.getInstance().searchInCity(context, city, adressStr);
					} else {
						BDLocationUtil.getInstance().searchInCity(context, city, adressStr);
					}
					// The geocoder is freed only once a forward geocode result arrives.
					geoCoder.destroy();
				}
		    	
		    });
		} catch (Exception e) {
			// Any exception while setting up the request is printed and swallowed, and null is
			// still returned.
			String error = e.toString();
			System.out.println(error);
		}
		return null;
	}
}
