package hu.sydator.commons.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Fluent URL builder: base URL + path + query parameters.<br/>
 * usage:
 *     new PathUrl("/GetChannelList").setBaseUrl(base).addQueryParam("client", "json").toString()
 *     gives base + "/GetChannelList?client=json"
 */
public class PathUrl {
    private static final String CHARSET = "UTF-8";

    private String baseUrl = "";
    private final String path;
    private final List<String[]> queryParams = new ArrayList<String[]>();

    public PathUrl(String path) {
        this.path = path;
    }

    /**
     * The base is put in front of the path as it is, no separator is added between them.
     */
    public PathUrl setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;

        return this;
    }

    /**
     * Parameters keep the order they were added in, and a name added twice is sent twice.
     * Names and values are URL-encoded (UTF-8) when the URL is built; neither may be null.
     */
    public PathUrl addQueryParam(String name, String value) {
        this.queryParams.add(new String[] { name, value });

        return this;
    }

    /**
     * Always contains a '?', even without parameters, so callers may append "&name=value" pairs.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl).append(path).append('?');

        boolean first = true;
        for (String[] param : queryParams) {
            if (!first) {
                sb.append('&');
            }
            sb.append(encode(param[0])).append('=').append(encode(param[1]));
            first = false;
        }

        return sb.toString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, CHARSET);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }
}
