/*
 * Builds the edit form for a raster coverage store: the form's store model becomes this panel's
 * model, and the store's connectionParameters map is handed to a GanosRasterPanel that holds the
 * connection fields. A form validator added to the enclosing form does the saving. On submit,
 * Wicket runs it once the panel's dependent fields have passed their own checks. It then asks the
 * panel for a JSON string and writes it into the store's URL.
 */
package com.aliyun.tst.ganos.raster;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.validation.IFormValidator;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;
import org.geoserver.catalog.CoverageStoreInfo;
import org.geoserver.web.data.store.StoreEditPanel;

public final class GanosRasterConfigStoreEditPanel extends StoreEditPanel
{

    public GanosRasterConfigStoreEditPanel( final String componentId, final Form storeEditForm )
    {
        super(componentId, storeEditForm);
        IModel storeModel = storeEditForm.getModel();
        setDefaultModel(storeModel);
        // The map is reached by a property path on the store model, so the child fields read and
        // write entries of whichever store the form is currently editing.
        IModel paramsModel = new PropertyModel(storeModel, "connectionParameters");
        
        WebMarkupContainer configsContainer = new WebMarkupContainer("configsContainer");
        configsContainer.setOutputMarkupId(true);
        add(configsContainer);
        final GanosRasterPanel ganosAdvancedConfigPanel = new GanosRasterPanel("ganos-raster-panel", paramsModel, storeEditForm);

        ganosAdvancedConfigPanel.setOutputMarkupId(true);
        ganosAdvancedConfigPanel.setVisible(false);
        configsContainer.add(ganosAdvancedConfigPanel);
        ganosAdvancedConfigPanel.setVisible(true);
        
        // Stores the panel's settings as JSON in the coverage store URL on submit
        storeEditForm.add(new IFormValidator() 
        {
			private static final long serialVersionUID = 1L;

			@Override
			public FormComponent[] getDependentFormComponents() 
			{
				// Wicket skips a form validator when any of its dependent components is invalid,
				// so the URL is never rebuilt from fields that failed their own checks.
				return ganosAdvancedConfigPanel.getDependentFormComponents();
			}

			@Override
			public void validate( org.apache.wicket.markup.html.form.Form form ) {
				// The form's model object is the store being edited, so setting its URL here
				// changes the store before the form's submit handler saves it.
				CoverageStoreInfo storeInfo = (CoverageStoreInfo) form.getModelObject();
				
				 // A non-numeric port makes Integer.parseInt inside buildJsonURL throw; it is shown
				 // as an error on the port field, and the URL is left unchanged.
				 String coverageUrl;
				 try {
				     coverageUrl = ganosAdvancedConfigPanel.buildJsonURL();
				 } catch (NumberFormatException e) {
				     ganosAdvancedConfigPanel.port.error("port must be a whole number");
				     return;
				 }

	             storeInfo.setURL(coverageUrl);
				
			}
        	
        });
    }

}
