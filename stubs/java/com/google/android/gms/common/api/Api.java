// Stand-in for a Play services API handle added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}
