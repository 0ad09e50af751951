// Stand-in host: a block entity whose contents the game's put and show commands reach.
package standin;

public interface Contents {
    void put(String kind, String id, long amount);

    String show();
}
