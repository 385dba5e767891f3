/*
 * Builds a page with a feedback panel, a hidden result container and a form over a new
 * CoverageStoreInfo. The form's edit panel comes from the first GeoTools grid format for which a
 * Spring-registered DataStorePanelInfo names a panel class. On submit, show opens the store URL
 * with GeoTools, reads a copy no larger than MAX_SIZE pixels, converts it to byte samples and PNG,
 * then fills the result and makes it visible. Any failure during submit is reported through the
 * feedback panel.
 */
package com.aliyun.tst.ganos.raster.example;

import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.resource.ByteArrayResource;
import org.geoserver.catalog.CoverageStoreInfo;
import org.geoserver.web.data.resource.DataStorePanelInfo;
import org.geoserver.web.data.store.StoreEditPanel;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridEnvelope2D;
import org.geotools.coverage.grid.GridGeometry2D;
import org.geotools.coverage.grid.io.AbstractGridCoverage2DReader;
import org.geotools.coverage.grid.io.AbstractGridFormat;
import org.geotools.coverage.grid.io.GridFormatFactorySpi;
import org.geotools.coverage.grid.io.GridFormatFinder;
import org.geotools.image.ImageWorker;
import org.opengis.parameter.GeneralParameterValue;
import org.opengis.parameter.ParameterValue;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * GeoServer's part: a new coverage store page whose edit panel comes from a plug-in's
 * DataStorePanelInfo registration; on save it opens the store URL with GeoTools and shows the
 * coverage.
 */
public class StorePage extends WebPage {
    private static final long serialVersionUID = 1L;
    /**
     * The largest side, in pixels, of the preview image that show reads.
     */
    private static final int MAX_SIZE = 512;

    public StorePage() {
        add(new FeedbackPanel("feedback"));
        WebMarkupContainer result = new WebMarkupContainer("result");
        // Stays hidden until a submit succeeds, because show only sets it visible after every
        // label and the image are in place.
        result.setVisible(false);
        Form<CoverageStoreInfo> form = new Form<CoverageStoreInfo>("form", new Model<>(new CoverageStoreInfo())) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void onSubmit() {
                try {
                    show(getModelObject().getURL(), result);
                } catch (Exception e) {
                    // Any exception, runtime ones included, becomes a form error, and the result
                    // keeps whatever it showed before.
                    error("Can't read the store: " + e);
                }
            }
        };
        add(form, result);
        form.add(storePanel(form));
    }

    /** The edit panel that a plug-in registers for the first format GeoTools has that has one. */
    private static StoreEditPanel storePanel(Form<?> form) {
        // Loads every applicationContext.xml on the classpath. The context is closed on return,
        // and the panel is built by reflection rather than as a bean.
        try (ClassPathXmlApplicationContext plugins = new ClassPathXmlApplicationContext("classpath*:/applicationContext.xml")) {
            // Formats are the outer loop, so the choice follows GridFormatFinder's order, not the
            // order of the beans.
            for (GridFormatFactorySpi factory : GridFormatFinder.getAvailableFormats()) {
                Class<?> format = factory.createFormat().getClass();
                for (DataStorePanelInfo info : plugins.getBeansOfType(DataStorePanelInfo.class).values()) {
                    // Compares classes by identity, so a registration for a subclass or superclass
                    // of the format does not match.
                    if (info.getFactoryClass() == format) {
                        // The panel class needs a public (String, Form) constructor; "storePanel"
                        // is its markup id.
                        return (StoreEditPanel) info.getComponentClass().getConstructor(String.class, Form.class)
                                .newInstance("storePanel", form);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No plug-in registers a store panel");
    }

    private static void show(String url, WebMarkupContainer result) throws IOException {
        AbstractGridFormat format = GridFormatFinder.findFormat(url);
        AbstractGridCoverage2DReader reader = format.getReader(url);
        if (reader == null) {
            throw new IOException("the " + format.getName() + " format opens no reader for " + url);
        }
        int width = reader.getOriginalGridRange().getSpan(0);
        int height = reader.getOriginalGridRange().getSpan(1);
        // Scales the larger side down to MAX_SIZE and never up. For example, 2000x1000 gives a
        // scale of 0.256 and a 512x256 grid, while 300x200 keeps a scale of 1.
        double scale = Math.min(1, (double) MAX_SIZE / Math.max(width, height));
        ParameterValue<GridGeometry2D> geometry = AbstractGridFormat.READ_GRIDGEOMETRY2D.createValue();
        // Asks for the whole original envelope on the smaller grid, so the reader returns the full
        // extent at a coarser resolution.
        geometry.setValue(new GridGeometry2D(new GridEnvelope2D(0, 0, (int) Math.ceil(width * scale),
                (int) Math.ceil(height * scale)), reader.getOriginalEnvelope()));
        GridCoverage2D coverage = reader.read(new GeneralParameterValue[] {geometry});
        if (coverage == null) {
            throw new IOException("no coverage");
        }
        RenderedImage image = coverage.getRenderedImage();
        // Samples of any other type are rescaled to the 0..255 byte range before ImageIO writes
        // the PNG.
        if (image.getSampleModel().getDataType() != DataBuffer.TYPE_BYTE) {
            image = new ImageWorker(image).rescaleToBytes().getRenderedImage();
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // addOrReplace lets a later submit replace the labels and image from an earlier one.
        result.addOrReplace(new Label("name", coverage.getName().toString()),
                new Label("envelope", coverage.getEnvelope2D().toString()),
                new Label("crs", coverage.getCoordinateReferenceSystem2D().getName().toString()),
                new Label("bands", Arrays.stream(coverage.getSampleDimensions())
                        .map(band -> band.getDescription().toString()).collect(Collectors.joining(", "))),
                new Image("image", new ByteArrayResource("image/png", png.toByteArray())));
        result.setVisible(true);
    }
}
