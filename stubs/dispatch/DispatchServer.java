// STAND-IN for the taxi company's dispatch server, which can't be had here (see below and the README).
package dispatch;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

/**
 * STAND-IN for the taxi company's dispatch server, which can't be had here: a small working
 * replacement that the driver app reaches on 127.0.0.1. It answers the app's messages on the
 * request port (9732) from its own data file of taxis, and pushes call offers, fare requests and
 * messages typed on its console to the app's push client on the push port (9733).
 *
 * Start: java stubs/dispatch/DispatchServer.java [data file, default stubs/taxis.csv]
 */
public class DispatchServer {
    static final long TWO_HOURS = 2 * 60 * 60 * 1000L;

    static class Taxi {
        String id, password, name, phone, barred, caravan, pet, pos;
        String stand;          // the stand it is queued at, or null
        boolean ride;          // an accepted call whose fare has not come
        final List<String> records = new ArrayList<>();
    }

    final File data;
    final int requestPort, pushPort;
    final Map<String, Taxi> taxis = new LinkedHashMap<>();
    final Map<String, List<String>> stands = new LinkedHashMap<>();
    final Map<String, List<Long>> standCalls = new LinkedHashMap<>();
    final Map<String, Socket> channels = new ConcurrentHashMap<>();
    final List<Thread> listeners = new ArrayList<>();
    ServerSocket requests, pushes;

    public DispatchServer(File data, int requestPort, int pushPort) throws IOException {
        this.data = data;
        this.requestPort = requestPort;
        this.pushPort = pushPort;
        // taxi,password,name,phone,barred,caravan,pet,pos; lines starting with # are comments
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split(",", -1);
            if (line.startsWith("#") || f.length < 8) continue;
            Taxi t = new Taxi();
            t.id = f[0]; t.password = f[1]; t.name = f[2]; t.phone = f[3];
            t.barred = f[4]; t.caravan = f[5]; t.pet = f[6]; t.pos = f[7];
            taxis.put(t.id, t);
        }
    }

    public static void main(String[] args) throws Exception {
        DispatchServer server = new DispatchServer(new File(args.length > 0 ? args[0] : "stubs/taxis.csv"), 9732, 9733);
        server.start();
        System.out.println("dispatch stand-in on 127.0.0.1:9732, pushes on 9733");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            System.out.println(server.command(line));
        }
    }

    public void start() throws IOException {
        requests = new ServerSocket(requestPort, 50, InetAddress.getLoopbackAddress());
        pushes = new ServerSocket(pushPort, 50, InetAddress.getLoopbackAddress());
        accept(requests, false);
        accept(pushes, true);
    }

    public void stop() throws IOException, InterruptedException {
        requests.close();
        pushes.close();
        for (Socket s : channels.values()) s.close();
        // a listener blocked in accept releases its port only when it returns
        for (Thread listener : listeners) listener.join();
    }

    void accept(final ServerSocket listener, final boolean push) {
        Thread thread = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket s = listener.accept();
                    new Thread(() -> {
                        if (push) join(s); else serve(s);
                    }).start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        listeners.add(thread);
        thread.start();
    }

    // A push client sends its channel and a line end, then only listens.
    void join(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String channel = in.readLine();
            if (channel == null) return;
            channels.put(channel, s);
            while (in.readLine() != null) { }
            channels.remove(channel, s);
        } catch (IOException e) {
            // the client went away
        }
    }

    void serve(Socket s) {
        try (Socket socket = s) {
            String reply = handle(read(socket).trim());
            if (reply != null) {
                OutputStream out = socket.getOutputStream();
                out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("request failed: " + e);
        }
    }

    // The app's messages have no line end: a message is what comes until the client pauses.
    static String read(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        s.setSoTimeout(15000);
        int n = in.read(buf);
        s.setSoTimeout(150);
        while (n > 0) {
            got.write(buf, 0, n);
            try {
                n = in.read(buf);
            } catch (SocketTimeoutException e) {
                break;
            }
        }
        return got.toString(StandardCharsets.UTF_8);
    }

    synchronized String handle(String message) throws IOException {
        String[] f = message.split(",", 4);
        Taxi t = f.length > 1 ? taxis.get(f[1]) : null;
        switch (f[0]) {
            case "7":
                if (t == null || f.length < 3 || !f[2].equals(t.password)) return "[{\"type\":\"0\"}]";
                if (t.barred.equals("1")) return "[{\"type\":\"8\"}]";
                return "[{\"type\":\"7\",\"n\":" + quote(t.name) + ",\"p\":" + quote(t.phone) + "}]";
            case "22":
                return stands();
            case "40":
                if (t == null || f.length < 4) return null;
                leaveStand(t);
                List<String> queue = stands.computeIfAbsent(f[2], k -> new ArrayList<>());
                queue.add(Math.max(0, Math.min(Integer.parseInt(f[3]) - 1, queue.size())), t.id);
                t.stand = f[2];
                return null;
            case "46":
                if (t == null || f.length < 3) return "[{\"type\":\"46\",\"status\":\"fail\"}]";
                t.password = f[2];
                save();
                return "[{\"type\":\"46\",\"status\":\"ok\"}]";
            case "65":
                if (t == null) return null;
                return "{\"caravan\":" + quote(t.caravan) + ",\"pos\":" + quote(t.pos) + ",\"pet\":" + quote(t.pet) + "}";
            case "49":
                if (t == null || f.length < 3) return null;
                String flags = new String(Base64.getMimeDecoder().decode(f[2]), StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("\"(caravan|pet|pos)\":(\\d)").matcher(flags);
                while (m.find()) {
                    if (m.group(1).equals("caravan")) t.caravan = m.group(2);
                    if (m.group(1).equals("pet")) t.pet = m.group(2);
                    if (m.group(1).equals("pos")) t.pos = m.group(2);
                }
                save();
                return null;
            case "50":
                if (t == null || f.length < 3) return null;
                record(t, "accept " + f[2]);
                if (t.stand != null) {
                    standCalls.computeIfAbsent(t.stand, k -> new ArrayList<>()).add(System.currentTimeMillis());
                    leaveStand(t);
                }
                t.ride = true;
                return null;
            case "51":
                if (t == null || f.length < 3) return null;
                record(t, "reject " + f[2]);
                return null;
            case "52":
                if (t == null || f.length < 4) return null;
                record(t, "fare " + f[2] + " pos " + f[3]);
                t.ride = false;
                return null;
            default:
                System.out.println("unknown message: " + message);
                return null;
        }
    }

    // Base64 of the zlib-compressed array of {s stand, t taxis, ft first taxi, sc calls in 2 hours}
    String stands() throws IOException {
        StringBuilder json = new StringBuilder("[");
        long since = System.currentTimeMillis() - TWO_HOURS;
        for (Map.Entry<String, List<String>> stand : stands.entrySet()) {
            List<String> queue = stand.getValue();
            int calls = 0;
            for (long at : standCalls.getOrDefault(stand.getKey(), new ArrayList<>())) {
                if (at >= since) calls++;
            }
            if (json.length() > 1) json.append(',');
            json.append("{\"s\":").append(quote(stand.getKey()))
                .append(",\"t\":\"").append(queue.size())
                .append("\",\"ft\":").append(quote(queue.isEmpty() ? "" : queue.get(0)))
                .append(",\"sc\":\"").append(calls).append("\"}");
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
            z.write(json.append(']').toString().getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(zipped.toByteArray());
    }

    void leaveStand(Taxi t) {
        if (t.stand != null) stands.get(t.stand).remove(t.id);
        t.stand = null;
    }

    void record(Taxi t, String what) {
        t.records.add(what);
        System.out.println("taxi " + t.id + ": " + what);
    }

    public synchronized List<String> records(String taxi) {
        return new ArrayList<>(taxis.get(taxi).records);
    }

    void save() throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("#")) lines.add(line);
        }
        for (Taxi t : taxis.values()) {
            lines.add(String.join(",", t.id, t.password, t.name, t.phone, t.barred, t.caravan, t.pet, t.pos));
        }
        Files.write(data.toPath(), lines, StandardCharsets.UTF_8);
    }

    /**
     * A console line:
     *   call TAXI name|address|number|area|destination|comments|zone|mobile (mobile 1 or 0)
     *   fare TAXI
     *   msg TAXI|all text
     */
    public synchronized String command(String line) {
        String[] c = line.trim().split(" ", 3);
        Taxi t = c.length > 1 ? taxis.get(c[1]) : null;
        if (c[0].equals("msg") && c.length == 3) {
            String payload = "[{\"type\":\"32\",\"m\":" + quote(c[2]) + "}]";
            if (!c[1].equals("all")) return push(c[1], payload);
            for (String channel : channels.keySet()) push(channel, payload);
            return "sent to " + channels.size() + " taxis";
        }
        if (t == null) return "usage: call TAXI name|address|number|area|destination|comments|zone|mobile, fare TAXI, msg TAXI|all text";
        if (c[0].equals("fare")) return push(t.id, "[{\"type\":\"31\"}]");
        if (c[0].equals("call") && c.length == 3) {
            String[] d = (c[2] + "||||||||").split("\\|", -1);
            String state = t.ride ? "FULL" : t.stand != null ? "STAND" : "FREE";
            return push(t.id, "[{\"type\":\"30\",\"f\":\"" + state + "\",\"n\":" + quote(d[0]) + ",\"a\":" + quote(d[1])
                    + ",\"no\":" + quote(d[2]) + ",\"ar\":" + quote(d[3]) + ",\"d\":" + quote(d[4]) + ",\"c\":" + quote(d[5])
                    + ",\"z\":" + quote(d[6]) + ",\"m\":" + quote(d[7].equals("1") ? "1" : "0") + "}]");
        }
        return "unknown command";
    }

    String push(String channel, String payload) {
        Socket s = channels.get(channel);
        if (s == null) return "taxi " + channel + " is not connected";
        try {
            PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
            out.print(channel + ":" + payload + "\n");
            out.flush();
            return "pushed to " + channel + ": " + payload;
        } catch (IOException e) {
            return "push failed: " + e;
        }
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
