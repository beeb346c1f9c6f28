// Stand-in for the Play-services safe-parcel reader's parse error.
package safeparcel;

import android.os.Parcel;

public final class ParcelParseException extends RuntimeException {
    public ParcelParseException(String message, Parcel parcel) {
        super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
    }
}
