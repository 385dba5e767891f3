/*
 * Stand-in for GeoTools gt-render's RasterSymbolizerHelper (gt-render is not served): a small
 * working replacement that applies a raster symbolizer's channel selection (three RGB channels or
 * one gray channel, a channel name being the 1-based band position in the coverage) and each
 * channel's normalize contrast enhancement with its minValue/maxValue options (linear from
 * min..max to 0..255, clamped), and gives a byte coverage of 3 or 1 bands over the same envelope.
 */
package org.geotools.renderer.lite.gridcoverage2d;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridCoverageFactory;
import org.geotools.styling.ChannelSelection;
import org.geotools.styling.ContrastEnhancement;
import org.geotools.styling.RasterSymbolizer;
import org.geotools.styling.SelectedChannelType;
import org.geotools.util.factory.Hints;

public class RasterSymbolizerHelper {
    private final GridCoverage2D coverage;
    private final Hints hints;
    private GridCoverage2D output;

    public RasterSymbolizerHelper(GridCoverage2D coverage, Hints hints) {
        this.coverage = coverage;
        this.hints = hints;
    }

    public void visit(RasterSymbolizer symbolizer) {
        ChannelSelection selection = symbolizer.getChannelSelection();
        SelectedChannelType[] rgb = selection.getRGBChannels();
        SelectedChannelType[] channels = rgb != null && rgb.length == 3 && rgb[0] != null
                ? rgb : new SelectedChannelType[] {selection.getGrayChannel()};
        Raster source = coverage.getRenderedImage().getData();
        int width = source.getWidth();
        int height = source.getHeight();
        BufferedImage image = new BufferedImage(width, height,
                channels.length == 3 ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster target = image.getRaster();
        for (int c = 0; c < channels.length; c++) {
            int band = Integer.parseInt(channels[c].getChannelName().evaluate(null, String.class).trim()) - 1;
            ContrastEnhancement enhancement = channels[c].getContrastEnhancement();
            double min = 0;
            double max = 255;
            if (enhancement != null && enhancement.hasOption("minValue") && enhancement.hasOption("maxValue")) {
                min = enhancement.getOption("minValue").evaluate(null, Double.class);
                max = enhancement.getOption("maxValue").evaluate(null, Double.class);
            }
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    double value = source.getSampleDouble(source.getMinX() + x, source.getMinY() + y, band);
                    double scaled = max > min ? (value - min) * 255 / (max - min) : (value >= max ? 255 : 0);
                    target.setSample(x, y, c, (int) Math.round(Math.max(0, Math.min(255, scaled))));
                }
            }
        }
        output = new GridCoverageFactory(hints).create(coverage.getName(), image, coverage.getEnvelope());
    }

    public GridCoverage2D getOutput() {
        return output;
    }
}
