/*
 * Stand-in for GeoServer's CRSPanel (GeoServer, the host program, can't be had): a form component
 * for a coordinate reference system, typed as an "EPSG:n" code.
 */
package org.geoserver.web.wicket;

import org.apache.wicket.markup.html.form.FormComponentPanel;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.validation.ValidationError;
import org.geotools.referencing.CRS;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Just a text field whose code CRS.decode turns into the CRS; GeoServer's own panel also has a
 * search popup and a WKT view.
 */
public class CRSPanel extends FormComponentPanel<CoordinateReferenceSystem> {
    private static final long serialVersionUID = 1L;
    private final TextField<String> srsInput = new TextField<>("srs", new Model<>());

    public CRSPanel(String id, IModel<CoordinateReferenceSystem> model) {
        super(id, model);
        add(srsInput);
    }

    @Override
    protected void onBeforeRender() {
        CoordinateReferenceSystem crs = getModelObject();
        srsInput.setModelObject(crs == null ? null : CRS.toSRS(crs));
        super.onBeforeRender();
    }

    @Override
    public void convertInput() {
        String srs = srsInput.getConvertedInput();
        try {
            setConvertedInput(srs == null ? null : CRS.decode(srs));
        } catch (FactoryException e) {
            error(new ValidationError("Unknown CRS: " + srs));
        }
    }
}
