// Stand-in for the Play-services connection failure listener type (empty).
package client;

public interface ClientFailureListener {
}
