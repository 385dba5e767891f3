/*
 * Stand-in for GeoServer's PasswordParamPanel (GeoServer, the host program, can't be had): a label
 * and a password field for one store parameter.
 */
package org.geoserver.web.data.store.panel;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;

public class PasswordParamPanel extends Panel {
    private static final long serialVersionUID = 1L;
    private final PasswordTextField passwordField;

    public PasswordParamPanel(String id, IModel paramValue, IModel paramLabelModel, boolean required) {
        super(id, paramValue);
        add(new Label("paramName", paramLabelModel));
        passwordField = new PasswordTextField("paramValue", paramValue);
        passwordField.setResetPassword(false);
        passwordField.setRequired(required);
        passwordField.setLabel(paramLabelModel);
        add(passwordField);
    }

    public FormComponent getFormComponent() {
        return passwordField;
    }
}
