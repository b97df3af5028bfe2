/*
 * Holds the app-wide state. On creation it loads the bundled road network, trying one loader and
 * falling back to a second, and builds a RouteFinder over it. loadConfig then pulls a dynamic
 * resource bundle, reads its config.xml to override service URLs and counters, and may swap in a
 * newer road database named there. Location fixes flow through the inner LocationRelay to one
 * external listener and the usage reporter. onLocationUpdate separately snaps a position onto the
 * nearest road segment and stores the result. Route and segment helpers consult
 * AppState.routeLimits to hide excluded routes and nodes, and one shared Handler drives the
 * day/night background and timed message boxes.
 */
package com.lantelix.itsgood;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lantelix.android.dotad.DotAdClient;
import com.lantelix.android.dynares.DynaResClient;
import com.lantelix.android.dynares.ResourceEntry;
import com.lantelix.android.itsgood.adapter.CameraItem;
import com.lantelix.android.itsgood.livedata.AllLiveEventDataHtml;
import com.lantelix.android.itsgood.model.AppState;
import com.lantelix.android.itsgood.model.RoadDisplay;
import com.lantelix.android.itsgood.model.RoadInfo;
import com.lantelix.android.itsgood.util.ErrorHandler;
import com.lantelix.android.itsgood.util.GisDbLoader;
import com.lantelix.android.itsgood.util.NetworkApi;
import com.lantelix.android.itsgood.util.PermissionHelper;
import com.lantelix.android.itsgood.util.UiConstants;
import com.lantelix.android.mock.MockLocationReplayer;
import com.lantelix.android.route.RouteFinder;
import com.lantelix.android.usage.UsageAgent;
import com.lantelix.android.usage.UsageAgentHost;
import com.lantelix.its.gis.GeoPoint;
import com.lantelix.its.gis.LocatedPoint;
import com.lantelix.its.gis.NamedLocation;
import com.lantelix.its.gis.Network;
import com.lantelix.its.gis.Road;
import com.lantelix.its.gis.RoadDatabaseLoader;
import com.lantelix.its.gis.RouteNode;
import com.lantelix.its.gis.RouteSegment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Acts as UsageAgentHost by handing out the ItsGoodPanel made in onCreate. Most methods assume
 * onCreate has already set roadDatabase, locationManager and the managers.
 */
public class MyApplication extends Application implements UsageAgentHost {
	
	public static boolean useSmartAppStore = false;
	
	private static final String logTag = MyApplication.class.getSimpleName();
	
	/**
	 * When true, startLocationUpdates feeds GPS updates from a replay file through a test provider
	 * rather than the real receiver.
	 */
	private static boolean useMockLocation = false;
	/**
	 * Passed to findNearestSegment and LocatedPoint; 0.03 km is 30 metres.
	 */
	private static float snapDistance = 0.03F; // in kilometer
	/**
	 * Passed together with snapDistance to both segment matchers.
	 */
	private static float snapRange = 20; // in degree
	/**
	 * Given to both loaders in onCreate. loadConfig reloads only when the config names a version
	 * that differs from the loaded database's version.
	 */
	private static String dataVersion = "1.1.16"; // bundled road database version
	
	public static final List<String> requiredPermissions = Arrays.asList(new String[] {
		"android.permission.WRITE_EXTERNAL_STORAGE",
		"android.permission.ACCESS_FINE_LOCATION",
		"android.permission.READ_PHONE_STATE",
	});
	
	public String rcMetadataUrl = "http://203.0.113.10:8080/rpsSvr/dotad2/roadcam/rcMetadata_v3.json";
	public String roadCamPathUrl = "http://203.0.113.10:8080/rpsSvr/dotad/2/jsp/index/roadcamPath.do";
	public String usdReportUrl = "http://203.0.113.10:8080/usdManager/open/usdReceiver/usdreport.do";
	public String dynaResUrl = "http://203.0.113.10:8080/rpsSvr/dynares/roadQuk2_android.zip";
	
	public Resources resources;
	
	protected DynaResClient resourceManager;
	private ItsGoodPanel reportManager;
	private DotAdClient dotAdManager;
	private Properties settings;
	private LocationManager locationManager;
	private LocationListener externalListener;
	private LocationRelay locationRelay;
	private ConnectivityManager connectivityManager;
	private RoadInfo matchedPosition;
	private LocatedPoint roadMatch;
	private Runnable dayNightRunnable;
	private Runnable hideMessageRunnable;
	private Network roadDatabase;
	/**
	 * Last positive bearing seen by onLocationUpdate. It carries over to fixes that report none,
	 * so snapping still has a heading.
	 */
	private float bearing;
	
	private NetworkApi liveDataSource;
	private NamedLocation nearestSegment;
	
	/**
	 * Created while the application is constructed, so posted runnables run on that thread's
	 * looper.
	 */
	private Handler handler = new Handler();
	
	public RouteFinder routeFinder;
	
	// mock location replay
	MockLocationReplayer mockProvider;
	/**
	 * Used both to register the test provider and to request its updates. It equals the real GPS
	 * provider name, so the test provider stands in for it.
	 */
	String gpsProviderName = LocationManager.GPS_PROVIDER;
	
	/** Convert degrees to radians */
	private static float toRadians(float degrees) {
		return (float)(degrees * Math.PI / 180.0);
	}
	
	/**
	 * Left-pads a one-character string with a zero, so "7" becomes "07". Longer strings come back
	 * unchanged.
	 */
	private String padTwoDigits(String value) {
		if (value.length() < 2)
			value = "0" + value;
		return value;
	}
	
	/**
	 * Returns a copy of nodes ordered nearest-first to the last known location, or null when no
	 * location is known. The caller's list keeps its order.
	 */
	private ArrayList<RouteNode> sortByDistance(ArrayList<RouteNode> nodes) {
		ArrayList<RouteNode> results = null;
		Location location = getLastKnownLocation();
		if (location == null)
			return results;
		
		final float lat = (float)location.getLatitude();
		final float lon = (float)location.getLongitude();
		results = (ArrayList<RouteNode>)nodes.clone();
		// Ranks by squared latitude and longitude differences in degrees. Skipping the square root
		// keeps the same order.
		Collections.sort(results, new Comparator<RouteNode>() {
			@Override
			public int compare(RouteNode object1, RouteNode object2) {
				float unit1Lat = lat - object1.getLocation().getLatitude();
				float unit1Lon = lon - object1.getLocation().getLongitude();
				float unit2Lat = lat - object2.getLocation().getLatitude();
				float unit2Lon = lon - object2.getLocation().getLongitude();
				
				return Float.compare(
						(unit1Lat * unit1Lat + unit1Lon * unit1Lon),
						(unit2Lat * unit2Lat + unit2Lon * unit2Lon));
			}
		});
		
		return results;
	}
	
	private float earthRadiusKm = 6378.137F;
	
	// haversine distance in km, rounded to 4 decimals
	public float distanceKm(float lat1, float lon1, float lat2, float lon2) {
		float angle1 = toRadians(lat1);
		float angle2 = toRadians(lat2);
		
		// Haversine term, built from half the latitude and longitude differences in radians.
		double a =
			Math.pow(Math.sin((angle1 - angle2) / 2), 2) +  
			Math.cos(angle1) * Math.cos(angle2) * 
			Math.pow(Math.sin((toRadians(lon1) - toRadians(lon2)) / 2), 2);
		// Central angle between the two points. Multiplying by the equatorial radius gives
		// kilometres.
		float c = (float)(2.0D * Math.asin(Math.sqrt(a)));
		float d = earthRadiusKm * c;
		// Keeps four decimals: 1.234567 km becomes 12345.67, rounds to 12346, and returns 1.2346.
		return Math.round(d * 10000F) / 10000F;
	}
	
	/**
	 * Returns the position of the first node with the given id. A miss or an empty list also
	 * returns 0, so callers cannot tell a miss from a match at index 0.
	 */
	public int indexOfSegment(int nodeId, ArrayList<RouteNode> nodes) {
		for (int n = 0; n < nodes.size(); n++) {
			if (nodes.get(n).getId() == nodeId) {
				return n;
			}
		}
		// This (Node 0) is the default segment if the one we wanted
		// isn't found in the database
		return 0;
	}
	
	/**
	 * Maps road kind 1 to 0 and kind 2 to 1; any other kind gives -1. The route must exist in
	 * roadDatabase, because getKind is called on the lookup result directly.
	 */
	public int getRoadStatus(String route) {
		int result = -1;
		Road r = roadDatabase.getRoad(route);
		switch (r.getKind()) {
		case 1:
			result = 0;
			break;
		case 2:
			result = 1;
			break;
		}
		return result;
	}
	
	/**
	 * Return install state of application given package name
	 * @param packageName
	 * @param minumumVersion lowest accepted version code
	 * @return
	 * 		0 - Not installed (or negative minimum version)
	 * 		1 - Installed, older than minimum version
	 * 		2 - OK
	 */
	public int getAppInstallState(final String packageName, int minumumVersion) {
		PackageManager pm = getPackageManager();
		try {
			// If the package is absent, NameNotFoundException is thrown and the method falls
			// through to 0. An installed package with a negative minimum also yields 0. Example:
			// versionCode 18 against minimum 19 returns 1.
			PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			if (minumumVersion >= 0) {
				if (info.versionCode >= minumumVersion)
					return 2;
				else
					return 1;
			}
		}
		catch (PackageManager.NameNotFoundException ex) {
		}
		return 0;
	}
	
	/**
	 * Matches on getRoadId and returns 0 when no display entry matches.
	 */
	public int indexOfRoute(String route, ArrayList<RoadDisplay> routes) {
		for (int n = 0; n < routes.size(); n++) {
			if (routes.get(n).getRoadId().equals(route))
				return n;
		}
		return 0;
	}
	
	/**
	 * Gives -1 without a location. Otherwise it passes through indexOfNearestSegment's codes, and
	 * the index points into the filtered segment list that getSegments builds, not into the raw
	 * road nodes.
	 */
	public int getNearestIndex(String route, boolean isForward) {
		if (getLastKnownLocation() == null)
			return -1;
		else
			return indexOfNearestSegment(getSegments(route, isForward));
	}
	
	@Override
	public UsageAgent getUsageAgent() {
		return reportManager;
	}
	
	/**
	 * Formats as MM/dd HH:mm in the device's default time zone. Calendar months start at 0, hence
	 * the +1: 5 January at 09:03 gives "01/05 09:03".
	 */
	public String formatTime(long timestamp) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp);
		return padTwoDigits("" + (cal.get(Calendar.MONTH) + 1)) + "/" + padTwoDigits("" + cal.get(Calendar.DAY_OF_MONTH))
			+ " " + padTwoDigits("" + cal.get(Calendar.HOUR_OF_DAY)) + ":" + padTwoDigits("" + cal.get(Calendar.MINUTE));
	}
	
	
	/**
	 * Builds one RoadDisplay per road, dropping some roads according to routeLimits and
	 * limitedRoutes.
	 */
	public ArrayList<RoadDisplay> getSelectableRoutes(ArrayList<String> limitedRoutes) {
		ArrayList<RoadDisplay> result = new ArrayList<RoadDisplay>();
		String roadId = null;
		for (Road r : roadDatabase.getRoads()) {
			if (AppState.routeLimits != null) {
				roadId = r.getName();
			}
			// A road is filtered only when routeLimits has a key for its name. A null value drops
			// it outright. A non-null value drops it only if the caller also listed it in
			// limitedRoutes.
			if (AppState.routeLimits.containsKey(roadId)) {
				if (AppState.routeLimits.get(roadId) == null)
					continue;
				if (limitedRoutes.contains(roadId))
					continue;
			}
			result.add(new RoadDisplay(r));
		}
		return result;
	}
	
	public void callRoadCamApp(final Activity activity, String routeId, float mileage){
		
		// Needs the RoadCam package at version 19 or higher before launching it directly.
		int state = getAppInstallState("com.lantelix.android.roadcam", 19);

		if (state == 2) { //Okay
			Log.i(logTag, "callRoadCamAPP routeId:"+routeId+", mileage="+mileage);
			
			// Targets the viewer by explicit class name. NEW_TASK is needed because startActivity
			// here runs on the application context rather than an activity. The extras carry the
			// origin flag, route and mileage.
			Intent intentRoadCam = new Intent("android.intent.action.RUN");
			intentRoadCam.setClassName("com.lantelix.android.roadcam", "com.lantelix.android.roadcam.RoadCamViewer");
			intentRoadCam.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intentRoadCam.putExtra("RoadQuk", true);
			intentRoadCam.putExtra("routeId", routeId);
			intentRoadCam.putExtra("mileage", mileage);
			startActivity(intentRoadCam);
			
		} else try {
			String msg;
			if (state == 1) {
				if (useSmartAppStore) {
					msg = resources.getString(R.string.update_roadcam_msg_s_market);
				} else {
					msg = resources.getString(R.string.update_roadcam_msg);
				}
			} else {
				if (useSmartAppStore) {
					msg = resources.getString(R.string.install_roadcam_msg_s_market);
				} else {
					msg = resources.getString(R.string.install_roadcam_msg);
				}
			}
			new AlertDialog.Builder(activity)
				.setIcon(android.R.drawable.ic_menu_help)
				.setTitle(resources.getString(R.string.install_roadcam))
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A failure to open the store, such as no app handling the URI, is
						// swallowed so the dialog simply closes.
						try {
							String uri;
							if (useSmartAppStore) {
								uri = "http://www.smartapp.tw/details?id=com.lantelix.android.roadcam";
							} else {
								uri = "market://details?id=com.lantelix.android.roadcam";
							}
							Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} catch(Exception e) {}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				})
				.create().show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Dialog ERROR!!:"+e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	public void onLocationUpdate(Location location) {
		try {
			GeoPoint pos = new GeoPoint(location.getLatitude(), location.getLongitude());
			// Converts accuracy from metres to kilometres to match snapDistance: 25 m becomes
			// 0.025.
			float lopc = location.getAccuracy() / 1000; //change accuracy from m to km
			// keep the previous bearing unless Android gave a positive one
			bearing = ((location.getBearing() > 0) ? location.getBearing() : bearing);
			
			//indicate the nearest road segment
			nearestSegment = roadDatabase.findNearestSegment(pos, bearing, snapDistance, snapRange, lopc);

			// roadMatch is refreshed on every fix, even when no segment matched.
			roadMatch = new LocatedPoint(pos, bearing, snapDistance, snapRange);
		
			if (nearestSegment != null) {
				String rootname = nearestSegment.getName();
				// A segment name is the route id plus one trailing direction character. Dropping
				// it gives the key used in routeLimits.
				String routeId = rootname.substring(0, rootname.length() - 1); //remove direction char
			
				RouteSegment rs = roadDatabase.getRouteSegment(rootname);
				RouteNode node1 = roadDatabase.getNode(nearestSegment);
				// node2 starts as the node after the matched one along the segment.
				RouteNode node2 = rs.getNextNode(node1);
				
				//skip excluded segments
				while (!isSegmentAllowed(routeId, node2))
					node2 = rs.getNextNode(node2);
				while (!isSegmentAllowed(routeId, node1))
					node1 = rs.getPreviousNode(node1);
				
				// The matched location's latitude field is read as the mileage value.
				float mileage = (float)nearestSegment.getLatitude();
				// Segment length is the difference of the two nodes' sort keys.
				float distance = node2.getSortKey() - node1.getSortKey();
				matchedPosition = new RoadInfo(rootname, node2, mileage, distance);
			} else {
				matchedPosition = null;
			}
		} catch (Exception ex) {
			ErrorHandler.handleError(ex);
			ex.printStackTrace();
		}
	}

	public void setExternalListener(LocationListener externalListener) {
		this.externalListener = externalListener;
	}
	
	public void startDayNightBackground(final View view) {
		// A self-rescheduling runnable that runs at once, sets the background for the current
		// GMT+8 hour, and posts itself again for the next boundary hour.
		handler.post(dayNightRunnable = new Runnable() {
			@Override
			public void run() {
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
				Calendar nextChange = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
				// Zeroing minutes and seconds makes the next change land exactly on the hour.
				nextChange.set(Calendar.MINUTE, 0);
				nextChange.set(Calendar.SECOND, 0);
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				if (hour >= UiConstants.dayHours[0]
						&& hour < UiConstants.dayHours[1]) {
					view.setBackgroundResource(R.drawable.background_day);
					nextChange.set(Calendar.HOUR_OF_DAY, UiConstants.dayHours[1]);
				} else {
					view.setBackgroundResource(R.drawable.background_night);
					// after midnight the next morning is still today
					if (hour >= UiConstants.dayHours[1])
						nextChange.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
					nextChange.set(Calendar.HOUR_OF_DAY, UiConstants.dayHours[0]);
				}
				long delay = nextChange.getTimeInMillis() - calendar.getTimeInMillis();
				// Stored in dayNightRunnable so cancelDayNightUpdates can remove the pending
				// repost.
				handler.postDelayed(dayNightRunnable, delay);
			}
    		});
	}
	
	/**
	 * Leaves the box visible until something else hides it.
	 */
	public void showMessage(LinearLayout msgBox, String msg) {
		msgBox.setVisibility(View.VISIBLE);
		((TextView)msgBox.findViewById(R.id.msg)).setText(msg);
	}
	
	public void showMessageFor(final LinearLayout msgBox, String msg, long duration) {
		// Cancels the hide timer from an earlier call, so the older timer cannot cut short the new
		// message.
		if (msgBox.getVisibility() == View.VISIBLE && hideMessageRunnable != null) {
			handler.removeCallbacks(hideMessageRunnable);
		}
		msgBox.setVisibility(View.VISIBLE);
		((TextView)msgBox.findViewById(R.id.msg)).setText(msg);
		// Kept in hideMessageRunnable so a later call, or cancelDayNightUpdates, can remove it.
		handler.postDelayed(hideMessageRunnable = new Runnable() {
			@Override
			public void run() {
				msgBox.setVisibility(View.GONE);
			}
		}, duration);
	}
	
	public void confirmLeave(final ActivityHost host) {
	
		Log.i(logTag, "confirmLeave!!!!");
		
		// When launched from RoadCam, it clears the flag and the intent extra and moves the task
		// to the back instead of asking. The activity stays alive.
		if(MainActivity.fromRoadCam){ // launched from RoadCam: send the task to the back instead of asking
			MainActivity.fromRoadCam = false;
			MainActivity.activity.getIntent().removeExtra("RoadCam");
			MainActivity.activity.moveTaskToBack(true);
		}else{
			// The dialog cannot be cancelled, so the user must choose. Yes finishes the host's
			// activity; No refreshes the host and dismisses the dialog.
			new AlertDialog.Builder(host.getActivity())
				.setMessage(R.string.confirmLeave)
				.setCancelable(false)
				.setPositiveButton(R.string.confirmLeaveYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						host.getActivity().finish();
					}
				})
				.setNegativeButton(R.string.confirmLeaveNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						host.refresh();
						dialog.cancel();
					}
				})
				.show();
		}
	}
	
	/**
	 * A null candidate is never better, and any candidate beats a missing current best. Otherwise
	 * being newer or having a smaller accuracy radius is enough, so a newer but less accurate fix
	 * still returns true.
	 */
	public boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (location == null)
			return false;
		
		if (currentBestLocation == null)
			return true;
		
		boolean betterTime = ((location.getTime() - currentBestLocation.getTime()) > 0);
		boolean betterLopc = ((location.getAccuracy() - currentBestLocation.getAccuracy()) < 0);
		
		return (betterLopc || betterTime);
	}
	
	/**
	 * Returns false only when the route has a non-null exception array containing this node's id.
	 * A route mapped to null counts as allowed here.
	 */
	public boolean isSegmentAllowed(String route, RouteNode node) {
	 	if (AppState.routeLimits.containsKey(route)) {
			int[] exceptions = AppState.routeLimits.get(route);
			if (exceptions != null) {
				for (int n = 0; n < exceptions.length; n++) {
					if (exceptions[n] == node.getId())
						return false;
				}
			}
		}
		return true;
	}
	
	public int indexOfNearestSegment(ArrayList<RouteNode> nodes) {
		/*	 		
		 * ERROR NODE
		 * -32768	// nearest node not found in the route
		 * -2		// too far away, consider as off-line
		 * -1		// no location info
		 */
		ArrayList<RouteNode> sorted = sortByDistance(nodes);
		if (sorted == null) {
			return -1;
		}

		// Assumes nodes is non-empty; get(0) on an empty copy would throw.
		RouteNode closest = sorted.get(0);
		Location myLoc = getLastKnownLocation();

		float lat = (float)myLoc.getLatitude();
		float lon = (float)myLoc.getLongitude();

		// The degree-based sort only chooses the node. This haversine distance decides the 1000 km
		// cutoff.
		float distance = distanceKm(lat, lon,
						closest.getLocation().getLatitude(),
						closest.getLocation().getLongitude());

		if (distance < 1000) { // distance limit in km
			// Looks up the closest node's position in the original, unsorted list, because callers
			// index into that list.
			for (int n = 0; n < nodes.size(); n++)
				if (closest.getId() == nodes.get(n).getId())
					return n;
			return -32768;
		} else
			return -2;
	}
	
	/**
	 * A null route, or one without a routeLimits entry, returns the same list object. A null
	 * exception array returns an empty list, and an empty array returns the input unchanged.
	 */
	public ArrayList<RouteNode> filterExcludedSegments(String route,
							   ArrayList<RouteNode> nodes) {
		if (route != null) {
			if (AppState.routeLimits.containsKey(route)) {
				int[] exceptions = AppState.routeLimits.get(route);
				if (exceptions == null)
					return new ArrayList<RouteNode>();
				else if (exceptions.length > 0) {
					// Works on a copy so the road database's own node list is not modified.
					ArrayList<RouteNode> newnodes = (ArrayList<RouteNode>)nodes.clone();

					for (int n = 0; n < exceptions.length; n++) {
						// Removes only the first node matching each excluded id. Example:
						// exceptions {12, 40} applied to ids [10, 12, 15] give [10, 15].
						int index = 0, exc = exceptions[n];
						while (index < newnodes.size()) {
							if (newnodes.get(index).getId() != exc)
								index++;
							else
								break;
						}
						if (index < newnodes.size())
							newnodes.remove(index);
					} // foreach excluded segment
					return newnodes;
				} // there are exceptions
			} // route is exceptional
		} // non-null route designator
		return nodes;
	}
	
	public ArrayList<RouteNode> getSegments(String route, boolean isForward) {
		// Picks the forward or backward node list of the route and removes that route's excluded
		// nodes.
		return filterExcludedSegments(route,
					      isForward ? (ArrayList<RouteNode>)roadDatabase.getRoad(route)
									.getForwardSegment().getNodes()
							: (ArrayList<RouteNode>)roadDatabase.getRoad(route)
									.getBackwardSegment().getNodes());
	}
	
	public void loadConfig() {
		// mapHost applies any override stored by a previous loadConfig, so a redirected bundle URL
		// survives restarts of this call.
		String dynaResUrl = resourceManager.mapHost(this.dynaResUrl);
		ResourceEntry entry = new ResourceEntry("roadQuk", dynaResUrl, true);
		ResourceEntry[] entries = new ResourceEntry[] {entry};
		resourceManager.updateResources(entries);
		// The config is read from the bundle after updateResources has run on the single "roadQuk"
		// entry.
		InputStream input = resourceManager.openResource("roadQuk", "config.xml");
		settings = new Properties();
		String simpleGisVersion = null;
		if (input != null) {
			try {
				settings.loadFromXML(input);
				input.close();

				String propertyValue = settings.getProperty("report_usd");
				// A bad report_usd value is ignored and reporting keeps its current setting.
				if(propertyValue !=null) try {reportManager.setReportEnabled(Boolean.parseBoolean(propertyValue));} catch(Exception e){
				}
				propertyValue = settings.getProperty("dyna_res_url");
				// When the config names a different bundle URL, the entry is repointed and the
				// override is stored so later mapHost calls return it.
				if (propertyValue != null && !propertyValue.equals(dynaResUrl)) {
					entry.setUrl(propertyValue);
					resourceManager.setHostOverride(this.dynaResUrl, propertyValue);
				}
				propertyValue = settings.getProperty("usd_report_url");
				if (propertyValue != null) usdReportUrl = propertyValue;
				// These keys overwrite static URLs in NetworkApi and AllLiveEventDataHtml, which
				// affects every later request they make.
				propertyValue = settings.getProperty("getAllLiveEventData_url");
				if (propertyValue != null) {
					NetworkApi.liveEventUrl = propertyValue;
				}
				propertyValue = settings.getProperty("getLiveRoadData_url");
				if (propertyValue != null) {
					NetworkApi.liveRoadUrl = propertyValue;
				}
				propertyValue = settings.getProperty("getAheadLiveRouteData_url");
				if (propertyValue != null) {
					NetworkApi.aheadRouteUrl = propertyValue;
				}
				propertyValue = settings.getProperty("getAllNoLiveDataNodes_url");
				if (propertyValue != null) {
					NetworkApi.noLiveNodesUrl = propertyValue;
				}
				propertyValue = settings.getProperty("getTravelTime_url");
				if (propertyValue != null) {
					NetworkApi.travelTimeUrl = propertyValue;
				}
				propertyValue = settings.getProperty("simpleGis_version");
				if (propertyValue != null) {
					simpleGisVersion = propertyValue;
				}
				propertyValue = settings.getProperty("getEvent_pbs_url");
				if (propertyValue != null) {
					AllLiveEventDataHtml.eventURL = propertyValue;
				}
				propertyValue = settings.getProperty("dotAd_counterNo");
				if (propertyValue != null)			
					try {ItsGoodPanel.sharedCounters.resize(Integer.parseInt(propertyValue));} catch(NumberFormatException e){}
			} catch (IOException ex) {
				// On a read error the stream is closed, and properties applied before the failure
				// stay in effect.
				try {input.close();} catch(IOException e){}
			}
		}
		// load a newer road database shipped with the dynamic resources
		if (simpleGisVersion != null && !roadDatabase.getVersion().equals(simpleGisVersion)) {
			String filename = String.format("simpleGis.%s.db", simpleGisVersion);
			input = resourceManager.openResource("roadQuk", filename);
			if (input != null) {
				try {roadDatabase = GisDbLoader.loadDatabase(input, this, simpleGisVersion); routeFinder = new RouteFinder(roadDatabase);}
				catch(Exception ex) {}
			}
		}
		// These three steps run whether or not config.xml was found. Without it, the default
		// report URL and metadata URL are used.
		resourceManager.startUpdate();
		reportManager.setReportUrl(usdReportUrl);
		dotAdManager.start(rcMetadataUrl);
	}
	
	public void showBriefMessage(LinearLayout msgBox, String msg) {
		showMessageFor(msgBox, msg, 2000);
	}
	
	public DotAdClient getDotAdManager() {
		return dotAdManager;
	}
	
	public Properties getSettings() {
		return settings;
	}
	
	public NetworkApi getLiveDataSource() {
		return liveDataSource;
	}
	
	public boolean isNetworkAvailable() {
		// No active network, or one that is not both connected and available, gives false.
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return (info != null && info.isConnected() && info.isAvailable());
	}
	
	public RoadInfo getMatchedPosition() {
		return matchedPosition;
	}
	
	/**
	 * Returns true if device is configured to use GPS
	 */
	public boolean isGpsEnabled()
	{
		// Returns false without fine-location permission before touching the location service.
		if(!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
			return false;
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	public Location getLastKnownLocation() {
		
		Location lastKnownLoc = null;
		long msecTimeDiff = 0;
		
		if(!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
			return null;

		/*
		 * Prefer the GPS fix unless the network fix is at least 2 seconds newer
		 */
		
		try{
			Location lastKnownGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER); 
			Location lastKnownNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// When both fixes exist, GPS wins unless the network fix is at least 2 s newer. GPS at
			// 10000 ms and network at 11500 ms gives -1500, so GPS is kept; network at 12500 ms
			// gives -2500, so network is used.
			if(lastKnownGps != null && lastKnownNetwork != null){
				msecTimeDiff = lastKnownGps.getTime() - lastKnownNetwork.getTime();
				if(msecTimeDiff > -2000){
					lastKnownLoc = lastKnownGps;
				}else{
					lastKnownLoc = lastKnownNetwork;
				}
			}else{
				if(lastKnownGps == null){
					if(lastKnownNetwork != null){
						lastKnownLoc = lastKnownNetwork;
					}else{
						lastKnownLoc = null;
					}
				}else{
					lastKnownLoc = lastKnownGps;
				}
			}		
		}catch(Exception e){
			// Any failure while reading providers, such as a security error, is logged and treated
			// as no location.
			Log.e(logTag, "", e);
			lastKnownLoc = null;
		}
		
		return lastKnownLoc;
	}
	
	public void startLocationUpdates() {
		if(!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
			return;
		
		// Of all providers, only GPS (1 s, 1 m) and network (5 s, 5 m) are registered, both with
		// the one relay.
		List<String> pl = locationManager.getAllProviders();
		for (String s : pl) {
			if (s.equals(LocationManager.GPS_PROVIDER)) {
				if (useMockLocation) {
					//DEMO設定
					try {
						File testDataFile = new File (Environment.getExternalStorageDirectory().getAbsolutePath() + "/roadquk/2011.11.28-20.51.43.data");
						// The test provider and replay start only if the replay file exists.
						// Updates are requested on gpsProviderName either way.
						if (testDataFile.isFile()) {
							locationManager.addTestProvider(gpsProviderName,
											false,false,false,false,true,true,true,Criteria.POWER_LOW,Criteria.ACCURACY_FINE);
							locationManager.setTestProviderEnabled(gpsProviderName, true);
							mockProvider = new MockLocationReplayer(locationManager, gpsProviderName, testDataFile);
							// The replayer is set to a 200 ms update interval, while updates on
							// this provider are requested at 1 s intervals.
							mockProvider.setUpdateInterval(200);
							mockProvider.start();
						}
					}
					catch (Exception x) {Log.e(logTag,"Failed to start mock loaction provider");}
					
					locationManager.requestLocationUpdates(gpsProviderName, 1000, 1, locationRelay);
					
				} else {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationRelay);
				}
			} else if (s.equals(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, locationRelay);
			}
		}
	}
	
	public void stopLocationUpdates() {
		if(!PermissionHelper.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION))
			return;
		// A single removeUpdates call detaches the relay from every provider it was registered
		// with.
		locationManager.removeUpdates(locationRelay);
		//for demo mock location
		if(useMockLocation){
			if (mockProvider !=null)
				mockProvider.stopReplay();
			if(useMockLocation)
				locationManager.removeTestProvider(gpsProviderName);
		}
	}
	
	public void cancelDayNightUpdates() {
		// Also removes any pending hide of a timed message box.
		handler.removeCallbacks(dayNightRunnable);
		handler.removeCallbacks(hideMessageRunnable);
	}
	
	/**
	 * One listener instance shared by every provider. It forwards each callback to the external
	 * listener when one is set.
	 */
	class LocationRelay implements LocationListener {

		@Override
		public void onLocationChanged(Location loc) {
			if (loc != null) {
				try {
					if (externalListener != null) {
						// The external listener is called first. If it throws, setLocation is
						// skipped and the error goes to ErrorHandler instead of back into the
						// location callback.
						externalListener.onLocationChanged(loc);
					}
					reportManager.setLocation((float)loc.getLatitude(), (float)loc.getLongitude());
				} catch (Exception e) {
					ErrorHandler.handleError(e);
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (externalListener != null) {
				externalListener.onProviderDisabled(provider);
			}
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			if (externalListener != null) {
				externalListener.onProviderEnabled(provider);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (externalListener != null) {
				externalListener.onStatusChanged(provider, status, extras);
			}
		}
		
	}
	
	public LocatedPoint getRoadMatch(){return roadMatch;}

	public Network getRoadDatabase() {return roadDatabase;}
	
	public RouteFinder getRouteFinder() {return routeFinder;}
	
	public ArrayList<RoadDisplay> getAllRoutes() {
		return getSelectableRoutes(new ArrayList<String>(0));
	}
	
	/**
	 * Returns null when no location is known, and an empty list when no camera nodes exist.
	 */
	public ArrayList<CameraItem> getNearbyCameras (){ // up to 15 cameras nearest to the last known location
		ArrayList<CameraItem> nearbyCameras = null;
		Location loc = getLastKnownLocation();
		if (loc != null) {
			ArrayList<CameraItem> cameras = new ArrayList<CameraItem>();
			for (String routeId : roadDatabase.getRouteIds()) {
				Road route = roadDatabase.getRoad(routeId);
				// Only backward-direction nodes are scanned. Flag value 1 marks a camera, and the
				// stored index is the node's position in that backward list.
				ArrayList<RouteNode> segments = (ArrayList<RouteNode>)route.getBackwardSegment().getNodes();
				for (int n = 0; n < segments.size(); n++) {
					RouteNode nd = segments.get(n);
					if (nd.getFlags() == 1) { // roadcam
						CameraItem cameraItem = new CameraItem();
						cameraItem.setIndex(n);
						cameraItem.setRouteId(routeId);
						cameraItem.setNode(nd);
						cameras.add(cameraItem);
					}
				}
			}
			final float lat = (float)loc.getLatitude();
			final float lon = (float)loc.getLongitude();
			
			// Orders cameras by squared degree distance to the location, nearest first.
			Collections.sort(cameras, new Comparator<CameraItem>() {

				@Override
				public int compare(CameraItem object1, CameraItem object2) {
					float unit1Lat = lat - object1.getNode().getLocation().getLatitude();
					float unit1Lon = lon - object1.getNode().getLocation().getLongitude();
					float unit2Lat = lat - object2.getNode().getLocation().getLatitude();
					float unit2Lon = lon - object2.getNode().getLocation().getLongitude();
					
					return Float.compare(
							(unit1Lat * unit1Lat + unit1Lon * unit1Lon),
							(unit2Lat * unit2Lat + unit2Lon * unit2Lon));
				}
			});
			nearbyCameras = new ArrayList<CameraItem>();
			// Copies at most the first 15 sorted cameras.
			for (CameraItem oneItem : cameras) {
				nearbyCameras.add(oneItem);
				if (nearbyCameras.size() == 15)
					break;
			}
		}
		return nearbyCameras;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		resourceManager = new DynaResClient(this);
		dotAdManager = new DotAdClient(this);
		reportManager = new ItsGoodPanel(this);

		resources = getResources();
		
		//to use pre-loaded road segment
		try {
			// Tries the first loader. A throw or a null result falls through to GisDbLoader, and
			// if both fail roadDatabase stays null.
			roadDatabase = RoadDatabaseLoader.load(this, dataVersion);
		} catch (Exception ex) {}
		
		if (roadDatabase == null){
			try {
				roadDatabase = GisDbLoader.loadDatabase(this, dataVersion);
			} catch (Exception ex) {}
		}
		
		// The RouteFinder is built from whatever roadDatabase holds, including null.
		routeFinder = new RouteFinder(roadDatabase);
		
		
		connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
		// The relay must exist before startLocationUpdates or stopLocationUpdates is called.
		locationRelay = new LocationRelay();
		
		liveDataSource = NetworkApi.getInstance();
	}
} // class MyApplication
