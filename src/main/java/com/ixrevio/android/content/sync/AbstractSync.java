/*
 * Holds the context, auth token, provider client and SyncResult that one sync pass shares.
 * Subclasses implement sync() and reach these values through the getters.
 */
package com.ixrevio.android.content.sync;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;

abstract class AbstractSync {
	private Context mCtx;
	private String mAuthToken;
	private ContentProviderClient mProvider;
	private SyncResult mSyncResult;
	
	AbstractSync(Context ctx, String authToken, 
	             ContentProviderClient provider, SyncResult syncResult) {
		mCtx = ctx;		
		mAuthToken = authToken;
		mProvider = provider;
		mSyncResult = syncResult;
	}
	
	public Context getContext() {
		return mCtx;
	}	
	
	public String getAuthToken() {
		return mAuthToken;
	}
	
	public ContentProviderClient getProvider() {
		return mProvider;
	}
	
	public SyncResult getSyncResult() {
		return mSyncResult;
	}
	
	/**
	 * Declared to throw any Exception, so the caller must deal with failures a subclass does not
	 * handle itself.
	 */
	abstract void sync() throws Exception;
		
}
