// Stand-in for the Play-services client settings type (empty).
package com.google.android.gms.common.internal;

public final class ClientSettings {
}
