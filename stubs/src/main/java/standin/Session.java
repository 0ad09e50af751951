// Stand-in host: the connection between the client and the integrated server, and what the player is shown.
package standin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class Session {
    private static ServerPlayer serverPlayer;
    private static PrintStream out = System.out;
    private static final List<String> PACKETS = new ArrayList<>();
    private static final List<Runnable> TO_CLIENT = new ArrayList<>();

    private Session() {
    }

    public static void connect(ServerPlayer player, PrintStream output) {
        serverPlayer = player;
        out = output;
        TO_CLIENT.clear();
    }

    /** Messages to the client wait for the client's next tick, as the client handles its packets there. */
    public static void toClient(Runnable delivery) {
        TO_CLIENT.add(delivery);
    }

    public static void deliverToClient() {
        List<Runnable> deliveries = List.copyOf(TO_CLIENT);
        TO_CLIENT.clear();
        deliveries.forEach(Runnable::run);
    }

    public static ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    public static void show(Component message, boolean actionBar) {
        out.println((actionBar ? "[action bar] " : "[chat] ") + message.getString());
    }

    public static void logPacket(Object message) {
        PACKETS.add(message.getClass().getSimpleName());
    }

    public static List<String> packets() {
        return PACKETS;
    }
}
