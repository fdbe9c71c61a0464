/*
 * A small working replacement for the carspin service (on the user's laptop, not in this
 * repository): Api.kt's API on the JDK's HTTP server. Starting a spin writes each photo, in
 * number order, as a frame at most 800 wide. Start: java stubs/Service.java [port] [key]
 */
import com.sun.net.httpserver.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.imageio.ImageIO;

public class Service {
    static final List<Spin> spins = new CopyOnWriteArrayList<>();
    static File data;
    static String key;

    static class Spin {
        final String id = UUID.randomUUID().toString(), name;
        final File folder = new File(data, id);
        final TreeMap<Integer, File> photos = new TreeMap<>();
        volatile String status = "uploading", error;
        volatile int frames;

        Spin(String name) {
            this.name = name;
            folder.mkdirs();
        }

        File frame(Object number) {
            return new File(folder, "frame" + number + ".jpg");
        }

        String json(boolean whole) {
            String s = "{\"id\":" + quote(id) + ",\"name\":" + quote(name) + ",\"status\":" + quote(status)
                + ",\"progress\":" + (photos.isEmpty() ? 0.0 : (double) frames / photos.size());
            if (error != null) s += ",\"error\":" + quote(error);
            if (whole && status.equals("done")) {
                StringJoiner all = new StringJoiner(",", "[", "]");
                for (int i = 0; i < frames; i++) all.add(quote("/api/spins/" + id + "/frames/" + i));
                s += ",\"frames\":" + all;
            }
            return s + "}";
        }

        void make() {
            try {
                if (photos.size() < 8) throw new IOException("A spin needs at least 8 photos; it has " + photos.size() + ".");
                for (Map.Entry<Integer, File> photo : photos.entrySet()) {
                    BufferedImage in = ImageIO.read(photo.getValue());
                    if (in == null) throw new IOException("Photo " + photo.getKey() + " is not an image.");
                    int w = Math.min(800, in.getWidth()), h = in.getHeight() * w / in.getWidth();
                    BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                    out.createGraphics().drawImage(in, 0, 0, w, h, null);
                    ImageIO.write(out, "jpg", frame(frames));
                    frames++;
                }
                status = "done";
            } catch (IOException e) {
                error = e.getMessage();
                status = "failed";
            }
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
        String[] part = ex.getRequestURI().getPath().split("/");
        String route = ex.getRequestMethod() + " " + (part.length > 4 ? part[4] : part.length);
        byte[] body = ex.getRequestBody().readAllBytes();
        Spin spin = spins.stream().filter(s -> part.length > 3 && s.id.equals(part[3])).findFirst().orElse(null);
        if (!key.equals(ex.getRequestHeaders().getFirst("X-API-Key"))) {
            fail(ex, 401, "Not authenticated.");
        } else if (route.equals("POST 3")) {
            Matcher name = Pattern.compile("\"name\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(new String(body, "UTF-8"));
            if (name.find() && !name.group(1).isBlank()) {
                spin = new Spin(name.group(1).replaceAll("\\\\(.)", "$1"));
                spins.add(spin);
                send(ex, 200, "{\"id\":" + quote(spin.id) + "}");
            } else fail(ex, 422, "A spin needs a name.");
        } else if (route.equals("GET 3")) {
            String query = Objects.toString(ex.getRequestURI().getQuery(), "");
            int limit = query.matches("limit=\\d+") ? Integer.parseInt(query.substring(6)) : 100;
            List<Spin> all = List.copyOf(spins);
            StringJoiner list = new StringJoiner(",", "[", "]");
            for (int i = all.size() - 1; i >= 0 && all.size() - i <= limit; i--) list.add(all.get(i).json(false));
            send(ex, 200, list.toString());
        } else if (spin == null) {
            fail(ex, 404, "There is no spin " + (part.length > 3 ? part[3] : "") + ".");
        } else if (route.equals("GET 4")) {
            send(ex, 200, spin.json(true));
        } else if (route.equals("DELETE 4")) {
            spins.remove(spin);
            for (File f : spin.folder.listFiles()) f.delete();
            spin.folder.delete();
            send(ex, 200, "{}");
        } else if (route.equals("POST start")) {
            spin.status = "running";
            new Thread(spin::make).start();
            send(ex, 200, spin.json(false));
        } else if (route.equals("PUT photos") && part.length == 6) {
            String text = new String(body, "ISO-8859-1"), type = ex.getRequestHeaders().getFirst("Content-Type");
            int file = text.indexOf("name=\"file\""), start = text.indexOf("\r\n\r\n", file + 1) + 4;
            int end = text.indexOf("\r\n--" + String.valueOf(type).replaceAll(".*boundary=", ""), start);
            if (file < 0 || start < 4 || end < 0) {
                fail(ex, 422, "Send the photo as the multipart part named file.");
                return;
            }
            File photo = new File(spin.folder, "photo" + part[5]);
            Files.write(photo.toPath(), Arrays.copyOfRange(body, start, end));
            spin.photos.put(Integer.parseInt(part[5]), photo);
            send(ex, 200, "{}");
        } else if (route.equals("GET frames") && part.length == 6 && spin.frame(part[5]).exists()) {
            send(ex, 200, "image/jpeg", Files.readAllBytes(spin.frame(part[5]).toPath()));
        } else {
            fail(ex, 404, "Not found.");
        }
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    static void fail(HttpExchange ex, int code, String detail) throws IOException {
        send(ex, code, "{\"detail\":" + quote(detail) + "}");
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json", json.getBytes("UTF-8"));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
