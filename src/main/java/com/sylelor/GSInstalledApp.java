/*
 * Reports the package names of installed applications as one JSON array string, using the context
 * stored earlier by setMainContext.
 */
package com.sylelor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

import org.json.JSONArray;

//=========================================================
// class GSInstalledApp
//=========================================================
public class GSInstalledApp {

    private static Context sContext;

    
    public static void setMainContext(final Context context)
    {
        sContext = context;
    }
    
    /**
     * Returns an empty string if no context has been set. Otherwise two apps give
     * ["com.a","com.b"], and no apps give [].
     */
    public static String getInstalledAppString()
    {
        String retval = "";
        if(sContext == null)
            return retval;
        
        PackageManager packageManager = sContext.getPackageManager();
        List<ApplicationInfo> installedApplications =
                packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        JSONArray array = new JSONArray();
        for (ApplicationInfo info : installedApplications)
        {
            array.put(info.packageName);
        }
        retval = array.toString();
        return retval;
    }
}
