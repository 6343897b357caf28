package contentserver;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;

/**
 * Runs the content server stand-in on 127.0.0.1 for each test, with the setting rainrain.contentBaseUrl pointed at
 * its content/v2/, and gives the setting back afterwards.
 */
public class ContentServerRule extends ExternalResource {

    private final ContentServer server = new ContentServer(new File("stubs/content"));
    /**
     * Read when the rule is built, ahead of before(), so after() can put back the value the run
     * started with.
     */
    private final String contentBaseUrl = System.getProperty("rainrain.contentBaseUrl");

    /** The server's address, ending in a slash. */
    public String baseUrl() {
        return server.baseUrl();
    }

    @Override
    protected void before() throws IOException {
        server.start();
        // baseUrl() already ends in a slash, so this yields an address ending in content/v2/.
        System.setProperty("rainrain.contentBaseUrl", server.baseUrl() + "content/v2/");
    }

    @Override
    protected void after() {
        server.stop();
        System.setProperty("rainrain.contentBaseUrl", contentBaseUrl);
    }
}
