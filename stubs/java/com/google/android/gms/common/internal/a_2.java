// Stand-in for the Play-services API client type (empty).
package com.google.android.gms.common.internal;

public interface a_2 {
}
