/*
 * Holds the app's custom permission names as string constants inside a nested permission class.
 */
package com.renvodex.findmyfriends;

public final class Manifest {

	public final static class permission {

	public static final String C2D_MESSAGE = "com.renvodex.findmyfriends.permission.C2D_MESSAGE";
	
	public static final String MAPS_RECEIVE = "com.renvodex.findmyfriends.permission.MAPS_RECEIVE";
	}
}
