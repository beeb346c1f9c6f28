/*
 * Checks the Kotlin helpers that NotificationParcelHelper.Companion exposes. The first test writes
 * a parcel by hand: an object header, then an int, a boolean and a string field, each preceded by
 * a header int whose high half is the payload size and whose low half is the field number. The
 * object header and the string's size are patched in once their lengths are known. The test then
 * reads the parcel back through the helpers and checks that a bad header is refused. The second
 * test checks the lenient formatter, map sizing and the class boxing helper.
 */
package app.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import safeparcel.ParcelParseException;

@RunWith(RobolectricTestRunner.class)
public class LibraryHelpersTest {
    private static final NotificationParcelHelper.Companion HELPERS = NotificationParcelHelper.Companion;

    @Test
    public void safeParcelFieldsReadBackAndABadHeaderIsRefused() {
        Parcel parcel = Parcel.obtain();
        // With 0xffff in the high half, the object's length is taken from the next int, which
        // starts as 0 and is patched at 489.
        parcel.writeInt(0x4f45 | (0xffff << 16));
        parcel.writeInt(0);
        int objectStart = parcel.dataPosition();
        parcel.writeInt(4 << 16 | 2);
        parcel.writeInt(7);
        parcel.writeInt(4 << 16 | 3);
        parcel.writeInt(1);
        // The string's field header position is remembered so its real byte size can be written
        // once the string is in the parcel.
        int stringHeader = parcel.dataPosition();
        parcel.writeInt(0);
        int stringStart = parcel.dataPosition();
        parcel.writeString("درس");
        int end = parcel.dataPosition();
        parcel.setDataPosition(stringHeader);
        // The field's size is the number of bytes writeString used, from stringStart to end; 4 is
        // the field number.
        parcel.writeInt(((end - stringStart) << 16) | 4);
        // The length slot is the int just before objectStart, and the length counts only the
        // fields after it.
        parcel.setDataPosition(objectStart - 4);
        parcel.writeInt(end - objectStart);
        parcel.setDataPosition(0);

        // validateObjectHeader reads the header and returns the position where the object ends,
        // which must be the end measured while writing.
        assertEquals(end, HELPERS.validateObjectHeader(parcel));
        // Each read is given the field header int read just before it, which tells the helper how
        // many bytes belong to the field.
        assertEquals(7, HELPERS.readInt(parcel, parcel.readInt()));
        assertTrue(HELPERS.readBoolean(parcel, parcel.readInt()));
        assertEquals("درس", HELPERS.readString(parcel, parcel.readInt()));
        HELPERS.ensureAtEnd(parcel, end);

        // Overwriting the first int with 0x1234 makes the header invalid; the error message must
        // quote that value in hex.
        parcel.setDataPosition(0);
        parcel.writeInt(0x1234);
        parcel.setDataPosition(0);
        try {
            HELPERS.validateObjectHeader(parcel);
            fail();
        } catch (ParcelParseException expected) {
            assertTrue(expected.getMessage().startsWith("Expected object header. Got 0x1234"));
        }
        parcel.recycle();
    }

    @Test
    public void formattingAndSizingHelpersComputeFromTheirInput() {
        // A template with more %s than arguments leaves the extra %s as it is.
        assertEquals("a 1 b %s", HELPERS.lenientFormat("a %s b %s", 1));
        // Arguments beyond the placeholders are appended in brackets, and null prints as "null".
        assertEquals("x null [2, 3]", HELPERS.lenientFormat("x %s", null, 2, 3));
        // 17 matches 12 / 0.75 + 1.
        assertEquals(17, HELPERS.mapCapacity(12));
        assertEquals(Integer.class, HELPERS.javaObjectType(kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(int.class)));
    }
}
