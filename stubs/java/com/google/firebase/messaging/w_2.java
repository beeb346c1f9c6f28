// Stand-in for the Play-services client settings type (empty).
package com.google.firebase.messaging;

public final class w_2 {
}
