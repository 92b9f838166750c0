package com.renvodex.findmyfriends;

import android.app.Application;
import android.graphics.Typeface;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * The application: opens the app's database once for every activity, service and receiver,
 * loads the app's font, sets up the image loader and names the backend's address.
 */
public class FindMyFriendsMainApplication extends Application {

	private static FindMyFriendsDBAdapter db;

	public Typeface tf;
	public String appDomain = "https://findmyfriends.example";
	public String finalAppDomain = appDomain;

	@Override
	public void onCreate() {
		super.onCreate();
		CalligraphyConfig.initDefault("fonts/Roboto-Light.ttf");
		tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		db = new FindMyFriendsDBAdapter(this);
		db.open();
	}

	public static FindMyFriendsDBAdapter getDatabaseHelper() {
		return db;
	}
}
