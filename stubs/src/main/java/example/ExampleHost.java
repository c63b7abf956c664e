// Stand-in for the service runtime, which cannot be had here: starts the example: builds the runtime from stubs/example, mounts the protocol servlets in Jetty and serves the index page.
package example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Stream;

import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sap.cds.adapter.IndexContentProvider;
import com.sap.cds.adapter.ServletAdapterFactory;
import com.sap.cds.adapter.edmx.EdmxI18nProvider;
import com.sap.cds.adapter.edmx.EdmxProvider;
import com.sap.cds.reflect.CdsModel;
import com.sap.cds.reflect.impl.CdsModelReader;
import com.sap.cds.services.environment.CdsProperties;
import com.sap.cds.services.impl.persistence.InMemoryDatabase;
import com.sap.cds.services.impl.runtime.CdsPropertiesLoader;
import com.sap.cds.services.impl.runtime.CdsRuntimeImpl;
import com.sap.cds.services.impl.runtime.FolderEdmxProvider;
import com.sap.cds.services.impl.runtime.FolderI18nProvider;
import com.sap.cds.services.request.ParameterInfo;
import com.sap.cds.services.runtime.CdsRuntime;
import com.sap.cds.services.runtime.CdsRuntimeAware;
import com.sap.cds.services.utils.LocaleUtils;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The example folder is "stubs/example" below the working directory, or the system property
 * "example.dir". The port is the system property "example.port", else the setting of that name,
 * else 8080.
 */
public class ExampleHost {

	private static final Logger logger = LoggerFactory.getLogger(ExampleHost.class);

	private final Server server;

	private ExampleHost(Server server) {
		this.server = server;
	}

	public static void main(String[] args) throws Exception {
		ExampleHost host = start(-1);
		logger.info("Example host listening on http://localhost:{}/", host.port());
		host.server.join();
	}

	/** Starts the host on the port; 0 takes a free port, a negative one the configured port. */
	public static ExampleHost start(int port) throws Exception {
		Path dir = Path.of(System.getProperty("example.dir", "stubs/example"));
		Properties settings = new Properties();
		Path settingsFile = dir.resolve("settings.properties");
		if (Files.isRegularFile(settingsFile)) {
			try (Reader reader = Files.newBufferedReader(settingsFile, StandardCharsets.UTF_8)) {
				settings.load(reader);
			}
		}
		System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("cds.") || k.equals("example.port"))
				.forEach(k -> settings.setProperty(k, System.getProperty(k)));
		CdsProperties properties = CdsPropertiesLoader.load(settings);

		CdsModel model;
		try (InputStream csn = Files.newInputStream(dir.resolve("csn.json"))) {
			model = CdsModelReader.read(csn);
		}
		InMemoryDatabase database = new InMemoryDatabase(model);
		database.load(dir.resolve("data"));
		CdsRuntimeImpl runtime = new CdsRuntimeImpl(model, properties, database);
		runtime.addProvider(EdmxProvider.class, new FolderEdmxProvider(dir.resolve("edmx")));
		runtime.addProvider(EdmxI18nProvider.class, new FolderI18nProvider(dir.resolve("i18n")));
		ExampleHandlers.register(runtime);

		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setPort(port >= 0 ? port : Integer.parseInt(settings.getProperty("example.port", "8080")));
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler("/");
		context.addFilter(new FilterHolder(parameterFilter(runtime, properties)), "/*", EnumSet.of(DispatcherType.REQUEST));

		for (ServletAdapterFactory factory : ServiceLoader.load(ServletAdapterFactory.class)) {
			if (factory instanceof CdsRuntimeAware aware) {
				aware.setCdsRuntime(runtime);
			}
			if (!factory.isEnabled()) {
				continue;
			}
			ServletHolder holder = new ServletHolder(factory.getClass().getSimpleName(),
					new BasePathServlet((Servlet) factory.create(), factory.getBasePath()));
			// the base path too, so that a request for no served service reaches the servlet (its "not found" answer)
			for (String mapping : Stream.concat(Stream.of(factory.getMappings()), Stream.of((factory.getBasePath() + "/*").replace("//", "/"))).distinct().toList()) {
				context.addServlet(holder, mapping);
				logger.info("Mounted {} at {}", factory.getClass().getSimpleName(), mapping);
			}
		}
		if (properties.getIndexPage().isEnabled()) {
			String indexPath = properties.getIndexPage().getPath();
			context.addServlet(new ServletHolder("index", new IndexServlet(indexContentProviders(runtime))),
					indexPath == null || indexPath.equals("/") || indexPath.isEmpty() ? "" : indexPath);
		}
		server.setHandler(context);
		server.start();
		return new ExampleHost(server);
	}

	public int port() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** Binds the parameters (headers, locale) of each HTTP request to the runtime while it is served. */
	private static Filter parameterFilter(CdsRuntimeImpl runtime, CdsProperties properties) {
		return (request, response, chain) -> {
			HttpServletRequest http = (HttpServletRequest) request;
			Map<String, String> headers = new LinkedHashMap<>();
			for (Enumeration<String> names = http.getHeaderNames(); names.hasMoreElements();) {
				String name = names.nextElement();
				headers.put(name, http.getHeader(name));
			}
			Locale locale = new LocaleUtils(properties).getLocale(http.getParameter("sap-locale"),
					http.getHeader("Accept-Language"), http.getParameter("sap-language"), http.getHeader("x-sap-request-language"));
			runtime.provideParameterInfo(new ParameterInfo() {
				@Override
				public Locale getLocale() {
					return locale;
				}

				@Override
				public Map<String, String> getHeaders() {
					return Collections.unmodifiableMap(headers);
				}
			});
			try {
				chain.doFilter(request, response);
			} finally {
				runtime.provideParameterInfo(null);
			}
		};
	}

	/** The sections listed in META-INF/services/com.sap.cds.adapter.IndexContentProvider, created with the runtime, in order. */
	private static List<IndexContentProvider> indexContentProviders(CdsRuntime runtime) throws IOException {
		ClassLoader loader = ExampleHost.class.getClassLoader();
		Set<String> classNames = new LinkedHashSet<>();
		for (URL url : Collections.list(loader.getResources("META-INF/services/" + IndexContentProvider.class.getName()))) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
				reader.lines().map(l -> l.replaceAll("#.*", "").trim()).filter(l -> !l.isEmpty()).forEach(classNames::add);
			}
		}
		List<IndexContentProvider> providers = new ArrayList<>();
		for (String className : classNames) {
			try {
				Class<?> type = Class.forName(className, true, loader);
				providers.add((IndexContentProvider) type.getConstructor(CdsRuntime.class).newInstance(runtime));
			} catch (ReflectiveOperationException | LinkageError e) {
				logger.warn("Index section {} is left out: {}", className, e.toString());
			}
		}
		providers.sort(Comparator.comparingInt(IndexContentProvider::order));
		return providers;
	}

	/**
	 * Serves the mounted servlet as if mapped at its base path: the path info is the path below the
	 * base path (e.g. "/catalog/Books" below "/odata/v4"), whichever service mapping matched.
	 */
	private static class BasePathServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;
		private final Servlet servlet;
		private final String basePath;

		BasePathServlet(Servlet servlet, String basePath) {
			this.servlet = servlet;
			this.basePath = "/".equals(basePath) ? "" : basePath;
		}

		@Override
		public void init(ServletConfig config) throws ServletException {
			super.init(config);
			servlet.init(config);
		}

		@Override
		public void destroy() {
			servlet.destroy();
		}

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			String path = req.getServletPath() + (req.getPathInfo() == null ? "" : req.getPathInfo());
			String pathInfo = path.startsWith(basePath) ? path.substring(basePath.length()) : path;
			servlet.service(new HttpServletRequestWrapper(req) {
				@Override
				public String getServletPath() {
					return basePath;
				}

				@Override
				public String getPathInfo() {
					return pathInfo.isEmpty() ? null : pathInfo;
				}
			}, resp);
		}
	}

	/** The runtime's index page: each section's title and content. */
	private static class IndexServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;
		private final transient List<IndexContentProvider> sections;

		IndexServlet(List<IndexContentProvider> sections) {
			this.sections = sections;
		}

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.setContentType("text/html;charset=UTF-8");
			PrintWriter out = resp.getWriter();
			out.println("<!DOCTYPE html>\n<html>\n<head><meta charset=\"utf-8\"><title>Example</title></head>\n<body>");
			out.println("<h1>Example</h1>");
			for (IndexContentProvider section : sections) {
				out.println("<h2>" + escape(section.getSectionTitle()) + "</h2>");
				section.writeContent(out, req.getContextPath());
			}
			if (sections.isEmpty()) {
				out.println("<p>No endpoints.</p>");
			}
			out.println("</body>\n</html>");
		}

		private static String escape(String text) {
			return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}
	}

}
