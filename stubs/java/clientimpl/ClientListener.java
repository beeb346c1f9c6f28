// Stand-in for the Play-services client listener type (empty).
package clientimpl;

public interface ClientListener {
}
