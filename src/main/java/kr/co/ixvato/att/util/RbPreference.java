package kr.co.ixvato.att.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept between runs (membId, tokenKey, compName, priceType, iconConfirmYn) in one
 * SharedPreferences file. The file is opened only when a value is read or written, so an instance
 * may be created before its activity has a base context.
 */
public class RbPreference {

	private static final String PREF_NAME = "kr.co.ixvato.att.pref";

	private final Context mContext;

	public RbPreference(Context context) {
		mContext = context;
	}

	private SharedPreferences getPref() {
		return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public void put(String key, String value) {
		getPref().edit().putString(key, value).commit();
	}

	public String getValue(String key, String dftValue) {
		return getPref().getString(key, dftValue);
	}

	public void removeAll() {
		getPref().edit().clear().commit();
	}
}
