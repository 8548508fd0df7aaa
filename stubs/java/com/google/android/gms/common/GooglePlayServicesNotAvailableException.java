// Stand-in for Google Play services' GooglePlayServicesNotAvailableException. The stand-in services are
// always there, so nothing throws it.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
