/*
 * STAND-IN for the MSS scope device, a host that can't be had here. Not the device's firmware:
 * a small program that lets the app's own link code run against 127.0.0.1.
 *
 *   java stubs/mss-device/MssDevice.java [jpeg]
 *
 * Command port 8051: each request packet (status GET_REQ 1 or SET_REQ 2) with a good tail is
 * answered at once by its ack, the same packet with status + 2 and a new tail, and printed as
 * "command <category> <type>". Packet layout:
 * [0]=100 [1]=device id [2]=status [3]=category [4]=type [5]=body length n, n body bytes, then
 * the low byte of the sum of all bytes before it and its complement.
 * Image port 8061: while a client is connected, the JPEG (default: the app's skin sample) is
 * sent as frames, "@@SIZE" + 6 ASCII digits + 1 byte + the JPEG, five times a second.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MssDevice {
    static final int IMAGE_PORT = 8061;
    static final int COMMAND_PORT = 8051;
    static final int START_CODE = 100;

    public static void main(String[] args) throws IOException {
        String jpeg = args.length > 0 ? args[0] : "src/main/assets/skin_sample/skintexture.jpg";
        byte[] image = Files.readAllBytes(Paths.get(jpeg));
        InetAddress local = InetAddress.getByName("127.0.0.1");
        ServerSocket imageServer = new ServerSocket(IMAGE_PORT, 4, local);
        ServerSocket commandServer = new ServerSocket(COMMAND_PORT, 4, local);
        System.out.println("MSS device stand-in on 127.0.0.1:" + IMAGE_PORT + "/" + COMMAND_PORT);
        new Thread(() -> accept(commandServer, null)).start();
        accept(imageServer, image);
    }

    static void accept(ServerSocket server, byte[] image) {
        while (true) {
            try {
                Socket client = server.accept();
                client.setTcpNoDelay(true);
                new Thread(() -> {
                    try (Socket s = client) {
                        if (image != null) streamFrames(s.getOutputStream(), image);
                        else answerCommands(s.getInputStream(), s.getOutputStream());
                    } catch (IOException e) {
                        // the app closed the link
                    }
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    static void streamFrames(OutputStream out, byte[] image) throws IOException {
        byte[] header = String.format("@@SIZE%06d ", image.length).getBytes(StandardCharsets.US_ASCII);
        while (true) {
            out.write(header);
            out.write(image);
            out.flush();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static void answerCommands(InputStream input, OutputStream out) throws IOException {
        DataInputStream in = new DataInputStream(input);
        while (true) {
            int b = in.read();
            if (b < 0) return;
            if (b != START_CODE) continue;
            byte[] header = new byte[6];
            header[0] = (byte) b;
            in.readFully(header, 1, 5);
            byte[] packet = new byte[6 + (header[5] & 0xff) + 2];
            System.arraycopy(header, 0, packet, 0, 6);
            in.readFully(packet, 6, packet.length - 6);
            int status = packet[2];
            if (!goodTail(packet) || (status != 1 && status != 2)) continue;
            System.out.println("command " + packet[3] + " " + packet[4]);
            packet[2] = (byte) (status + 2);
            setTail(packet);
            out.write(packet);
            out.flush();
        }
    }

    static int sum(byte[] packet) {
        int sum = 0;
        for (int i = 0; i < packet.length - 2; i++) sum += packet[i] & 0xff;
        return sum;
    }

    static boolean goodTail(byte[] packet) {
        int sum = sum(packet);
        return (packet[packet.length - 2] & 0xff) == (sum & 0xff)
            && (packet[packet.length - 1] & 0xff) == (~sum & 0xff);
    }

    static void setTail(byte[] packet) {
        int sum = sum(packet);
        packet[packet.length - 2] = (byte) sum;
        packet[packet.length - 1] = (byte) ~sum;
    }
}
