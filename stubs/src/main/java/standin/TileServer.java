// Stand-in for the satellite tile server DownloadTilesTask fetches from: an HTTP server on 127.0.0.1, see below.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stands in for the satellite tile server behind https://api.mapbox.com/v4/mapbox.satellite/ (the
 * path DownloadTilesTask asks for: <z>/<x>/<y>.jpg70?access_token=...). It listens on 127.0.0.1
 * and answers each tile with a 256x256 PNG of one colour made from z/x/y (see colour), so every
 * tile differs; anything else gets 404.
 */
public class TileServer {
    private static final String PATH = "/v4/mapbox.satellite/";
    private static final Pattern TILE = Pattern.compile(Pattern.quote(PATH) + "(\\d+)/(\\d+)/(\\d+)\\.jpg70");
    private static final int SIZE = 256;

    private final HttpServer server;

    public TileServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The address to put in DownloadTilesTask.tileServerUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    /** The tile's colour as 0xRRGGBB. */
    public static int colour(int z, int x, int y) {
        return ((x * 71 + z * 13) & 0xff) << 16 | ((y * 53 + z * 29) & 0xff) << 8 | (z * 37 & 0xff);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Matcher m = TILE.matcher(exchange.getRequestURI().getPath());
        byte[] body;
        // The access_token query is never read and the body is PNG though the path says jpg70;
        // Mapbox checks the token and sends JPEG.
        if (m.matches()) {
            body = png(colour(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))));
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, body.length);
        } else {
            body = "Not Found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A SIZE x SIZE 8-bit RGB PNG filled with rgb: signature, IHDR, one IDAT, IEND. */
    private static byte[] png(int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
            byte[] row = new byte[1 + SIZE * 3]; // filter type 0, then the pixels
            for (int i = 1; i < row.length; i += 3) {
                row[i] = (byte) (rgb >> 16);
                row[i + 1] = (byte) (rgb >> 8);
                row[i + 2] = (byte) rgb;
            }
            for (int y = 0; y < SIZE; y++) {
                deflate.write(row);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(SIZE);
        h.writeInt(SIZE);
        h.write(new byte[] {8, 2, 0, 0, 0}); // bit depth 8, RGB, deflate, no filter method, no interlace
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
