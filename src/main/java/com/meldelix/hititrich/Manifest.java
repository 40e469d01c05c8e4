/*
 * Holds the two custom permission name strings under this app's package as string constants.
 */
package com.meldelix.hititrich;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.meldelix.hititrich.permission.C2D_MESSAGE";
		public static final String RECEIVE_ADM_MESSAGE = "com.meldelix.hititrich.permission.RECEIVE_ADM_MESSAGE";
	}
	
}
