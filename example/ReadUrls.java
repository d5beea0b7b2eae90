import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.fenvetro.ssl.UrlStreamHandlerFactoryInstaller;

/**
 * Example: installs the library's handlers, then reads each URL named on the command line and
 * prints its status and the start of its body, or the exception.
 */
public class ReadUrls {

    public static void main(String[] args) {
        UrlStreamHandlerFactoryInstaller.install();
        for (String arg : args) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(arg).openConnection();
                byte[] start = new byte[200];
                int length;
                try (InputStream inputStream = connection.getInputStream()) {
                    length = Math.max(inputStream.read(start), 0);
                }
                System.out.printf("%s: %s%n%s%n", arg, connection.getResponseCode(), new String(start, 0, length, StandardCharsets.UTF_8));
            } catch (Exception e) {
                System.out.printf("%s: %s%n", arg, e);
            }
        }
    }
}
