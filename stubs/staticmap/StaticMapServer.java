// Stand-in for the static-map image server that ReportMapImageGrabber asks (a map renderer, not
// rebuilt here): a local HTTP server that answers each request with a solid grey PNG of the asked
// "size=WxH". Tests start it on 127.0.0.1 and point ReportMapImageGrabber.MAP_SERVER_URL at it.
package staticmap;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class StaticMapServer {
    public static final int GROUND = new Color(90, 110, 90).getRGB();
    private static final Pattern SIZE = Pattern.compile("size=(\\d+)x(\\d+)");
    private final HttpServer server;

    public StaticMapServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Matcher size = SIZE.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            if (!size.find()) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            BufferedImage image = new BufferedImage(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < image.getHeight(); y++)
                for (int x = 0; x < image.getWidth(); x++)
                    image.setRGB(x, y, GROUND);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                png.writeTo(body);
            }
        });
        server.start();
    }

    /** The address to give ReportMapImageGrabber.MAP_SERVER_URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/staticmap";
    }

    public void stop() {
        server.stop(0);
    }
}
