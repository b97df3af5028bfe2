/*
 * Shows short hint toasts a limited number of times each and remembers the counts in shared
 * preferences under "tips". The saved string is a version number followed by id,count pairs; e.g.
 * "1,1,3,2,0" means tip 1 was shown 3 times and tip 2 not at all. When every tip has reached its
 * limit, only the version is saved, and the constructor then leaves tips null, so showTip does
 * nothing.
 */
package com.lantelix.android.itsgood.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lantelix.itsgood.R;

import java.util.HashMap;

public class TipManager {
	private static TipManager instance;

	private SharedPreferences prefs;
	private HashMap<Integer, Tip> tips;
	private Context context;
	/**
	 * Raising this number makes a stored string with the old version be ignored, so every tip
	 * starts again from a count of zero.
	 */
	private static int tipsVersion = 1;
	public static int desktopTipId = 1, pathTipId = 2;
	
	static class Tip {
		int id;
		int maxShows;
		int shownCount;
		String message;
		
		public Tip(int id, int maxShows, String message) {
			this.id = id;
			this.maxShows = maxShows;
			this.message = message;
		}
		
	}
	
	/**
	 * Builds the tip table unless the saved string is exactly the current version; saved counts
	 * are applied only when the version matches.
	 */
	private TipManager(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String str = prefs.getString("tips", null);
		String [] parts = null;
		boolean reset = false;
		
		if (str != null && str.length() > 0) {
			parts = str.split(",");
			// parts[0] is parsed without a try, so a non-numeric version would make the
			// constructor throw.
			if (tipsVersion != Integer.parseInt(parts[0])) {
				//Reset version of tips
				reset = true;
				parts = null;
			} else if (parts.length == 1) {
				//All tips already shown as often as allowed, do nothing
			} else {
				reset = true;
			}
		} else {
			reset = true;
		}
		
		if (reset) {
			tips = new HashMap<Integer, Tip>();
			
			//All tips for first time
			Tip tip = new Tip(desktopTipId,
				6,
				"桌面可新增旅行時間小工具!");
			tips.put(tip.id, tip);
			
			tip = new Tip(pathTipId,
					6,
					"右方路段呈現為精簡模式\n按下路段名稱可切換精簡、完整模式!");
			tips.put(tip.id, tip);
			
			if (parts != null) {
				try {
					// Reads the pairs two at a time; an id that no longer exists in the table is
					// skipped.
					for (int i = 1; i < parts.length; i += 2) {
						int id = Integer.parseInt(parts[i]);
						int shownCount = Integer.parseInt(parts[i + 1]);
						Tip savedTip = tips.get(id);
						if (savedTip != null) {
							savedTip.shownCount = shownCount;
						}
					}
				} catch (Exception ex) {
					//Unreadable saved state, disable tips
					tips = null;
				}
			}
		}
	}
	
	/**
	 * The first caller's context is kept for every later toast and preference write.
	 */
	public static TipManager getInstance(Context context) {
		if (instance == null) {
			instance = new TipManager(context);
		}
		return instance;
	}
	
	/**
	 * Rewrites the full string after every shown tip, so counts survive a restart.
	 */
	private void saveState() {
		if (tips != null) {
			boolean allFulled = true;
			StringBuffer sb = new StringBuffer();
			sb.append(tipsVersion);
			for (Tip tip : tips.values()) {
				sb.append(',').append(tip.id)
					.append(',').append(tip.shownCount);
				// Stays true only while every tip checked so far has reached its limit; e.g.
				// counts 6 and 4 against limits of 6 give false.
				allFulled = allFulled ? tip.shownCount >= tip.maxShows : false;
			}
			
			SharedPreferences.Editor edit = prefs.edit();
			if (allFulled) {
				edit.putString("tips", Integer.toString(tipsVersion));
			} else {
				edit.putString("tips", sb.toString());
			}
			
			edit.commit();
		}
	}
	
	public void showTip(int id) {
		if (tips != null) {
			Tip tip = tips.get(id);
			if (tip != null) {
				// The count is raised and saved before the tip is shown again, so a tip is shown
				// at most maxShows times in total.
				if (tip.shownCount < tip.maxShows) {
					tip.shownCount ++;
					LayoutInflater inflater = LayoutInflater.from(context);
					
					Toast toast = new Toast(context);
					toast.setDuration(Toast.LENGTH_LONG);
					
					View layout = inflater.inflate(R.layout.new_version, null);
					TextView t = (TextView) layout.findViewById(R.id.message);
					t.setText(tip.message);
					
					toast.setView(layout);
					toast.show();
					
					saveState();
				}
			}
		}
	}
	
}
