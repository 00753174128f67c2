package oblatia;

import java.awt.Desktop;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Static helper that opens a URL in the default browser. If the text is not an http or https
 * address, it runs a web search for it instead.
 */
public class BrowserControl {
    private BrowserControl(){
        
    }
    /**
     * Parallel arrays: an engine's index in TYPE_SEARCHS selects its query prefix in SEARCHS_URLS,
     * so both must keep the same order and length.
     */
    private static final String[] TYPE_SEARCHS={"Google","Yandex","DuckDuckGo","Yahoo","Bing"};
    private static final String[] SEARCHS_URLS={"https://www.google.com/search?q=","https://yandex.ru/search/?text=",
        "https://duckduckgo.com/?q=","https://search.yahoo.com/search;?p=","https://www.bing.com/search?q="};
    
    public static void openUrl(String typeSearch,String url){
        // An unknown or null typeSearch leaves index 0, the first engine.
        int idS=0;
        for (int i = 0; i < TYPE_SEARCHS.length; i++) {
            if(TYPE_SEARCHS[i].equals(typeSearch))
            {
                idS=i;
                break;
            }
        }
        
        if (Desktop.isDesktopSupported()&&Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
        {
            try {
                URI uri = new URI(url);
                if (!isWebUri(uri)) {
                    throw new URISyntaxException(url, "Not an http or https address");
                }
                Desktop.getDesktop().browse(uri);
            } catch (Exception ex) {
                // Not a valid web address: search for the text with the selected engine
                try {
                    // The text is URL-encoded: spaces become '+', so "remote pc" is searched as "...q=remote+pc".
                    url = URLEncoder.encode(url, StandardCharsets.UTF_8);
                    Desktop.getDesktop().browse(new URI(SEARCHS_URLS[idS]+url));
                } catch (Exception e) {
                }
            }
        }
    } 
    
    private static boolean isWebUri(URI uri) {
        String scheme = uri.getScheme();
        return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }
    
}
