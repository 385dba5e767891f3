/*
 * Stand-in for GeoServer's SRSToCRSModel (GeoServer, the host program, can't be had): an
 * "EPSG:n" string model seen as a coordinate reference system.
 */
package org.geoserver.web.wicket;

import org.apache.wicket.model.IModel;
import org.geotools.referencing.CRS;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class SRSToCRSModel implements IModel<CoordinateReferenceSystem> {
    private static final long serialVersionUID = 1L;
    private final IModel<String> srsModel;

    public SRSToCRSModel(IModel<String> srsModel) {
        this.srsModel = srsModel;
    }

    @Override
    public CoordinateReferenceSystem getObject() {
        String srs = srsModel.getObject();
        if (srs == null) {
            return null;
        }
        try {
            return CRS.decode(srs);
        } catch (FactoryException e) {
            return null;
        }
    }

    @Override
    public void setObject(CoordinateReferenceSystem crs) {
        srsModel.setObject(crs == null ? null : CRS.toSRS(crs));
    }
}
