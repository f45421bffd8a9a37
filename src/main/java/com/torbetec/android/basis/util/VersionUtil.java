package com.torbetec.android.basis.util;

import android.util.Log;

import java.util.ArrayList;

public class VersionUtil {
	
	private final static String TAG = "VersionUtil";
	
	// return true if versionString is of the correct format.
	public static boolean isValidVersion(String versionString){
		if ( versionString.isEmpty() || parseVersionParts(versionString).isEmpty() ) {
			return false;
		}
		
		return true;
	}
	
	// for two version numbers minVersionString, versionString,
	// if versionString >= minVersionString return true
	// This is useful for example to test if the versionString
	// represents a version above the minimum required version number.
	public static boolean isVersionAtLeast(String minVersionString, String versionString){
		// The arguments are swapped relative to compareVersions: the minimum comes first here.
		return (compareVersions(versionString, minVersionString) >= 0);
	}
	
	// for two version numbers versionToTest and baseVersion, 
	// if versionToTest is a later release than baseVersion return > 0.
	// if versionToTest is an earlier release than baseVersion return < 0.
	// if equal return 0.
	// if either version string is not a valid version number
	// use standard String compareTo()
	public static int compareVersions(String versionToTest, String baseVersion){
		
		if ( !isValidVersion(versionToTest) || !isValidVersion(baseVersion) ){
			// If either string is invalid, ordering becomes lexicographic, so "10.a" sorts before
			// "9.a".
			return versionToTest.compareTo(baseVersion);
		}
		
		ArrayList<Integer> testVersionParts   = parseVersionParts(versionToTest);
		ArrayList<Integer> baseVersionParts   = parseVersionParts(baseVersion);
		int                shorterPartCount = testVersionParts.size() < baseVersionParts.size() ? testVersionParts.size() : baseVersionParts.size();
		
		for(int i=0;i < shorterPartCount; i++){
			if ( testVersionParts.get(i) < baseVersionParts.get(i) ) {
				return -1;
			}
			else if ( testVersionParts.get(i) > baseVersionParts.get(i) ) {
				return 1;
			}
		}
		
		// When the shared prefix is equal, the longer version wins: "1.2.0" against "1.2" gives 1.
		return testVersionParts.size() < baseVersionParts.size() ? -1 : testVersionParts.size() > baseVersionParts.size() ? 1 : 0;
	}
	
	/**
	 * Returns null for an empty string or an invalid one, since either yields no parts.
	 */
	public static Integer getMajorVersion(String versionToCheck){
		ArrayList<Integer>  versionComponents = parseVersionParts(versionToCheck);
		Integer             majorVersion      = null;
		
		if ( !versionComponents.isEmpty() ) {
			majorVersion = versionComponents.get(0);
		}
		
		return majorVersion;
	}
		
	private static ArrayList<Integer> parseVersionParts(String versionString){
		ArrayList<Integer> versionParts = new ArrayList<Integer>();
		
		if ( versionString.isEmpty() ) {
			Log.w(TAG, "can't extract the version number, the version string is empty");
			return versionParts;
		}
		
		// split keeps inner empty parts but drops trailing ones. "1..2" fails on the empty part,
		// while "1.2." parses as [1, 2].
		String[] versionStringParts = versionString.split("\\.");
		for(int ix=0; ix < versionStringParts.length; ix++){
			Integer versionNumber;
			try {
				versionNumber = Integer.valueOf(versionStringParts[ix]);
			} catch (NumberFormatException e) {
				versionNumber = null;
			}
			if ( versionNumber == null ){
				Log.w(TAG, String.format("the version string %s is invalid. This part is not a number %s", versionString, versionStringParts[ix] ));
				
				// clear the components as we have found one that we can't convert to an integer
				versionParts.clear();
				break;
			}
			else {
				versionParts.add(versionNumber);
			}
		}
		
		return versionParts;
	}
}
