/*
 * Stand-in for GeoServer's CoverageStoreInfo (GeoServer, the host program, can't be had): a plain
 * coverage store with its URL and its connection parameters.
 */
package org.geoserver.catalog;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CoverageStoreInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String url;
    private final Map<String, Serializable> connectionParameters = new HashMap<>();

    public String getURL() {
        return url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public Map<String, Serializable> getConnectionParameters() {
        return connectionParameters;
    }
}
