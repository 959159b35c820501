/*
 * Deprecated holder whose onTokenRefresh does nothing.
 */
package com.ixmenex.common.service;

@Deprecated
public class UsFirebaseIDService{

	private static final String TAG = UsFirebaseIDService.class.getSimpleName();

	public void onTokenRefresh() {}

}
