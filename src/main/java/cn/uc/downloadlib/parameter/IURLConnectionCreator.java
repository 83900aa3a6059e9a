/*
 * Lets a caller supply how a URLConnection is opened for a given URL.
 */
package cn.uc.downloadlib.parameter;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public interface IURLConnectionCreator {
    URLConnection URLConnectionCreator(URL url) throws IOException;
}
