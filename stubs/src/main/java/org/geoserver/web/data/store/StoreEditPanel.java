/*
 * Stand-in for GeoServer's StoreEditPanel (GeoServer, the host program, can't be had): the base
 * of a store's edit panel, a Panel built inside the store form.
 */
package org.geoserver.web.data.store;

import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;

public abstract class StoreEditPanel extends Panel {
    private static final long serialVersionUID = 1L;
    protected final Form storeEditForm;

    protected StoreEditPanel(final String componentId, final Form storeEditForm) {
        super(componentId);
        this.storeEditForm = storeEditForm;
    }
}
