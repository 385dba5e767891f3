/*
 * Stand-in for GeoServer's TextParamPanel (GeoServer, the host program, can't be had): a label
 * and a text field for one store parameter.
 */
package org.geoserver.web.data.store.panel;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class TextParamPanel extends Panel {
    private static final long serialVersionUID = 1L;
    private final TextField textField;

    public TextParamPanel(String id, IModel paramValue, IModel paramLabelModel, boolean required) {
        super(id, paramValue);
        add(new Label("paramName", paramLabelModel));
        textField = new TextField("paramValue", paramValue);
        textField.setRequired(required);
        textField.setLabel(paramLabelModel);
        add(textField);
    }

    public FormComponent getFormComponent() {
        return textField;
    }
}
