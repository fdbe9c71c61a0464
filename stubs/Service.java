/*
 * A small working replacement for the carspin service, which runs on the user's laptop and is not
 * part of this repository. It answers the API that Api.kt calls, on the JDK's own HTTP server:
 * spins live in memory, their photos and frames in a temp folder, for the life of the process.
 * Starting a spin makes it in the background: each photo, in number order, is decoded and written
 * out scaled down as a frame. Start it with: java stubs/Service.java [port] [key]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class Service {
    static final int FEWEST = 8, WIDTH = 800;
    static final List<Spin> spins = new CopyOnWriteArrayList<>();
    static File data;
    static String key;

    static class Spin {
        final String id = UUID.randomUUID().toString();
        final File folder = new File(data, id);
        final TreeMap<Integer, File> photos = new TreeMap<>();
        final String name;
        volatile String status = "uploading", error;
        volatile int frames;

        Spin(String name) {
            this.name = name;
            folder.mkdirs();
        }

        String json(boolean whole) {
            int count = photos.size();
            String s = "{\"id\":" + quote(id) + ",\"name\":" + quote(name) + ",\"status\":" + quote(status)
                + ",\"progress\":" + (count == 0 ? 0.0 : (double) frames / count);
            if (error != null) s += ",\"error\":" + quote(error);
            if (whole && status.equals("done")) {
                StringJoiner all = new StringJoiner(",", "[", "]");
                for (int i = 0; i < frames; i++) all.add(quote("/api/spins/" + id + "/frames/" + i));
                s += ",\"frames\":" + all;
            }
            return s + "}";
        }

        // Decodes each photo in number order and writes it out, at most WIDTH wide, as a frame.
        void make() {
            try {
                if (photos.size() < FEWEST)
                    throw new IOException("A spin needs at least " + FEWEST + " photos; it has " + photos.size() + ".");
                for (Map.Entry<Integer, File> photo : photos.entrySet()) {
                    BufferedImage in = ImageIO.read(photo.getValue());
                    if (in == null) throw new IOException("Photo " + photo.getKey() + " is not an image.");
                    int w = Math.min(WIDTH, in.getWidth()), h = in.getHeight() * w / in.getWidth();
                    BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                    out.createGraphics().drawImage(in, 0, 0, w, h, null);
                    ImageIO.write(out, "jpg", new File(folder, "frame" + frames + ".jpg"));
                    frames++;
                }
                status = "done";
            } catch (IOException e) {
                error = e.getMessage();
                status = "failed";
            }
        }
    }

    static class Answer extends Exception {
        final int code;

        Answer(int code, String detail) {
            super(detail);
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        key = args.length > 1 ? args[1] : UUID.randomUUID().toString();
        data = Files.createTempDirectory("carspin").toFile();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", Service::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("carspin stand-in at http://localhost:" + port + " with API key " + key);
    }

    static void serve(HttpExchange ex) throws IOException {
        try {
            if (!key.equals(ex.getRequestHeaders().getFirst("X-API-Key"))) throw new Answer(401, "Not authenticated.");
            String[] part = ex.getRequestURI().getPath().substring("/api/".length()).split("/");
            String method = ex.getRequestMethod();
            if (!part[0].equals("spins")) throw new Answer(404, "Not found.");
            if (part.length == 1) {
                if (method.equals("POST")) {
                    String name = field(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "name");
                    if (name == null || name.isBlank()) throw new Answer(422, "A spin needs a name.");
                    Spin spin = new Spin(name);
                    spins.add(spin);
                    send(ex, 200, "application/json", ("{\"id\":" + quote(spin.id) + "}").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String query = Objects.toString(ex.getRequestURI().getQuery(), "");
                Matcher m = Pattern.compile("(^|&)limit=(\\d+)").matcher(query);
                int limit = m.find() ? Integer.parseInt(m.group(2)) : 100;
                StringJoiner list = new StringJoiner(",", "[", "]");
                List<Spin> newest = new ArrayList<>(spins);
                Collections.reverse(newest);
                newest.stream().limit(limit).forEach(s -> list.add(s.json(false)));
                json(ex, list.toString());
                return;
            }
            Spin spin = spins.stream().filter(s -> s.id.equals(part[1])).findFirst()
                .orElseThrow(() -> new Answer(404, "There is no spin " + part[1] + "."));
            String route = method + " " + (part.length > 2 ? part[2] : "");
            if (route.equals("GET ")) {
                json(ex, spin.json(true));
            } else if (route.equals("DELETE ")) {
                if (spin.status.equals("running")) throw new Answer(409, "The spin is still being made.");
                spins.remove(spin);
                for (File f : Objects.requireNonNull(spin.folder.listFiles())) f.delete();
                spin.folder.delete();
                json(ex, "{}");
            } else if (route.equals("POST start")) {
                spin.status = "running";
                new Thread(spin::make).start();
                json(ex, spin.json(false));
            } else if (route.equals("PUT photos") && part.length == 4) {
                byte[] photo = filePart(ex);
                File file = new File(spin.folder, "photo" + part[3]);
                Files.write(file.toPath(), photo);
                synchronized (spin.photos) {
                    spin.photos.put(Integer.parseInt(part[3]), file);
                }
                json(ex, "{}");
            } else if (route.equals("GET frames") && part.length == 4 && spin.status.equals("done")) {
                File frame = new File(spin.folder, "frame" + Integer.parseInt(part[3]) + ".jpg");
                if (!frame.exists()) throw new Answer(404, "There is no such frame.");
                send(ex, 200, "image/jpeg", Files.readAllBytes(frame.toPath()));
            } else {
                throw new Answer(404, "Not found.");
            }
        } catch (Answer a) {
            json(ex, a.code, "{\"detail\":" + quote(a.getMessage()) + "}");
        } catch (RuntimeException e) {
            json(ex, 400, "{\"detail\":" + quote("The request is not understood: " + e) + "}");
        }
    }

    // The bytes of the multipart part named "file", between its blank line and the next boundary.
    static byte[] filePart(HttpExchange ex) throws IOException, Answer {
        String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
        int at = type.indexOf("boundary=");
        if (at < 0) throw new Answer(400, "The photo must be sent as multipart/form-data.");
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] edge = ("\r\n--" + type.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("name=\"file\"");
        int start = text.indexOf("\r\n\r\n", Math.max(name, 0)) + 4;
        int end = text.indexOf(new String(edge, StandardCharsets.ISO_8859_1), start);
        if (name < 0 || start < 4 || end < 0) throw new Answer(422, "The request has no part named file.");
        return Arrays.copyOfRange(body, start, end);
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static void json(HttpExchange ex, String body) throws IOException {
        json(ex, 200, body);
    }

    static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
