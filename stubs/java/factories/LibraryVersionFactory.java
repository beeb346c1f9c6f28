// Stand-in for the Firebase platform's factory that makes a LibraryVersion from an extractor.
package factories;

import android.content.Context;

import data.LibraryVersion;
import versions.VersionExtractor;

public final class LibraryVersionFactory extends InstanceFactory {
    public final String name;
    public final VersionExtractor extractor;

    public LibraryVersionFactory(int kind, String name, VersionExtractor extractor) {
        super(kind, null);
        this.name = name;
        this.extractor = extractor;
    }

    @Override
    public Object create(Context context) {
        return new LibraryVersion(name, extractor.extract(context));
    }
}
