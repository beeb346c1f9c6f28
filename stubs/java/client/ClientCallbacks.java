// Stand-in for the Play-services connection callbacks type (empty).
package client;

public interface ClientCallbacks {
}
