// Заглушка голосового сервера Lanlevik Lab: настоящий сервер (распознавание речи, языковая модель,
// синтез) здесь недоступен. Договор взят из вызовов приложения (ReportSender, TalkClient):
//   POST /report            JSON {report, json, device, sent_at} — сохраняет файл, отвечает текстом;
//   POST /talk?session&lang&mic  WAV PCM16 — JSON {ok, heard_text, reply_text, audio_url, audio_mode, timings, provider};
//   GET/HEAD /audio/<n>.wav, /stream/<n> — звук ответа.
// Тексты составляются из самой записи (длина, уровень, сессия, язык), звук ответа — из полученных сэмплов
// (запись, нормированная по пику и сыгранная задом наперёд).
// Запуск без сборки: java stubs/VoiceServer.java [порт] [file|stream]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VoiceServer {
    static final Map<String, byte[]> audio = new ConcurrentHashMap<>();
    static final Map<String, AtomicInteger> turns = new ConcurrentHashMap<>();
    static final AtomicInteger counter = new AtomicInteger();
    static Path reports;
    static boolean stream;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        stream = args.length > 1 && args[1].equals("stream");
        reports = Files.createTempDirectory("voice-reports");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/report", VoiceServer::report);
        server.createContext("/talk", VoiceServer::talk);
        server.createContext("/audio/", VoiceServer::serveAudio);
        server.createContext("/stream/", VoiceServer::serveAudio);
        server.start();
        System.out.println("Заглушка голосового сервера: http://127.0.0.1:" + port + " (звук: "
            + (stream ? "stream" : "file") + "), отчёты: " + reports);
    }

    static void report(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (!ex.getRequestMethod().equals("POST") || !body.startsWith("{") || !body.endsWith("}")
            || !body.matches("(?s).*\"report\"\\s*:.*") || !body.matches("(?s).*\"json\"\\s*:.*")) {
            send(ex, 400, "text/plain; charset=utf-8", "Ожидается JSON {report, json, device, sent_at}");
            return;
        }
        Path file = reports.resolve("report-" + counter.incrementAndGet() + ".json");
        Files.writeString(file, body);
        send(ex, 200, "text/plain; charset=utf-8",
            "Сохранён " + file.getFileName() + " (" + body.length() + " симв.) от " + field(body, "device"));
    }

    static void talk(HttpExchange ex) throws IOException {
        long t0 = System.nanoTime();
        byte[] wav = ex.getRequestBody().readAllBytes();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        short[] pcm;
        int rate;
        try {
            ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
            if (wav.length < 12 || !ascii(wav, 0).equals("RIFF") || !ascii(wav, 8).equals("WAVE"))
                throw new IllegalArgumentException("не RIFF/WAVE");
            int pos = 12, format = 0, bits = 0, channels = 1;
            rate = 0;
            pcm = null;
            while (pos + 8 <= wav.length && pcm == null) {
                String id = ascii(wav, pos);
                int size = b.getInt(pos + 4);
                if (id.equals("fmt ")) {
                    format = b.getShort(pos + 8); channels = b.getShort(pos + 10);
                    rate = b.getInt(pos + 12); bits = b.getShort(pos + 22);
                } else if (id.equals("data")) {
                    if (format != 1 || bits != 16) throw new IllegalArgumentException("нужен PCM 16 бит");
                    int n = Math.min(size, wav.length - pos - 8) / 2 / channels;
                    pcm = new short[n];
                    for (int i = 0; i < n; i++) pcm[i] = b.getShort(pos + 8 + i * 2 * channels);
                }
                pos += 8 + size;
            }
            if (pcm == null) throw new IllegalArgumentException("нет блока data");
        } catch (RuntimeException e) {
            send(ex, 200, "application/json", "{\"ok\": false, \"error\": " + quote("WAV не прочитан: " + e.getMessage()) + "}");
            return;
        }
        long analysed = System.nanoTime();

        int peak = 0, voiced = 0, frame = Math.max(1, rate / 50);
        double sum = 0, frameSum = 0;
        for (int i = 0; i < pcm.length; i++) {
            int v = pcm[i];
            peak = Math.max(peak, Math.abs(v));
            sum += (double) v * v;
            frameSum += (double) v * v;
            if ((i + 1) % frame == 0) {
                if (Math.sqrt(frameSum / frame) > 184) voiced++;   // выше −45 dBFS
                frameSum = 0;
            }
        }
        double seconds = pcm.length / (double) Math.max(1, rate);
        double rmsDb = dbfs(Math.sqrt(sum / Math.max(1, pcm.length)));
        String session = q.getOrDefault("session", "");
        String lang = q.getOrDefault("lang", "?");
        int turn = turns.computeIfAbsent(session, k -> new AtomicInteger()).incrementAndGet();
        String heard = String.format(Locale.US, "[%s] %.1f с звука, речь %.1f с, пик %.1f dBFS",
            lang, seconds, voiced * 0.02, dbfs(peak));
        String reply = String.format(Locale.US, "Сессия %s, реплика %d (микрофон %s): услышал %.1f с, средний уровень %.1f dBFS",
            session, turn, q.getOrDefault("mic", "?"), seconds, rmsDb);

        // Ответ голосом: та же запись задом наперёд, пик поднят до −3 dBFS.
        double gain = peak == 0 ? 1 : 0.7 * 32767 / peak;
        ByteBuffer out = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        out.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        out.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length * 2);
        for (int i = pcm.length - 1; i >= 0; i--) out.putShort((short) Math.round(pcm[i] * gain));
        String id = String.valueOf(counter.incrementAndGet());
        audio.put(id, out.array());
        long done = System.nanoTime();

        String url = stream ? "/stream/" + id : "/audio/" + id + ".wav";
        send(ex, 200, "application/json", "{\"ok\": true, \"heard_text\": " + quote(heard)
            + ", \"reply_text\": " + quote(reply) + ", \"audio_url\": " + quote(url)
            + ", \"audio_mode\": " + quote(stream ? "stream" : "file")
            + ", \"timings\": {\"analyse_ms\": " + (analysed - t0) / 1_000_000
            + ", \"voice_ms\": " + (done - analysed) / 1_000_000 + ", \"total_ms\": " + (done - t0) / 1_000_000 + "}"
            + ", \"provider\": \"stubs/VoiceServer\"}");
    }

    static void serveAudio(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] data = audio.get(path.substring(path.lastIndexOf('/') + 1).replace(".wav", ""));
        if (data == null) {
            send(ex, 404, "text/plain; charset=utf-8", "Нет такого звука: " + path);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(200, -1);
        } else {
            ex.sendResponseHeaders(200, data.length);
            ex.getResponseBody().write(data);
        }
        ex.close();
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) q.put(p.substring(0, eq), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "?";
    }

    static String ascii(byte[] b, int at) {
        return at + 4 <= b.length ? new String(b, at, 4, StandardCharsets.US_ASCII) : "";
    }

    static double dbfs(double amplitude) {
        return amplitude < 1 ? -96 : 20 * Math.log10(amplitude / 32767.0);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
