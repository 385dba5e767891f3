/*
 * Drives the raster store edit panel through WicketTester, inside a form whose model is a
 * CoverageStoreInfo. The fixture fills the panel's text fields, and each test submits and then
 * reads the store URL back. A valid submit leaves RasterDatasetInfo JSON in the URL. A failed
 * validation leaves the starting URL in place and raises feedback.
 */
package com.aliyun.tst.ganos.raster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.IMarkupResourceStreamProvider;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.resource.IResourceStream;
import org.apache.wicket.util.resource.StringResourceStream;
import org.apache.wicket.util.string.StringValue;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.geoserver.catalog.CoverageStoreInfo;
import org.junit.Before;
import org.junit.Test;

public class GanosRasterConfigStoreEditPanelTest {
    /**
     * Every panel field sits under this path, relative to the form; a field's text input is at
     * FIELDS + id + ":paramValue".
     */
    private static final String FIELDS = "panel:configsContainer:ganos-raster-panel:";

    /** The panel inside a form over a coverage store, as GeoServer's store page holds it. */
    public static class StorePage extends WebPage implements IMarkupResourceStreamProvider {
        private static final long serialVersionUID = 1L;

        public StorePage(CoverageStoreInfo store) {
            // The form's model object is the store itself, so whatever the panel writes on submit
            // lands in this CoverageStoreInfo, and url() reads it back through the form.
            Form<CoverageStoreInfo> form = new Form<>("form", new Model<>(store));
            add(form);
            form.add(new GanosRasterConfigStoreEditPanel("panel", form));
        }

        @Override
        public IResourceStream getMarkupResourceStream(MarkupContainer container, Class<?> containerClass) {
            return new StringResourceStream("<html><body><form wicket:id=\"form\"><div wicket:id=\"panel\"></div></form></body></html>");
        }
    }

    private WicketTester tester;
    private FormTester form;

    @Before
    public void startPage() {
        tester = new WicketTester();
        CoverageStoreInfo store = new CoverageStoreInfo();
        // This URL is a sentinel. The failing-submit tests pass only if validation stopped the
        // form from pushing values into the model.
        store.setURL("unchanged");
        tester.startPage(new StorePage(store));
        form = tester.newFormTester("form");
        String[][] values = {{"host", "db"}, {"port", "5433"}, {"database", "gis"}, {"username", "reader"},
                {"password", "secret"}, {"schema", "public"}, {"table", "dem"}, {"column", "rast"}, {"filter", "id=1"}};
        for (String[] value : values) {
            form.setValue(FIELDS + value[0] + ":paramValue", value[1]);
        }
    }

    /** Sets a check box as a browser sends it: "on", or nothing when unchecked. */
    private void check(String field, boolean checked) {
        // Writes into the same post parameters the form tester fills, so it must run before
        // submit. An empty list mimics a browser, which sends nothing for an unchecked box.
        String name = ((FormComponent<?>) tester.getComponentFromLastRenderedPage("form:" + FIELDS + field)).getInputName();
        tester.getRequest().getPostParameters().setParameterValues(name,
                checked ? Collections.singletonList(StringValue.valueOf("on")) : Collections.emptyList());
    }

    private String url() {
        return ((CoverageStoreInfo) tester.getComponentFromLastRenderedPage("form").getDefaultModelObject()).getURL();
    }

    @Test
    public void submitWritesTheSettingsAsJsonIntoTheStoreUrl() {
        check("ssh", true);
        check("stretch", false);
        form.submit();

        JSONObject json = JSONObject.parseObject(url());
        // Passes only if port was written as the JSON number 5433, not as the string "5433".
        assertEquals(5433, json.get("port"));
        RasterDatasetInfo info = json.toJavaObject(RasterDatasetInfo.class);
        assertEquals("db", info.getHost());
        assertEquals("gis", info.getDatabase());
        assertEquals("reader", info.getUserName());
        assertEquals("secret", info.getPassword());
        assertEquals("rast", info.getColumn());
        // No name was entered, so schema, table, column and filter are joined with underscores.
        assertEquals("public_dem_rast_id=1", info.getName());
        assertTrue(info.getSsl());
        assertFalse(info.getStretch());
    }

    @Test
    public void aNameIsKeptAndStretchIsOnByDefault() {
        // Stretch is left as rendered, so the form tester posts its initial checked state, which
        // gives true.
        check("ssh", false);
        form.setValue(FIELDS + "name:paramValue", "elevation");
        form.submit();
        RasterDatasetInfo info = JSONObject.parseObject(url(), RasterDatasetInfo.class);
        assertEquals("elevation", info.getName());
        assertTrue(info.getStretch());
        assertFalse(info.getSsl());
    }

    @Test
    public void anEmptyRequiredFieldLeavesTheUrlAlone() {
        // Failed validation stops Wicket before the model update, so the URL keeps its sentinel
        // value.
        form.setValue(FIELDS + "table:paramValue", "");
        form.submit();
        assertEquals("unchanged", url());
        assertFalse(tester.getFeedbackMessages(null).isEmpty());
    }

    @Test
    public void aNonNumericPortLeavesTheUrlAlone() {
        form.setValue(FIELDS + "port:paramValue", "54x");
        form.submit();
        assertEquals("unchanged", url());
        tester.assertErrorMessages("port must be a whole number");
    }
}
