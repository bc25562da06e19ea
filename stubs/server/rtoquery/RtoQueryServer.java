/*
 * Stand-in for the app's backend, the RTO query server at https://rto-query.example:8443/rtoQuery/,
 * which can't be had here. It serves HTTPS with the key store rto-query.p12, answers lookups from
 * the data file records.tsv and guards each number with a captcha that it draws. Both files are
 * read from stubs/server/, so start it from the project's root:
 *     java stubs/server/rtoquery/RtoQueryServer.java
 */
package rtoquery;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RtoQueryServer {
    private static final String DIR = "stubs/server/";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** Number ("rc1/rc2" or the licence) to its record, a JSON object. */
    private final Map<String, String> records = new HashMap<String, String>();
    /** Numbers whose captcha has been answered. */
    private final Set<String> verified = Collections.synchronizedSet(new HashSet<String>());
    /** Hash of each captcha issued and not yet answered, to its number and its answer. */
    private final Map<String, String[]> captchas = Collections.synchronizedMap(new HashMap<String, String[]>());
    /** Notification tokens by gsfId. */
    private final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<String, String>());
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;

    public static void main(final String[] args) throws Exception {
        new RtoQueryServer().start();
        System.out.println("RTO query server stand-in at https://rto-query.example:8443/rtoQuery/");
    }

    public void start() throws IOException, GeneralSecurityException {
        for (final String line : Files.readAllLines(Paths.get(DIR + "records.tsv"), StandardCharsets.UTF_8)) {
            final int tab = line.indexOf('\t');
            if (tab >= 0) {
                records.put(line.substring(0, tab), line.substring(tab + 1));
            }
        }
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(DIR + "rto-query.p12"))) {
            keys.load(in, PASSWORD);
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/rtoQuery/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Only for tests: the answer to the captcha with this hash while it is open, else null. */
    public String answerFor(final String bitmapHash) {
        final String[] captcha = captchas.get(bitmapHash);
        return (captcha == null) ? null : captcha[1];
    }

    /** The notification token registered for this gsfId, or null. */
    public String tokenOf(final String gsfId) {
        return tokens.get(gsfId);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath().substring("/rtoQuery/".length());
        final String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String reply = null;
        if (path.startsWith("Authorize/")) {
            final String number = path.substring("Authorize/".length());
            reply = verified.contains(number) ? record(number) : captcha(number);
        } else if (path.startsWith("PendingSubmit/")) {
            reply = submit(path.substring("PendingSubmit/".length()), body);
        } else if (path.equals("Notification/tokenRegister")) {
            final String gsfId = field(body, "gsfId");
            tokens.put(gsfId, field(body, "token"));
            System.out.println("Notification token registered for gsfId " + gsfId);
            reply = "{\"status\": \"registered\"}";
        }
        final byte[] bytes = (reply == null ? "{}" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Checks a captcha answer. Each captcha can be answered once; a failed answer gets a new one. */
    private String submit(final String number, final String body) throws IOException {
        final String hash = field(body, "bitmapHash");
        final String[] captcha = (hash == null) ? null : captchas.remove(hash);
        if ((captcha != null) && captcha[0].equals(number) && captcha[1].equals(field(body, "captchaValue"))) {
            verified.add(number);
            return record(number);
        }
        return captcha(number);
    }

    /** The record of a number, or a null number field when there is none. */
    private String record(final String number) {
        final String record = records.get(number);
        return (record != null) ? record : "{\"" + numberField(number) + "\": null}";
    }

    /** Draws random characters, keeps the answer under the image's hash and returns the reply. */
    private String captcha(final String number) throws IOException {
        final StringBuilder answer = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            answer.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
        }
        final BufferedImage image = new BufferedImage(180, 60, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 180, 60);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 32));
        for (int i = 0; i < answer.length(); i++) {
            g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
            g.drawString(String.valueOf(answer.charAt(i)), 12 + (i * 32), 40 + random.nextInt(12));
        }
        g.dispose();
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        final String hash;
        try {
            final StringBuilder hex = new StringBuilder();
            for (final byte b : MessageDigest.getInstance("SHA-256").digest(png.toByteArray())) {
                hex.append(String.format("%02x", b));
            }
            hash = hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        captchas.put(hash, new String[]{number, answer.toString()});
        return "{\"" + numberField(number) + "\": null, \"bitmap\": \""
                + Base64.getEncoder().encodeToString(png.toByteArray()) + "\", \"bitmapHash\": \"" + hash + "\"}";
    }

    private static String numberField(final String number) {
        return number.contains("/") ? "registrationNo" : "licenseNumber";
    }

    /** A string field of a flat JSON object, or null when it is missing or not a string. */
    private static String field(final String json, final String name) {
        final Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }
}
