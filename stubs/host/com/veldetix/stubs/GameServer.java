// Stand-in for the game server (games.example): a loopback HTTP server serving a folder of a small
// game (stubs/game). A request for <pack>.zip where <pack> is a folder gets that folder zipped; a
// request for md5.json that is no file gets the MD5 of each pack (key of version.json) beside it.
// The start command and the tests resolve games.example to this machine with -Djdk.net.hosts.file
// (stubs/hosts).
package com.veldetix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameServer {
    /** The folder of the game that ships with the project. */
    public static final File GAME = new File("stubs/game");

    private final HttpServer mServer;
    private final File mRoot;
    private final List<String> mRequests = new CopyOnWriteArrayList<>();

    /** Serves root on port 80 (the game's URLs are http://games.example/) of games.example's address. */
    public GameServer(File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("games.example"), 80), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The paths asked for so far, in order. */
    public List<String> requests() {
        return mRequests;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        mRequests.add(path);
        byte[] body;
        try {
            body = read(new File(mRoot, path));
        } catch (IOException | JSONException | NoSuchAlgorithmException e) {
            body = null;
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] read(File file) throws IOException, JSONException, NoSuchAlgorithmException {
        if (file.isFile()) {
            return Files.readAllBytes(file.toPath());
        }
        String name = file.getName();
        File pack = new File(file.getParentFile(), name.replaceAll("\\.zip$", ""));
        if (name.endsWith(".zip") && pack.isDirectory()) {
            return zip(pack.toPath());
        }
        if (name.equals("md5.json")) {
            JSONObject versions = new JSONObject(new String(read(new File(file.getParentFile(), "version.json")), StandardCharsets.UTF_8));
            JSONObject md5 = new JSONObject();
            for (Iterator<String> it = versions.keys(); it.hasNext(); ) {
                String key = it.next();
                byte[] zip = read(new File(file.getParentFile(), key + ".zip"));
                if (zip == null) {
                    continue;
                }
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(zip)) {
                    hex.append(String.format("%02x", b));
                }
                md5.put(key, hex.toString());
            }
            return md5.toString().getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    private static byte[] zip(Path dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(dir)) {
            for (Path file : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                ZipEntry entry = new ZipEntry(dir.relativize(file).toString().replace(File.separatorChar, '/'));
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
