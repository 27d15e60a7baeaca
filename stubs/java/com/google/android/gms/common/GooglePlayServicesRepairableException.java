// Stand-in for Google Play services' exception: thrown when Play services need an update.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
