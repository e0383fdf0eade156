package org.braretec.globalMarketplace.integrations;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.braretec.globalMarketplace.GlobalMarketplacePlugin;

/**
 * Serves the item images that BedrockMenuAdapter downloads into <data folder>/image-cache/, at
 * the URLs it hands to Bedrock forms: http://localhost:<port>/images/<key>.png.
 */
public class ImageCacheServer {
    private final int port;
    private final File cacheDir;
    private HttpServer server;

    public ImageCacheServer(int port) {
        this.port = port;
        this.cacheDir = new File(GlobalMarketplacePlugin.getInstance().getDataFolder(), "image-cache");
    }

    /**
     * Binds the port (loopback, matching the localhost URLs) and starts serving. Throws
     * IOException when the port is taken.
     */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/images/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Only a plain file name inside image-cache is served, e.g. /images/diamond_sword.png.
            String name = exchange.getRequestURI().getPath().substring("/images/".length());
            File file = new File(cacheDir, name);
            if (!name.endsWith(".png") || name.contains("/") || name.contains("\\") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }
}
