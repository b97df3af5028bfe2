/*
 * Downloads the live road-event feed as JSON, keeps the events that have a known region, and
 * groups them into one list per region key in mapKeys. parse() is the only entry point: within 30
 * seconds of its last successful download it returns the same shared instance; after that it
 * builds a new instance, fills an empty list for every region key, downloads through
 * downloadJsonData, and turns each JsonData.FormData into an EventLiveData. The nested RegionType
 * enum ties the feed's region codes to the map keys, so mapKeys and RegionType must stay in the
 * same order.
 */
package com.lantelix.android.itsgood.livedata;

import android.util.Log;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DecompressingHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AllLiveEventDataHtml {
	private static final String TAG = "AllLiveEventDataHtml";
	private static final int TDSIZE = 7;
	/**
	 * The one shared result handed out by parse(); it is replaced whenever the cache has run out.
	 */
	private static AllLiveEventDataHtml allLiveEventDataHtml;
	public static String eventURL = "http://rtr.pbs.gov.tw/pbsmgt/RoadAllServlet?ajaxAction=roadAllCache";
	/**
	 * Time of the last successful download; it starts at 0, so the first call to parse() always
	 * downloads.
	 */
	private static long lastGisAllLiveEventData_TIME = 0;
	/** Number of milliseconds during which cached data is reused. */
	private static final int LIVE_ROAD_DATA_CACHE_TIMEOUT = 30000; // 30 seconds
	/**
	 * Each entry is a key of eventMap, and RegionType N, M, S, E take their names from indexes 0
	 * to 3, so reordering this array changes which region each code maps to.
	 */
	public static String[] mapKeys = new String[] {"北部", "中部", "南部", "東部"};
	private HashMap<String, ArrayList<EventLiveData>>  eventMap = new HashMap<String, ArrayList<EventLiveData>>();
	/**
	 * 1000L*60*60*24*30 = 2,592,000,000 ms (30 days), which is above the int maximum of
	 * 2,147,483,647, so the L suffix keeps the product from overflowing.
	 */
	private static long dataInterval = 1000L*60*60*24*30;
	/**
	 * Set by parse() when it builds a new instance; a cached return leaves it unchanged.
	 */
	private long lastLiveFeedTimestamp;
	
	public HashMap<String, ArrayList<EventLiveData>> getEventLiveDatas() {
		return eventMap;
	}
	
	public long getLastLiveFeedTimestamp() {
		return lastLiveFeedTimestamp;
	}
	
	/**
	 * Returns the parsed feed only for HTTP 200; any other status or any exception (network, Gson)
	 * gives null.
	 */
	private JsonData downloadJsonData(String eventUrl) {
		// Decompresses the gzip or deflate answer that the Accept-Encoding below asks for.
		HttpClient httpclient = new DecompressingHttpClient(new DefaultHttpClient());
		try {
			HttpGet httpGet = new HttpGet(eventUrl);
			httpGet.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:38.0) Gecko/20100101 Firefox/38.0");
			httpGet.addHeader("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			httpGet.addHeader("Accept-Language","zh-TW,zh;q=0.8,en-US;q=0.5,en;q=0.3");
			httpGet.addHeader("Accept-Encoding","gzip, deflate");
			httpGet.addHeader("Connection","keep-alive");
			HttpResponse response = httpclient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			int stat=response.getStatusLine().getStatusCode();
			if(stat==200){
				String result=EntityUtils.toString(entity);
				Gson gson = new Gson();
				JsonData data = gson.fromJson(result, JsonData.class);
				return data;
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		} finally {
			// Closes the connection whatever the answer, read or not.
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}
	
	/**
	 * Synchronized so that callers arriving together share one download instead of each starting
	 * their own. On a failed download it returns an instance with empty region lists and leaves
	 * the cache time alone, so the next call tries again.
	 */
	public static synchronized AllLiveEventDataHtml parse() {
		long diff = System.currentTimeMillis()-lastGisAllLiveEventData_TIME;
		if(diff < LIVE_ROAD_DATA_CACHE_TIMEOUT){
			//use cache data...
			return allLiveEventDataHtml;
			
		}else{
			long st1 = System.currentTimeMillis();
			// The shared instance is replaced before downloading, so a failed download also
			// replaces earlier events with empty lists.
			allLiveEventDataHtml = new AllLiveEventDataHtml();
			HashMap<String, ArrayList<EventLiveData>> eventMap = allLiveEventDataHtml.getEventLiveDatas();
			for(String str:mapKeys){
				ArrayList<EventLiveData> evList = new ArrayList<EventLiveData>();
				eventMap.put(str, evList);
			}
			JsonData jsonData = allLiveEventDataHtml.downloadJsonData(eventURL);
			if(jsonData==null){
				allLiveEventDataHtml.lastLiveFeedTimestamp = System.currentTimeMillis();
				return allLiveEventDataHtml;
			}
			// Ids count from 1 and go only to events that are kept, so they stay consecutive.
			int id=1;
			EventLiveData eventLiveData;
			for (JsonData.FormData dat : jsonData.formData) {
				// An unknown or missing region code gives null here, so the entry is skipped and
				// uses no id.
				if (dat.getRegionType() != null) {
					eventLiveData = new AllLiveEventDataHtml.EventLiveData();
					// get id info.
					eventLiveData.setId(String.valueOf(id));
					id++;
					// get type info.
					eventLiveData.setType(dat.roadtype);
					// get location info.
					eventLiveData.setLocation(dat.getLocation());
					// get descript info.
					eventLiveData.setDescript(dat.comment);
					// get date info.
					eventLiveData.setDate(dat.happendate);
					// get time info.
					eventLiveData.setTime(dat.happentime);
					// get source info.
					eventLiveData.setSource(dat.srcdetail);
					// Only events with both date and time are checked for expiry
					if (!eventLiveData.getDate().equals("")&& !eventLiveData.getTime().equals("")) {
						String strDate = eventLiveData.getDate() + " "+ eventLiveData.getTime();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						try {
							Date date = sdf.parse(strDate);
							// The break ends the whole loop, so the first event older than 30 days
							// drops itself and every entry after it; an event whose date or time
							// cannot be parsed is kept.
							if((System.currentTimeMillis() - date.getTime()) > dataInterval){
								//过期数据...
								break;
							}
						} catch (ParseException e) {
						}
					}
					// The list is never null, because each RegionType name is one of the mapKeys
					// filled in above.
					ArrayList<EventLiveData> list = eventMap.get(dat.getRegionType().name);
					list.add(eventLiveData);
				}
			}
			
			Log.d(TAG, "parse Time="+(System.currentTimeMillis() - st1));
			// Set only after a download that succeeded, which is what starts the 30-second reuse
			// window.
			lastGisAllLiveEventData_TIME = System.currentTimeMillis();
		}
		allLiveEventDataHtml.lastLiveFeedTimestamp = System.currentTimeMillis();
		return allLiveEventDataHtml;
	}
	
	/**
	 * Gson target for the feed; the field names must match the JSON keys exactly.
	 */
	public static class JsonData{
		List<FormData> formData = new ArrayList<FormData>();
		
		public static class FormData{
			String comment;
			String direction;
			String fromkm;
			String happendate;
			String happentime;
			String name;
			String region;
			String roadtype;
			String srcdetail;
			String tokm;
			
			/**
			 * For example, name "A()", direction " X ", fromkm "12" and tokm "15" give "A
			 * X12至15Km"; with tokm empty it gives "A X12Km", and with fromkm empty no km part is
			 * added.
			 */
			public String getLocation() {
				StringBuilder sb = new StringBuilder();
				sb.append(name.replace("()", "").trim()).append(" ")
					.append(direction.trim());
				// The trimmed values are written back into the fields, so a later call sees them
				// already trimmed.
				fromkm = fromkm.trim();
				tokm = tokm.trim();
				if (fromkm.length() > 0 && tokm.length() == 0) {
					sb.append(fromkm).append("Km");
				} else if (fromkm.length() > 0 && tokm.length() > 0) {
					sb.append(fromkm).append("至").append(tokm).append("Km");
				}
				return sb.toString();
			}
			
			enum RegionType{
        N(AllLiveEventDataHtml.mapKeys[0]), 
        M(AllLiveEventDataHtml.mapKeys[1]), 
        S(AllLiveEventDataHtml.mapKeys[2]), 
        E(AllLiveEventDataHtml.mapKeys[3]);

        String name;
        
        private RegionType(String name) {
            this.name = name;
        }
        /**
         * Compares against the constant names, so "S" gives S while "s" or any other code gives
         * null.
         */
        static RegionType convert(String s) {
	        for (RegionType d : RegionType.values()) {
	            if (d.toString().equals(s)) {
	                return d;
	            }
	        }
	        return null;
	    }
			}
			
			public RegionType getRegionType() {
		        return RegionType.convert(region.trim());
		    }
		}
	}

	/**
	 * One displayable event; parse() fills every field from the feed.
	 */
	public static class EventLiveData {
		
		private String date;
		private String descript;
		private String id;
		private String location;
		private String source;
		private String time;
		private String type;

		public String getDate() {
			return date;
		}

		public String getDescript() {
			return descript;
		}

		public String getId() {
			return id;
		}

		public String getLocation() {
			return location;
		}

		public String getSource() {
			return source;
		}

		public String getTime() {
			return time;
		}

		public String getType() {
			return type;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public void setDescript(String descript) {
			this.descript = descript;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setLocation(String location) {
			this.location = location;
		}

		public void setSource(String source) {
			this.source = source;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public void setType(String type) {
			this.type = type;
		}

		@Override
		public String toString() {
			// The first two characters of the location are dropped, and the time line is left out
			// only when the time is exactly "".
			String str="<font color='#ffff66'>"+location.substring(2) + "</font><p>";
			if (!"".equals(time)) {
				str += "時間:" + time + "<p>";
			}
			return str + descript + "<br><br><br>資訊提供:警廣";
		}
	}

}
