/*
 * Lays out the connection fields for a raster database store and turns their current input into
 * one JSON string. The constructor adds text and password parameter panels bound to entries of the
 * shared parameter map. It also adds a CRS picker preset to EPSG:4326 and two checkboxes with
 * their own local models. The inner form components are kept in fields so other code can read
 * them. buildJsonURL copies those fields' values into a RasterDatasetInfo and serialises it with
 * fastjson; the store edit panel calls it from its form validator on submit.
 */
package com.aliyun.tst.ganos.raster;

import com.alibaba.fastjson.JSONObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.ResourceModel;
import org.geoserver.web.data.store.panel.PasswordParamPanel;
import org.geoserver.web.data.store.panel.TextParamPanel;
import org.geoserver.web.util.MapModel;
import org.geoserver.web.wicket.CRSPanel;
import org.geoserver.web.wicket.SRSToCRSModel;
import org.geotools.referencing.CRS;
import org.geotools.util.logging.Logging;
import org.opengis.referencing.FactoryException;
import org.opengis.referencing.NoSuchAuthorityCodeException;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class GanosRasterPanel extends Panel
{
	
    private static final long serialVersionUID = -8845475833628642890L;
	private static final String RESOURCE_KEY_PREFIX = GanosRasterPanel.class.getSimpleName();
	
    private static final Logger LOGGER = Logging.getLogger(RasterReader.class);
	/**
	 * These fields are package-private so the store edit panel can reach them directly, for
	 * example to attach an error to port.
	 */
	FormComponent  host;
	FormComponent  port;
	FormComponent  username;
	FormComponent  password;
	FormComponent  schema;
	FormComponent  database;
	FormComponent  table;
	FormComponent  name;
	FormComponent  filter;
	FormComponent  column;
	CheckBox ssh;
	CheckBox stretch;
	CRSPanel epsgcode;
	/**
	 * Decoded once when the class loads; if decoding fails, the error is logged at FINER and the
	 * field stays null, so the CRS picker starts with no value.
	 */
	private static CoordinateReferenceSystem DEFAULT_CRS;

    static {
        try {
            DEFAULT_CRS = CRS.decode("EPSG:4326");
        } catch (NoSuchAuthorityCodeException e) {
            LOGGER.log(Level.FINER, e.getMessage(), e);
        } catch (FactoryException e) {
            LOGGER.log(Level.FINER, e.getMessage(), e);
        }
    }
	
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public GanosRasterPanel( String id, IModel paramsModel, final Form storeEditForm )
    {
    	super(id);
        host = addTextPanel( paramsModel, "host",true );
        port = addTextPanel( paramsModel, "port",true );
        SRSToCRSModel srsModel = new SRSToCRSModel(new PropertyModel(paramsModel, "ESPG:4326"));
        epsgcode = new CRSPanel("epsgcode", srsModel);
        epsgcode.setModelObject(DEFAULT_CRS);
        add(epsgcode);
        database = addTextPanel( paramsModel, "database","Database name", true );
        username = addTextPanel( paramsModel, "username", "Ganos Database username",true );
         password = addPasswordPanel( paramsModel, "password" );
         schema = addTextPanel( paramsModel, "schema", "Database schema",true );
         table = addTextPanel( paramsModel, "table","raster table name", true );
         column = addTextPanel( paramsModel, "column","raster column name", true );  
         filter = addTextPanel( paramsModel, "filter","raster filter", true );  
         name = addTextPanel( paramsModel, "name","raster name for geoserver", false );  
         // Both checkboxes use standalone models rather than the parameter map, so their state
         // lives only in this panel and reaches the store only through the JSON from buildJsonURL;
         // ssh starts unchecked and stretch starts checked.
         IModel sshModel = new Model( false);
         ssh = new CheckBox("ssh",sshModel);
         add(ssh);
         IModel stretchModel = new Model( true);
         stretch = new CheckBox("stretch",stretchModel);
         add(stretch);
         stretch.setOutputMarkupId(true);
        host.setOutputMarkupId(true);
        port.setOutputMarkupId(true);
        username.setOutputMarkupId(true);
        password.setOutputMarkupId(true);
        database.setOutputMarkupId(true);
        table.setOutputMarkupId(true);
        name.setOutputMarkupId(true);
        schema.setOutputMarkupId(true);
        filter.setOutputMarkupId(true);
        column.setOutputMarkupId(true);
        ssh.setOutputMarkupId(true);
    }
    
    private FormComponent addPasswordPanel( IModel paramsModel, String paramName )
    {
    	// The label comes from the key "GanosRasterPanel.password" and the tooltip from the same
    	// key plus ".title"; each falls back to the parameter name when no resource exists. The
    	// tooltip text is resolved once, at construction.
    	String resourceKey = RESOURCE_KEY_PREFIX + "." + paramName;
    	PasswordParamPanel pwdPanel = new PasswordParamPanel( paramName, new MapModel( paramsModel, paramName ),new ResourceModel( resourceKey, paramName ), true);
    	add( pwdPanel );
    	String defaultTitle = paramName;
        ResourceModel titleModel = new ResourceModel(resourceKey + ".title", defaultTitle);
        String title = String.valueOf(titleModel.getObject());
    	pwdPanel.add( AttributeModifier.replace( "title", title ) );
    	return pwdPanel.getFormComponent();
    }
    
    private FormComponent addTextPanel(IModel paramsModel, String paramName, boolean required) {
        return addTextPanel(paramsModel, paramName, paramName, required);
    }

    private FormComponent addTextPanel(IModel paramsModel, String paramName, String paramTitle, boolean required) {
    	// The key is built from the runtime class name, for example "GanosRasterPanel.schema",
    	// with ".title" appended for the tooltip. The tooltip falls back to paramTitle, so the
    	// schema field shows "Database schema" when no resource is found.
    	String resourceKey = getClass().getSimpleName() + "." + paramName;
        TextParamPanel textParamPanel = new TextParamPanel(paramName, new MapModel(paramsModel, paramTitle),
                new ResourceModel(resourceKey, paramName), required);
        // Setting the type to String makes Wicket convert the field's input to a String before it
        // is stored through the map model.
        textParamPanel.getFormComponent().setType(String.class);
    	String defaultTitle = paramTitle;
        ResourceModel titleModel = new ResourceModel(resourceKey + ".title", defaultTitle);
        String title = String.valueOf(titleModel.getObject());
        textParamPanel.add(AttributeModifier.replace("title", title));
        add(textParamPanel);
        return textParamPanel.getFormComponent();
    }

    public FormComponent[] getDependentFormComponents() 
    {
        // These are the fields the store form's validator waits on; schema, the CRS picker and the
        // two checkboxes are not among them.
        return new FormComponent[] { host, port,username,password,database ,name,table,filter,column}; 
    }

    // Serialises the entered connection settings to JSON
    public String buildJsonURL() {
        
        RasterDatasetInfo rasterDatasetInfo = new RasterDatasetInfo();
        rasterDatasetInfo.setHost(host.getValue());
        // Integer.parseInt throws NumberFormatException on empty or non-numeric port text, which
        // the store edit panel's validator shows as an error on the port field.
        rasterDatasetInfo.setPort(Integer.parseInt(port.getValue()));
        rasterDatasetInfo.setUserName(username.getValue());
        rasterDatasetInfo.setPassword(password.getValue());
        rasterDatasetInfo.setSchema(schema.getValue());
        rasterDatasetInfo.setDatabase(database.getValue());
        rasterDatasetInfo.setTable(table.getValue());
        rasterDatasetInfo.setColumn(column.getValue());
        rasterDatasetInfo.setFilter(filter.getValue());
        // When no name is entered, one is made by joining four parts with underscores. For
        // example, schema "public", table "dem", column "rast" and filter "id=1" give
        // "public_dem_rast_id=1". An empty filter leaves a trailing underscore.
        if(name.getValue().isEmpty())
        {
        	String name = rasterDatasetInfo.getSchema() + "_"
        			+ rasterDatasetInfo.getTable() + "_" + rasterDatasetInfo.getColumn() + "_"
        		               + rasterDatasetInfo.getFilter();
        	rasterDatasetInfo.setName(name);
        }
        else
        {
        	rasterDatasetInfo.setName(name.getValue());
        }
        rasterDatasetInfo.setSsl(ssh.getValue()!=null);
        
        rasterDatasetInfo.setStretch(stretch.getValue()!=null);
        
        // fastjson serialises RasterDatasetInfo through its getter properties into a JSON object
        // string, and that string is what the store keeps as its URL.
        return JSONObject.toJSONString(rasterDatasetInfo);
    }
    

}
