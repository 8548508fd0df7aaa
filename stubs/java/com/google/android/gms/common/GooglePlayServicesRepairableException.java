// Stand-in for Google Play services' GooglePlayServicesRepairableException. The stand-in services are
// always there, so nothing throws it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
