// Stand-in for the app's backend: the image upload (a multipart/form-data POST whose file is in
// the field "img") and the uploaded images, kept in memory under their file names.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Uploads {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private int unnamed;

    /** Stores the "img" part and returns the name it is kept under, or null when there is none. */
    synchronized String store(String contentType, byte[] body) {
        Matcher b = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!b.find()) {
            return null;
        }
        // ISO-8859-1 maps each byte to one char, so offsets in the text are offsets in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + b.group(1);
        int at = text.indexOf(delimiter);
        while (at >= 0) {
            int headStart = at + delimiter.length() + 2;
            int headEnd = text.indexOf("\r\n\r\n", headStart);
            int next = text.indexOf("\r\n" + delimiter, headStart);
            if (headEnd < 0 || next < 0 || headEnd > next) {
                return null;
            }
            String head = text.substring(headStart, headEnd);
            Matcher n = NAME.matcher(head);
            if (n.find() && n.group(1).equals("img")) {
                Matcher f = FILENAME.matcher(head);
                String name = f.find() ? f.group(1).replaceAll("[^A-Za-z0-9._-]", "") : "";
                if (name.isEmpty() || name.startsWith(".")) {
                    name = "image" + (++unnamed);
                }
                images.put(name, text.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
                return name;
            }
            at = next + 2;
        }
        return null;
    }

    /** The bytes of an uploaded image, or null. */
    byte[] get(String name) {
        return images.get(name);
    }

    static String contentType(byte[] data) {
        if (data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
            return "image/jpeg";
        }
        if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N') {
            return "image/png";
        }
        if (data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            return "image/gif";
        }
        return "application/octet-stream";
    }
}
