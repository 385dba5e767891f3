/*
 * Stand-in for GeoServer's DataStorePanelInfo (GeoServer, the host program, can't be had): a
 * plug-in's registration of the edit panel that a store of its format gets.
 */
package org.geoserver.web.data.resource;

import java.io.Serializable;

public class DataStorePanelInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Class<?> factoryClass;
    private Class<?> componentClass;

    public Class<?> getFactoryClass() {
        return factoryClass;
    }

    public void setFactoryClass(Class<?> factoryClass) {
        this.factoryClass = factoryClass;
    }

    public Class<?> getComponentClass() {
        return componentClass;
    }

    public void setComponentClass(Class<?> componentClass) {
        this.componentClass = componentClass;
    }
}
