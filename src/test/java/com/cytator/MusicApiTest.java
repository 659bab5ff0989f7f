/*
 * Calls MusicApi directly against the StubServer and checks both the results and the exact
 * requests made. The search test takes the first search source down and checks the fields parsed
 * from the second one. The link test resolves several song ids, each set up on the server so that
 * a different source finds it. It then compares the request list, with queries stripped, to the
 * order the chain must ask in.
 */
package com.cytator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cytator.model.Song;
import com.cytator.net.MusicApi;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The rules the network jobs rest on: search's fallback and the play-link chain's order. */
public class MusicApiTest extends HostTest {

    @Test public void searchFallsBackToTheWebSearchWhenCloudsearchFails() throws Exception {
        server.down.add("/api/cloudsearch/pc");
        List<Song> r = MusicApi.search("陈奕迅", 25);
        assertEquals(2, r.size());
        assertEquals("十年", r.get(0).name);
        assertEquals("陈奕迅", r.get(0).artist);
        assertEquals("黑白灰", r.get(0).album);
        assertEquals(4500, r.get(0).duration);
        // The first hit is the failed cloudsearch POST, so the second must be the web search.
        assertEquals("GET /api/search/get/web", server.hits.get(1).split("\\?")[0]);
    }

    private String resolve(long id, String custom) {
        server.hits.clear();
        return MusicApi.resolveUrl(song(id, ""), custom);
    }

    private List<String> asked() {
        // Query strings are dropped so that only the method and path are compared.
        return Arrays.asList(server.hits.stream().map(h -> h.split("\\?")[0]).toArray(String[]::new));
    }

    @Test public void linkChainAsksEachSourceInOrderUntilOneHasIt() {
        assertEquals(server.base() + "/audio/186004.wav?src=gd", resolve(186004, ""));
        assertEquals(Arrays.asList("GET /api.php"), asked());
        assertEquals(server.base() + "/audio/186005.wav?src=meting", resolve(186005, ""));
        // The second HEAD is the audio file reached from /meting/.
        assertEquals(Arrays.asList("GET /api.php", "HEAD /meting/", "HEAD /audio/186005.wav"), asked());
        // A blank custom source is never asked, which is why no /lx request appears.
        assertEquals(server.base() + "/audio/186006.wav?src=outer", resolve(186006, " "));
        assertEquals(Arrays.asList("GET /api.php", "HEAD /meting/", "HEAD /song/media/outer/url", "HEAD /audio/186006.wav"), asked());
        assertNull(resolve(186013, ""));
        assertEquals(server.base() + "/audio/186002.wav?src=gd", resolve(186002, server.base() + "/lx/"));
        // A custom source given with a trailing slash still yields /lx/netease; it misses this
        // song, so api.php supplies the link.
        assertEquals(Arrays.asList("POST /lx/netease", "GET /api.php"), asked());
    }
}
