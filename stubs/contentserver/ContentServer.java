package contentserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the app's content and experiments servers, which can't be had here: serves the files of one
 * folder (stubs/content) by their path, 404 for anything else. The start and the tests run it on 127.0.0.1 and
 * point the settings rainrain.contentBaseUrl and rainrain.experimentsUrl at it.
 */
public class ContentServer extends NanoHTTPD {

    private final File root;

    public ContentServer(File root) {
        super("127.0.0.1", 0);
        this.root = root;
    }

    /** The server's address, ending in a slash; valid once started. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/";
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            File file = new File(root, session.getUri()).getCanonicalFile();
            if (file.isFile() && file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
                return newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
                        new FileInputStream(file), file.length());
            }
        } catch (IOException ignored) {
            // answered as not found
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
    }
}
