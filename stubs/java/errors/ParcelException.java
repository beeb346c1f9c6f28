// Stand-in for Kotlin's NoWhenBranchMatchedException (kotlin-stdlib): an enum value no branch matches.
package errors;

import kotlin.NoWhenBranchMatchedException;

public final class ParcelException extends NoWhenBranchMatchedException {
}
