// Stand-in for the unit's Wi-Fi bootloader at 192.168.4.1:8000 (a device): a TCP server on 127.0.0.1, see below.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the main unit's Wi-Fi bootloader, which the app reaches on the unit's "PronavWifi"
 * hotspot at 192.168.4.1:8000 (HexFileTransfer). It listens on 127.0.0.1 and speaks the same
 * protocol: "Connected\0" is answered with "bootstart:<version>", "FileStart\0" with "pn1111",
 * each 44-byte record with "n" (or "e" while told to refuse), and "FileEnd\0" ends the session.
 * It can be told to answer "Connected\0" with another line.
 * It keeps the bytes of the records it accepted.
 */
public class WifiBootloader implements Closeable {
    private final ServerSocket server;
    private volatile String handshake;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile boolean refuse;
    private volatile boolean fileEnd;

    public WifiBootloader(String version) throws IOException {
        handshake = "bootstart:" + version;
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "wifi-bootloader");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void refuseRecords(boolean refuse) {
        this.refuse = refuse;
    }

    /** The line "Connected\0" is answered with. */
    public void answerConnected(String line) {
        handshake = line;
    }

    public synchronized byte[] getReceived() {
        return received.toByteArray();
    }

    public boolean gotFileEnd() {
        return fileEnd;
    }

    private void serve() {
        try (Socket socket = server.accept()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            if (!"Connected\0".equals(read(in, 10))) return;
            out.write((handshake + "\n").getBytes(StandardCharsets.US_ASCII));
            if (!"FileStart\0".equals(read(in, 10))) return;
            out.write("pn1111\n".getBytes(StandardCharsets.US_ASCII));
            while (true) {
                byte[] record = in.readNBytes(44);
                if (record.length < 44) {
                    fileEnd = "FileEnd\0".equals(new String(record, StandardCharsets.US_ASCII));
                    return;
                }
                if (!refuse) {
                    synchronized (this) {
                        received.write(record);
                    }
                }
                out.write((refuse ? "e\n" : "n\n").getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String read(DataInputStream in, int length) throws IOException {
        return new String(in.readNBytes(length), StandardCharsets.US_ASCII);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
