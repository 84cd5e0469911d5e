// Stand-in for the VR headset: a plain device that speaks the ADB protocol as a device, over TCP
// (listen) or over any pair of streams (serve, which the USB stand-in uses). It authenticates the
// app's RSA key, accepting a new key as a person tapping Allow would, and answers the services the
// app opens from the state it keeps: a file store filled by sync pushes, installed packages,
// properties, settings and the screen's power state. Only what the app uses is there.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

public class Headset {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257;
    static final int MAX_DATA = 4096;
    // DigestInfo of SHA-1: the app signs the token as if it were a SHA-1 digest.
    static final byte[] SHA1_PREFIX = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Set<String> packages = Collections.synchronizedSet(new TreeSet<>());
    /** Packages held under another signature: installing them again fails as incompatible. */
    public final Set<String> foreignSigned = Collections.synchronizedSet(new TreeSet<>());
    public final Map<String, String> props = new ConcurrentHashMap<>();
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    /** Every service the app opened, in order. */
    public final List<String> opened = Collections.synchronizedList(new ArrayList<>());
    /** Keys the person allowed; each new one is one tap on Allow. */
    public final List<PublicKey> allowedKeys = Collections.synchronizedList(new ArrayList<>());
    public volatile boolean awake = true;
    public volatile String address = "127.0.0.1";
    private ServerSocket server;

    public Headset(String... systemPackages) {
        packages.addAll(Arrays.asList(systemPackages));
        props.put("ro.product.model", "Headset stand-in");
    }

    /** Accepts ADB connections on this machine's loopback address. */
    public Headset listen(int port) throws IOException {
        server = new ServerSocket(port, 8, InetAddress.getByName(address));
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    daemon(() -> {
                        try (Socket s = socket) {
                            serve(s.getInputStream(), s.getOutputStream());
                        } catch (IOException ignored) {
                        }
                    });
                }
            } catch (IOException closed) {
            }
        });
        return this;
    }

    public void close() throws IOException {
        if (server != null) server.close();
    }

    /** The device's side of one ADB link, until the app closes it. */
    public void serve(InputStream input, OutputStream out) throws IOException {
        DataInputStream in = new DataInputStream(input);
        byte[] token = new byte[20];
        new SecureRandom().nextBytes(token);
        Map<Integer, Sync> syncs = new HashMap<>();
        int nextId = 1;
        byte[] header = new byte[24];
        while (true) {
            in.readFully(header);
            ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int command = h.getInt(), arg0 = h.getInt(), arg1 = h.getInt(), length = h.getInt();
            byte[] payload = new byte[length];
            in.readFully(payload);
            if (command == CNXN) {
                send(out, AUTH, 1, 0, token);
            } else if (command == AUTH && arg0 == 2 && signedByAllowedKey(payload, token)
                    || command == AUTH && arg0 == 3 && allow(payload)) {
                send(out, CNXN, 0x01000000, MAX_DATA, "device::ro.product.model=stand-in;\0".getBytes(StandardCharsets.UTF_8));
            } else if (command == AUTH) {
                new SecureRandom().nextBytes(token);
                send(out, AUTH, 1, 0, token);
            } else if (command == OPEN) {
                String service = new String(payload, StandardCharsets.UTF_8).replace("\0", "");
                opened.add(service);
                int id = nextId++;
                // A device takes a moment to start a service; the app's library only waits for
                // the answer after it has sent OPEN, so an instant answer could come too early.
                sleep(20);
                send(out, OKAY, id, arg0, new byte[0]);
                if (service.equals("sync:")) {
                    syncs.put(id, new Sync());
                } else {
                    byte[] answer = answer(service).getBytes(StandardCharsets.UTF_8);
                    // A device's adbd splits output into WRTE packets no larger than the peer's
                    // maximum payload and waits for an OKAY after each one; this stub sends the
                    // whole answer as one WRTE at once.
                    if (answer.length > 0) send(out, WRTE, id, arg0, answer);
                    // The command's process ends a moment after its output, and then its stream
                    // closes (the app's library drops output that its close overtakes).
                    int remote = arg0;
                    daemon(() -> {
                        sleep(50);
                        try {
                            send(out, CLSE, id, remote, new byte[0]);
                        } catch (IOException closed) {
                        }
                    });
                }
            } else if (command == WRTE && syncs.containsKey(arg1)) {
                send(out, OKAY, arg1, arg0, new byte[0]);
                syncs.get(arg1).receive(payload, out, arg1, arg0);
            } else if (command == CLSE) {
                syncs.remove(arg1);
            }
        }
    }

    static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void send(OutputStream out, int command, int arg0, int arg1, byte[] payload) throws IOException {
        int checksum = 0;
        for (byte b : payload) checksum += b & 0xff;
        ByteBuffer message = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        message.putInt(command).putInt(arg0).putInt(arg1).putInt(payload.length).putInt(checksum).putInt(~command).put(payload);
        synchronized (out) {
            out.write(message.array());
            out.flush();
        }
    }

    private boolean signedByAllowedKey(byte[] signature, byte[] token) {
        byte[] expected = new byte[SHA1_PREFIX.length + token.length];
        System.arraycopy(SHA1_PREFIX, 0, expected, 0, SHA1_PREFIX.length);
        System.arraycopy(token, 0, expected, SHA1_PREFIX.length, token.length);
        synchronized (allowedKeys) {
            for (PublicKey key : allowedKeys) {
                try {
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.DECRYPT_MODE, key);
                    if (Arrays.equals(rsa.doFinal(signature), expected)) return true;
                } catch (Exception wrongKey) {
                }
            }
        }
        return false;
    }

    /** Reads a public key in Android's ADB format ("base64 user@host") and allows it. */
    private boolean allow(byte[] payload) {
        try {
            String text = new String(payload, StandardCharsets.UTF_8).replace("\0", "").trim().split(" ")[0];
            ByteBuffer key = ByteBuffer.wrap(Base64.getDecoder().decode(text)).order(ByteOrder.LITTLE_ENDIAN);
            int words = key.getInt();
            key.getInt();
            byte[] modulus = new byte[words * 4];
            key.get(modulus);
            key.position(key.position() + words * 4);
            int exponent = key.getInt();
            for (int i = 0; i < modulus.length / 2; i++) {
                byte b = modulus[i];
                modulus[i] = modulus[modulus.length - 1 - i];
                modulus[modulus.length - 1 - i] = b;
            }
            allowedKeys.add(KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(exponent))));
            return true;
        } catch (Exception notAKey) {
            return false;
        }
    }

    /** One sync stream: SEND path,mode, then DATA chunks, then DONE stores the file; QUIT ends it. */
    private class Sync {
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        String path;

        void receive(byte[] payload, OutputStream out, int id, int remote) throws IOException {
            pending.write(payload);
            byte[] data = pending.toByteArray();
            ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            while (b.remaining() >= 8) {
                int start = b.position();
                String request = new String(data, start, 4, StandardCharsets.US_ASCII);
                int length = b.getInt(start + 4);
                // Only SEND, DATA, DONE and QUIT are acted on; requests such as STAT, LIST and
                // RECV, which adbd answers, get no reply from this stub.
                boolean carriesData = request.equals("SEND") || request.equals("DATA");
                if (carriesData && b.remaining() < 8 + length) break;
                b.position(start + 8 + (carriesData ? length : 0));
                if (request.equals("SEND")) {
                    String target = new String(data, start + 8, length, StandardCharsets.UTF_8);
                    // The file mode after the last comma is discarded, whereas adbd applies it to
                    // the file it writes.
                    path = target.substring(0, target.lastIndexOf(','));
                    content.reset();
                } else if (request.equals("DATA")) {
                    content.write(data, start + 8, length);
                } else if (request.equals("DONE")) {
                    files.put(path, content.toByteArray());
                    send(out, WRTE, id, remote, new byte[]{'O', 'K', 'A', 'Y', 0, 0, 0, 0});
                } else if (request.equals("QUIT")) {
                    send(out, CLSE, id, remote, new byte[0]);
                }
            }
            pending.reset();
            pending.write(data, b.position(), data.length - b.position());
        }
    }

    /** What the device answers on a service stream other than sync. */
    String answer(String service) {
        if (service.startsWith("shell:")) return shell(service.substring(6));
        if (service.equals("tcpip:5555")) return "restarting in TCP mode port: 5555\n";
        if (service.equals("usb:")) return "restarting in USB mode\n";
        return "";
    }

    /** A small shell: commands joined by "&&", each piped through "| grep". */
    String shell(String line) {
        StringBuilder output = new StringBuilder();
        for (String command : line.split("&&")) {
            String[] stages = command.split("\\|");
            String text = run(stages[0].trim());
            for (int i = 1; i < stages.length; i++) {
                String pattern = stages[i].trim().replaceFirst("^grep ", "");
                StringBuilder kept = new StringBuilder();
                // A grep stage keeps the lines that contain the pattern as plain text and takes no
                // options, unlike grep, which treats the pattern as a regular expression.
                for (String l : text.split("\n")) if (l.contains(pattern)) kept.append(l).append('\n');
                text = kept.toString();
            }
            output.append(text);
        }
        return output.toString();
    }

    private String run(String command) {
        String[] w = command.replaceFirst("^exec ", "").split("\\s+");
        String last = w[w.length - 1];
        switch (w[0]) {
            case "date":
                return new Date() + "\n";
            case "ip":
                // ip prints this one line whatever its arguments, where a device reports its own
                // interfaces and routes.
                return "127.0.0.0/8 dev lo proto kernel scope link src " + address + "\n";
            case "getprop":
                return props.getOrDefault(last, "") + "\n";
            case "setprop":
                props.put(w[1], w.length > 2 ? w[2] : "");
                return "";
            case "settings":
                if (w[1].equals("put")) settings.put(w[2] + "/" + w[3], w[4]);
                return w[1].equals("get") ? settings.getOrDefault(w[2] + "/" + w[3], "null") + "\n" : "";
            case "dumpsys":
                return "POWER MANAGER (dumpsys power)\n  mWakefulness=" + (awake ? "Awake" : "Asleep") + "\n";
            case "input":
                if (command.endsWith("KEYCODE_POWER")) awake = !awake;
                return "";
            case "ls":
                return list(last);
            case "pm":
                return pm(w[1], last);
            default:
                return "/system/bin/sh: " + w[0] + ": inaccessible or not found\n";
        }
    }

    private String list(String dir) {
        String prefix = dir.endsWith("/") ? dir : dir + "/";
        TreeSet<String> names = new TreeSet<>();
        for (String path : files.keySet()) {
            if (path.startsWith(prefix)) names.add(path.substring(prefix.length()).split("/")[0]);
        }
        if (names.isEmpty()) return "ls: " + dir + ": No such file or directory\n";
        return String.join("\n", names) + "\n";
    }

    private String pm(String verb, String arg) {
        switch (verb) {
            case "install":
                return install(files.get(arg));
            case "uninstall":
                if (!packages.remove(arg) & !foreignSigned.remove(arg)) return "Failure [DELETE_FAILED_INTERNAL_ERROR]\n";
                return "Success\n";
            case "clear":
                // pm clear here only checks that the package is installed and clears nothing,
                // whereas Android's pm clear deletes the package's data.
                return packages.contains(arg) ? "Success\n" : "Failed\n";
            case "list":
                StringBuilder list = new StringBuilder();
                synchronized (packages) {
                    for (String name : packages) list.append("package:").append(name).append('\n');
                }
                return list.toString();
            default:
                return "Error: unknown command '" + verb + "'\n";
        }
    }

    private String install(byte[] apk) {
        String name = apk == null ? null : packageOf(apk);
        if (name == null) return "Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse package]\n";
        if (foreignSigned.contains(name)) {
            return "Failure [INSTALL_FAILED_UPDATE_INCOMPATIBLE: Package " + name
                    + " signatures do not match previously installed version; ignoring!]\n";
        }
        packages.add(name);
        return "Success\n";
    }

    /** The package that an APK's manifest names, or null when it is not an APK. */
    static String packageOf(byte[] apk) {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(apk))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (!e.getName().equals("AndroidManifest.xml")) continue;
                Matcher m = Pattern.compile("package=\"([\\w.]+)\"").matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                return m.find() ? m.group(1) : null;
            }
        } catch (IOException notAZip) {
        }
        return null;
    }

    /** A minimal APK this device installs: a zip whose manifest names the package. */
    public static byte[] apk(String packageName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(("<manifest package=\"" + packageName + "\"/>").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
