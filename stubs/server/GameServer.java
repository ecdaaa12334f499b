// Stand-in for the game's online server, which is not rebuilt here. It serves on localhost, port 80
// unless another is given: the music shop's list of ten songs and the songs (small MIDI files),
// score uploads ranked among the earlier ones (kept while it runs), and invites.
// Start it with: java stubs/server/GameServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class GameServer {

    public static final int SONGS = 10;

    private final HttpServer server;
    private final List<String[]> scores = new ArrayList<>();

    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/musicRev/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        new GameServer(port);
        System.out.println("Game server stand-in on http://localhost:" + port + "/musicRev/");
    }

    /** A one-note MIDI file, the note differing from song to song. */
    public static byte[] song(int index) {
        byte note = (byte) (60 + index);
        return new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 12,
            0, (byte) 0x90, note, 64, 96, (byte) 0x80, note, 64, 0, (byte) 0xFF, 0x2F, 0};
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/musicRev/".length());
        String[] lines;
        try (InputStream in = exchange.getRequestBody()) {
            lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n", -1);
        }
        byte[] body;
        if (path.equals("list.xml")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<songs>\n");
            for (int i = 0; i < SONGS; i++) {
                xml.append("<song url=\"song").append(i).append(".mid\">song ").append(i + 1).append("</song>\n");
            }
            body = xml.append("</songs>\n").toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.matches("song\\d+\\.mid") && Integer.parseInt(path.replaceAll("\\D", "")) < SONGS) {
            body = song(Integer.parseInt(path.replaceAll("\\D", "")));
        } else if (path.equals("score") && lines.length >= 3) {
            body = score(lines[0], lines[1], lines[2]).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("invite") && lines.length >= 2) {
            body = (lines[0].trim().isEmpty() ? "false|no phone number given"
                : "true|invitation sent to " + lines[0].trim()).getBytes(StandardCharsets.UTF_8);
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Ranks the upload below the earlier ones with the same or a higher score. */
    private synchronized String score(String name, String score, String rows) {
        int value;
        int shown;
        try {
            value = Integer.parseInt(score.trim());
            shown = Integer.parseInt(rows.trim());
        } catch (NumberFormatException e) {
            return "false|bad score";
        }
        String player = name.trim().isEmpty() ? "player" : name.trim();
        int rank = 0;
        while (rank < scores.size() && Integer.parseInt(scores.get(rank)[1]) >= value) {
            rank++;
        }
        scores.add(rank, new String[]{player, String.valueOf(value)});
        StringBuilder answer = new StringBuilder("true|score uploaded\nrank|" + (rank + 1));
        for (int i = 0; i < Math.min(shown, scores.size()); i++) {
            answer.append('\n').append(scores.get(i)[0]).append('|').append(scores.get(i)[1]);
        }
        return answer.toString();
    }
}
