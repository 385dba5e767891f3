/*
 * Stand-in for GeoServer's MapModel (GeoServer, the host program, can't be had): the model of one
 * key of the Map that another model holds.
 */
package org.geoserver.web.util;

import java.util.Map;

import org.apache.wicket.model.IModel;

public class MapModel implements IModel<Object> {
    private static final long serialVersionUID = 1L;
    private final IModel<Map<String, Object>> mapModel;
    private final String key;

    public MapModel(IModel mapModel, String key) {
        this.mapModel = mapModel;
        this.key = key;
    }

    @Override
    public Object getObject() {
        return mapModel.getObject().get(key);
    }

    @Override
    public void setObject(Object object) {
        mapModel.getObject().put(key, object);
    }
}
