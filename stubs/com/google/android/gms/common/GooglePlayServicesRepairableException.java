// Stand-in for Google Play services' exception (the Play services app is not on this device):
// declared by ProviderInstaller as in the real library; a missing app is reported as not available.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
