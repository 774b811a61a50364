package com.almetix.iapppdf;

import android.content.Context;

public class SPResource {
	
	/**
	 * Returns the resource id for the given resource type and name.
	 * @param context
	 * @param tagName
	 * @param name
	 * @return
	 */
	public static int getIdByName(Context context,String tagName,String name){
		// Returns 0 when no resource of that type and name exists in this package.
		return context.getResources().getIdentifier(name, tagName, context.getPackageName());
	}
}
