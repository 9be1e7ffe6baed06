// Bouchon du guichet de licences (stand-in) : ce serveur de licences n'est pas joignable
// ici. Ce bouchon refuse toujours : il lit le JSON posté et répond 403 avec un corps JSON
// qui nomme la demande refusée, jamais une activation. Le plugin l'atteint par les réglages
// standard de la JVM (https.proxyHost, https.proxyPort) : il répond au CONNECT, puis en TLS
// avec un certificat auto-signé pour www.editeur.example et editeur.example, fait par le
// keytool du JDK au démarrage, dont le magasin de confiance est confiance.p12.
//   java stubs/hote/com/torleza/bouchons/GuichetLicence.java [port] [dossier]
package com.torleza.bouchons;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class GuichetLicence implements Closeable {

    public static final String MOT_DE_PASSE = "bouchon";

    /** Magasin de confiance (PKCS12) qui contient le certificat du bouchon. */
    public final Path confiance;
    /** Les corps JSON reçus, dans l'ordre. */
    public final List<String> corpsRecus = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket serveur;
    private final SSLSocketFactory tls;

    public GuichetLicence(int port, Path dossier) throws Exception {
        Files.createDirectories(dossier);
        Path cles = dossier.resolve("guichet.p12");
        Path certificat = dossier.resolve("guichet.cer");
        confiance = dossier.resolve("confiance.p12");
        for (Path p : List.of(cles, certificat, confiance)) Files.deleteIfExists(p);
        keytool("-genkeypair", "-alias", "guichet", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
            "-dname", "CN=www.editeur.example", "-ext", "SAN=dns:www.editeur.example,dns:editeur.example",
            "-keystore", cles.toString(), "-storetype", "PKCS12", "-storepass", MOT_DE_PASSE);
        keytool("-exportcert", "-alias", "guichet", "-keystore", cles.toString(), "-storepass", MOT_DE_PASSE,
            "-file", certificat.toString());
        keytool("-importcert", "-noprompt", "-alias", "guichet", "-file", certificat.toString(),
            "-keystore", confiance.toString(), "-storetype", "PKCS12", "-storepass", MOT_DE_PASSE);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(cles)) {
            ks.load(in, MOT_DE_PASSE.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, MOT_DE_PASSE.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        tls = ctx.getSocketFactory();
        serveur = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::servir, "guichet-bouchon");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return serveur.getLocalPort();
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        Collections.addAll(cmd, args);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String sortie = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool a échoué : " + sortie);
    }

    private void servir() {
        while (!serveur.isClosed()) {
            try (Socket s = serveur.accept()) {
                s.setSoTimeout(10000);
                lireEntete(s.getInputStream());   // CONNECT hôte:443
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                s.getOutputStream().flush();
                // Unlike a standard HTTPS proxy, which opens a tunnel to the host named in
                // CONNECT, this stub ignores that target. It ends TLS itself with its own
                // certificate and answers every request on the tunnel the same way, whatever the
                // host, path or method. Clients only accept it if they trust confiance.p12.
                try (SSLSocket ssl = (SSLSocket) tls.createSocket(s, null, s.getPort(), false)) {
                    ssl.setUseClientMode(false);
                    // Unlike a standard HTTP/1.1 server, this stub reads the body length only from
                    // Content-Length. A chunked body, or one with no length header, is read as
                    // empty. It answers a single request per connection and then closes it.
                    int longueur = 0;
                    for (String ligne : lireEntete(ssl.getInputStream()).split("\r\n")) {
                        if (ligne.toLowerCase(Locale.US).startsWith("content-length:")) {
                            longueur = Integer.parseInt(ligne.substring(15).trim());
                        }
                    }
                    String recu = new String(ssl.getInputStream().readNBytes(longueur), StandardCharsets.UTF_8);
                    corpsRecus.add(recu);
                    System.out.println("Guichet (bouchon) : demande refusée : " + recu);
                    byte[] corps = ("{\"ok\":false,\"statut\":\"refusee\",\"erreur\":\"Activation refusée : "
                        + "ce guichet (bouchon) ne délivre aucune licence.\",\"demande_refusee\":\"" + echapper(recu) + "\"}")
                        .getBytes(StandardCharsets.UTF_8);
                    OutputStream o = ssl.getOutputStream();
                    o.write(("HTTP/1.1 403 Forbidden\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                        + corps.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    o.write(corps);
                    o.flush();
                }
            } catch (IOException | RuntimeException e) {
                if (!serveur.isClosed()) System.out.println("Guichet (bouchon) : connexion perdue : " + e);
            }
        }
    }

    private static String lireEntete(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            b.write(c);
            if (b.size() >= 4 && b.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) break;
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static String echapper(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format(Locale.US, "\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    @Override
    public void close() throws IOException {
        serveur.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        Path dossier = Paths.get(args.length > 1 ? args[1] : "target/guichet").toAbsolutePath();
        GuichetLicence guichet = new GuichetLicence(port, dossier);
        System.out.println("Guichet de licences (bouchon) sur 127.0.0.1:" + guichet.port() + ". Réglages du démarrage :");
        System.out.println("-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + guichet.port()
            + " -Djavax.net.ssl.trustStore=" + guichet.confiance + " -Djavax.net.ssl.trustStorePassword=" + MOT_DE_PASSE);
        Thread.currentThread().join();
    }
}
