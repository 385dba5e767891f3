/*
 * Turns the GeoTools read parameters given to a coverage reader into plain fields, which the
 * raster read path then reads through getters. The constructor walks the parameter array once and
 * hands each value to extractParameter. That method matches the descriptor name against the
 * AbstractGridFormat descriptors and calls the matching setter. The setters are public, so callers
 * can still change the request afterwards. Fields that no parameter sets keep their defaults:
 * footprintBehavior stays None and layout stays null.
 */
package com.aliyun.tst.ganos.raster;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.media.jai.ImageLayout;
import javax.media.jai.Interpolation;

import org.geotools.coverage.grid.GridGeometry2D;
import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.coverage.grid.io.OverviewPolicy;
import org.geotools.coverage.grid.io.footprint.FootprintBehavior;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.util.logging.Logging;
import org.opengis.geometry.BoundingBox;
import org.opengis.metadata.Identifier;
import org.opengis.parameter.GeneralParameterValue;
import org.opengis.parameter.ParameterValue;
import org.opengis.referencing.ReferenceIdentifier;

class RasterRequest {

    static boolean useDestinationRegion = true;
    private static final Logger LOGGER =
            Logging.getLogger("org.geotools.data.ganos.raster.request");
    private BoundingBox requestedBBox;
    private OverviewPolicy overviewPolicy;
    private FootprintBehavior footprintBehavior = FootprintBehavior.None;
    private ImageLayout layout = null;
    private Color inputTransparentColor = null;
    private Color backgroundValues = null;
    private Interpolation interpolation = null;
    private Rectangle requestedRasterArea;
    private int[] bands;

    /**
     * A null array leaves every field at its default. Each element is cast to ParameterValue, and
     * when two parameters carry the same name the later one wins, because every setter overwrites
     * its field.
     */
    public RasterRequest(GeneralParameterValue[] params) {
        if (params != null) {
            for (GeneralParameterValue gParam : params) {
                final ParameterValue<?> param = (ParameterValue<?>) gParam;
                final ReferenceIdentifier name = param.getDescriptor().getName();
                extractParameter(param, name);
            }
        }
    }

    private void extractParameter(ParameterValue<?> param, Identifier name) {
        // The grid geometry supplies both the world envelope, kept as the bounding box, and the
        // pixel range, kept as the raster area, so the two always describe the same request.
        if (name.equals(AbstractGridFormat.READ_GRIDGEOMETRY2D.getName())) {
            final GridGeometry2D gg = (GridGeometry2D) param.getValue();
            if (gg == null) return;// an empty parameter is simply skipped
            setRequestedBBox(new ReferencedEnvelope(gg.getEnvelope2D()));
            setRequestedRasterArea(gg.getGridRange2D().getBounds());
        } else if (name.equals(AbstractGridFormat.OVERVIEW_POLICY.getName())) {
            final Object value = param.getValue();
            if (value == null) return;
            setOverviewPolicy((OverviewPolicy) param.getValue());
        } else if (name.equals(AbstractGridFormat.FOOTPRINT_BEHAVIOR.getName())) {
            final Object value = param.getValue();
            if (value == null) return;
            // The value arrives as a string holding a FootprintBehavior constant name, and
            // Enum.valueOf throws IllegalArgumentException for any other string.
            setFootprintBehavior(FootprintBehavior.valueOf((String) value));
        } else if (name.equals(AbstractGridFormat.BACKGROUND_COLOR.getName())) {
            final Object value = param.getValue();
            if (value == null) return;
            setBackgroundValues((Color) value);
        } else if (name.equals(AbstractGridFormat.INTERPOLATION.getName())) {
            final Object value = param.getValue();
            if (value == null) return;
            setInterpolation((Interpolation) value);
        } else if (name.equals(AbstractGridFormat.INPUT_TRANSPARENT_COLOR.getName())) {
            final Object value = param.getValue();
            if (value == null) return;
            setInputTransparentColor((Color) value);
            // keep only the RGB components, dropping the alpha value
            setInputTransparentColor(new Color(getInputTransparentColor().getRed(), getInputTransparentColor().getGreen(), getInputTransparentColor().getBlue()));
        } else if (name.equals(AbstractGridFormat.BANDS.getName())) {
            // Unlike the branches above there is no null check, so a null BANDS value clears any
            // bands set earlier.
            setBands((int[]) param.getValue());
        }

        // This parameter is matched by the string form of its name rather than by a descriptor
        // identifier, and the check runs outside the else-if chain.
        if (name.toString().equals("CUSTOM_BAND")) {
            setCustomBands((List<String>) param.getValue());
        }
    }

    private String[] customBands;
    /**
     * Keeps only the entries that parse as integers, rewritten in plain form, so ["007", "x",
     * null, "3"] becomes {"7", "3"}. Non-numeric entries are logged at FINER and nulls are
     * skipped. If nothing parses, customBands keeps its previous value (null on a fresh request)
     * rather than becoming an empty array.
     */
    public void setCustomBands(List<String> customBands) {
        int customBandNum = 0;
        List<String> _customBands = new ArrayList<String>();
        for (String band :customBands) { if (band == null) continue;
            try{
                int _band = Integer.parseInt(band);
                _customBands.add("" + _band);
                customBandNum++;
            }
            catch (java.lang.NumberFormatException e) {
                LOGGER.log(Level.FINER, e.getMessage(), e);
            }
        }
        if (0 < customBandNum)
            this.customBands = _customBands.toArray(new String[0]);
    }
    public String[] getCustomBands() {return this.customBands; }
    public BoundingBox getRequestedBBox() {
        return requestedBBox;
    }

    public void setRequestedBBox(BoundingBox requestedBBox) {
        this.requestedBBox = requestedBBox;
    }

    public OverviewPolicy getOverviewPolicy() {
        return overviewPolicy;
    }

    public void setOverviewPolicy(OverviewPolicy overviewPolicy) {
        this.overviewPolicy = overviewPolicy;
    }

    public FootprintBehavior getFootprintBehavior() {
        return footprintBehavior;
    }

    public void setFootprintBehavior(FootprintBehavior footprintBehavior) {
        this.footprintBehavior = footprintBehavior;
    }

    public ImageLayout getLayout() {
        return layout;
    }

    public void setLayout(ImageLayout layout) {
        this.layout = layout;
    }

    public Color getInputTransparentColor() {
        return inputTransparentColor;
    }

    public void setInputTransparentColor(Color inputTransparentColor) {
        this.inputTransparentColor = inputTransparentColor;
    }

    public Color getBackgroundValues() {
        return backgroundValues;
    }

    public void setBackgroundValues(Color backgroundValues) {
        this.backgroundValues = backgroundValues;
    }

    public Interpolation getInterpolation() {
        return interpolation;
    }

    public void setInterpolation(Interpolation interpolation) {
        this.interpolation = interpolation;
    }

    public Rectangle getRequestedRasterArea() {
        return requestedRasterArea;
    }

    public void setRequestedRasterArea(Rectangle requestedRasterArea) {
        this.requestedRasterArea = requestedRasterArea;
    }

    public int[] getBands() {
        return bands;
    }

    public void setBands(int[] bands) {
        this.bands = bands;
    }
}
