/*
 * Stand-in for the CRM server (not the real server): a small local HTTPS server that serves
 * https://localhost:<port>/rest/api/private/... from stubs/crm-server/data.json, for the app and its
 * tests. This file starts it, makes its self-signed certificate and lets the JVM trust it.
 */
package crmserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Starts the server. Port: first argument, else system property {@code crm.server.port}, else 8443;
 * 0 takes a free port. Data: system property {@code crm.server.data}, else
 * {@code stubs/crm-server/data.json} under the project folder.
 */
public final class CrmServer {

    /** Password of the generated key store and trust store (local, throw-away files). */
    private static final String STORE_PASSWORD = "crmstub";

    private static CrmServer sShared;

    private final HttpsServer mServer;
    private final Store mStore;

    private CrmServer(HttpsServer server, Store store) {
        mServer = server;
        mStore = store;
    }

    /**
     * Registers every area's endpoints. An area adds its handler class here with one line.
     */
    private static void registerAreas(Router router) {
        SessionHandler.register(router);
        SettingsHandler.register(router);
        MetadataHandler.register(router);
        WorkspaceHandler.register(router);
        EntityHandler.register(router);
        PersonalHandler.register(router);
        DocumentHandler.register(router);
        SearchHandler.register(router);
        TasksHandler.register(router);
        Detail2Handler.register(router);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("crm.server.port", 8443);
        CrmServer server = start(port);
        System.out.println("CRM server stand-in: https://localhost:" + server.getPort() + Router.API_ROOT
                + " (data " + dataFile() + ", trust store " + trustStore() + ", password " + STORE_PASSWORD + ")");
    }

    /**
     * For tests and the start command: starts one shared server on a free port (once per class
     * loader), makes this JVM trust its certificate, opens https URLs through DeviceHttpsClient
     * and returns the port. Call it before the app's
     * first HTTPS call, since the JVM reads the trust store settings only once.
     */
    public static synchronized int startForApp() throws IOException {
        if (sShared == null) {
            sShared = start(0);
            DeviceHttpsClient.install();
        }
        return sShared.getPort();
    }

    /**
     * Like {@link #startForApp()}, but first stops the shared server, so the new one starts from
     * the data file again (on a new port, returned): for a test class that wants untouched data.
     */
    public static synchronized int startFreshForApp() throws IOException {
        if (sShared != null) {
            sShared.stop();
            sShared = null;
        }
        return startForApp();
    }

    /** The server of startForApp (null before it), for tests that set or read back its data. */
    public static synchronized CrmServer shared() {
        return sShared;
    }

    /** Starts a server on the port (0: a free one) with fresh data from the data file. */
    public static CrmServer start(int port) throws IOException {
        File keyStore = ensureCertificate();
        trustCertificate();
        Store store = new Store(dataFile());
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) {
                ks.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);

            HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(context));
            Router router = new Router(store);
            registerAreas(router);
            server.createContext(Router.API_ROOT, router);
            server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread thread = new Thread(r, "crm-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            return new CrmServer(server, store);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Could not start the CRM server stand-in", e);
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public Store getStore() {
        return mStore;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Sets this JVM's trust store to the one holding the server certificate. */
    public static void trustCertificate() throws IOException {
        ensureCertificate();
        System.setProperty("javax.net.ssl.trustStore", trustStore().getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static File baseDir() {
        return new File(System.getProperty("basedir", System.getProperty("user.dir")));
    }

    private static File dataFile() {
        String configured = System.getProperty("crm.server.data");
        return configured != null ? new File(configured) : new File(baseDir(), "stubs/crm-server/data.json");
    }

    private static File certDir() {
        return new File(baseDir(), "target/crm-server");
    }

    private static File trustStore() {
        return new File(certDir(), "truststore.p12");
    }

    /** Makes the key store (self-signed, SAN localhost and 127.0.0.1) and trust store once. */
    private static synchronized File ensureCertificate() throws IOException {
        File dir = certDir();
        File keyStore = new File(dir, "server.p12");
        if (keyStore.exists() && trustStore().exists()) {
            return keyStore;
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        keyStore.delete();
        trustStore().delete();
        File cert = new File(dir, "server.cer");
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        keytool(Arrays.asList(keytool, "-genkeypair", "-alias", "crm-server", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD));
        keytool(Arrays.asList(keytool, "-exportcert", "-alias", "crm-server", "-keystore", keyStore.getPath(),
                "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-rfc", "-file", cert.getPath()));
        keytool(Arrays.asList(keytool, "-importcert", "-noprompt", "-alias", "crm-server", "-file", cert.getPath(),
                "-keystore", trustStore().getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD));
        return keyStore;
    }

    private static void keytool(List<String> command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        try {
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("keytool interrupted", e);
        }
    }
}
