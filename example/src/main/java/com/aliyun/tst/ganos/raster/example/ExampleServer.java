/*
 * Starts an embedded Jetty server bound to localhost, whose one context sends every request
 * through a Wicket filter for an application that has StorePage as its home page.
 */
package com.aliyun.tst.ganos.raster.example;

import java.net.InetSocketAddress;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.protocol.http.WicketFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Runs the plug-in as GeoServer would, on this machine only: a Wicket store page served by Jetty at
 * http://localhost:8080/ (the port from -Dport).
 */
public class ExampleServer {

    public static class ExampleApplication extends WebApplication {
        @Override
        public Class<StorePage> getHomePage() {
            return StorePage.class;
        }
    }

    public static void main(String[] args) throws Exception {
        // Headless mode lets StorePage's AWT and ImageIO work run on a machine with no display.
        System.setProperty("java.awt.headless", "true");
        Server server = new Server(new InetSocketAddress("localhost", Integer.getInteger("port", 8080)));
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        FilterHolder wicket = new FilterHolder(WicketFilter.class);
        wicket.setInitParameter("applicationClassName", ExampleApplication.class.getName());
        wicket.setInitParameter(WicketFilter.FILTER_MAPPING_PARAM, "/*");
        context.addFilter(wicket, "/*", EnumSet.of(DispatcherType.REQUEST));
        // DefaultServlet answers the requests that the Wicket filter passes down the chain.
        context.addServlet(DefaultServlet.class, "/");
        server.setHandler(context);
        server.start();
        // The port is read back from the started server, not from the property.
        System.out.println("Open http://localhost:" + server.getURI().getPort() + "/");
        // Blocks the main thread until the server stops.
        server.join();
    }
}
