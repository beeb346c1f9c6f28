// Stand-in for the Play-services TaskCompletionSource: the task that its producer completes.
package k1;

public final class i_2 {
    public final r_2 a = new r_2();
}
