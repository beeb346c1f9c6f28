// Stand-in for the Play-services Api: its client type (empty).
package com.google.android.gms.common.api;

public final class Api {
    private Api() {}

    public interface Client {
    }
}
