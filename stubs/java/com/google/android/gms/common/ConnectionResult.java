// Stand-in for the Play services connection failure; the stand-in client never fails to connect.
package com.google.android.gms.common;

public class ConnectionResult {
}
