package stubs.bratavan;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Stand-in for the BrataVan WebDAV space (/space/<user>/) in front of the BrataVan Java stand-in: Debian's apache2
 * with mod_dav, started as an ordinary process with webdav.conf on a loopback port, serving ROOT/space/ with the
 * users of users.properties and proxying every other path to the backend URL. Run as root, its workers write the
 * space as nobody, so the folder is handed to nobody.
 */
public final class WebDavServer {

    private static final String APACHE = "/usr/sbin/apache2";

    private final Process process;

    private final int port;

    /** Starts apache2 on the port (0: a free one) over root/space/, the backend serving all other paths. */
    public WebDavServer(Path folder, int port, String backend) throws IOException, InterruptedException {
        Path root = folder.toAbsolutePath();
        Path run = Files.createDirectories(root.resolve("run"));
        Properties users = new Properties();
        try (InputStream in = WebDavServer.class.getResourceAsStream("users.properties")) {
            users.load(new InputStreamReader(in, UTF_8));
        }
        List<String> lines = new ArrayList<>();
        for (String user : users.stringPropertyNames()) {
            lines.add(user + ":{SHA}" + sha1(users.getProperty(user)));
            Files.createDirectories(root.resolve("space").resolve(user));
        }
        Files.write(run.resolve("users"), lines);
        try (InputStream conf = WebDavServer.class.getResourceAsStream("webdav.conf")) {
            Files.copy(conf, run.resolve("webdav.conf"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        boolean root0 = "root".equals(System.getProperty("user.name"));
        if (root0) {
            handToNobody(root);
        }
        this.port = port != 0 ? port : freePort();
        List<String> command = new ArrayList<>(List.of(APACHE, "-f", run.resolve("webdav.conf").toString(),
            "-DFOREGROUND"));
        define(command, "RUN", run.toString());
        define(command, "ROOT", root.toString());
        define(command, "PORT", String.valueOf(this.port));
        define(command, "BACKEND", backend);
        define(command, "USER", root0 ? "nobody" : System.getProperty("user.name"));
        define(command, "GROUP", "nogroup");
        process = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(run.resolve("apache2.out").toFile()).start();
        for (int i = 0; !answers(); i++) {
            if (!process.isAlive() || i > 100) {
                process.destroy();
                throw new IOException("apache2 did not start: " + Files.readString(run.resolve("apache2.out"))
                    + (Files.exists(run.resolve("error.log")) ? Files.readString(run.resolve("error.log")) : ""));
            }
            Thread.sleep(100);
        }
    }

    private static void define(List<String> command, String name, String value) {
        command.add("-C");
        command.add("Define " + name + " \"" + value + "\"");
    }

    private static String sha1(String password) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(password.getBytes(UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void handToNobody(Path root) throws IOException {
        UserPrincipalLookupService lookup = root.getFileSystem().getUserPrincipalLookupService();
        GroupPrincipal group = lookup.lookupPrincipalByGroupName("nogroup");
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.toList()) {
                PosixFileAttributeView view = Files.getFileAttributeView(path, PosixFileAttributeView.class);
                view.setOwner(lookup.lookupPrincipalByName("nobody"));
                view.setGroup(group);
            }
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private boolean answers() {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The base URL of the space and of the backend's paths. */
    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
