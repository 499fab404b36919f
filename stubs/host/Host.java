/*
 * Host stand-in: plays the content platform that runs this bundle. It is not the platform, only what
 * the bundle needs of it: a real JCR repository (Apache Jackrabbit Oak, in memory) under Sling's mock
 * context, the host services of stubs/, the bundle's initial content, every component of the bundle
 * registered and activated from its generated descriptors, and a small HTTP front on 127.0.0.1.
 */
package host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.engine.SlingRequestProcessor;
import org.apache.sling.servlethelpers.MockSlingHttpServletRequest;
import org.apache.sling.servlethelpers.MockSlingHttpServletResponse;
import org.apache.sling.testing.mock.sling.MockSling;
import org.apache.sling.testing.mock.sling.ResourceResolverType;
import org.apache.sling.testing.mock.sling.context.SlingContextImpl;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Manifest;

public final class Host extends SlingContextImpl implements SlingRequestProcessor {

    static {
        setDefault("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        setDefault("org.slf4j.simpleLogger.log.host", "info");
        setDefault("org.slf4j.simpleLogger.log.com.adobe", "info");
        // The stand-in's queries traverse the repository (no search indexes here): no warning for each one.
        setDefault("org.slf4j.simpleLogger.log.org.apache.jackrabbit.oak.query.QueryImpl", "error");
    }

    private static final Logger log = LoggerFactory.getLogger(Host.class);
    private static final String BUNDLE = "com.adobe.fmdita.core";
    private static final String RENDITION = "/jcr:content/renditions/original/jcr:content";
    private static final String RESOURCE_TOPIC = "org/apache/sling/api/resource/Resource/";

    /** Node types of the platform that the bundle's content uses. */
    private static final String NODE_TYPES = "<dam='http://www.day.com/dam/1.0'>\n"
            + "<cq='http://www.day.com/jcr/cq/1.0'>\n"
            + "<sling='http://sling.apache.org/jcr/sling/1.0'>\n"
            + "<dc='http://purl.org/dc/elements/1.1/'>\n"
            + "[sling:Folder] > nt:folder\n - * (undefined) multiple\n - * (undefined)\n + * (nt:base) = sling:Folder version\n"
            + "[sling:OrderedFolder] > sling:Folder orderable\n + * (nt:base) = sling:OrderedFolder version\n"
            + "[dam:Asset] > nt:hierarchyNode, mix:versionable\n - * (undefined) multiple\n - * (undefined)\n"
            + " + jcr:content (nt:base) = dam:AssetContent copy\n + * (nt:base) = nt:base version\n"
            + "[dam:AssetContent] > nt:unstructured\n"
            + "[cq:Tag] > nt:hierarchyNode, mix:title orderable\n - * (undefined) multiple\n - * (undefined)\n + * (nt:base) = cq:Tag version\n";

    private static Host running;

    private final Properties settings;
    private final Map<String, Map<String, Object>> configs = new HashMap<>();
    private final List<String> activeComponents = new ArrayList<>();
    private final Map<String, String> waitingComponents = new LinkedHashMap<>();
    private HttpServer server;
    private HostEventAdmin eventAdmin;
    private Runnable hostServices;

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    private Host(Properties settings) {
        this.settings = settings;
        setResourceResolverType(ResourceResolverType.JCR_OAK);
        for (String key : settings.stringPropertyNames()) {
            int slash = key.indexOf('/');
            if (slash > 0) {
                configs.computeIfAbsent(key.substring(0, slash), k -> new HashMap<>())
                        .put(key.substring(slash + 1), settings.getProperty(key).trim());
            }
        }
    }

    /** Starts the host with the settings of {@code host.properties} in the working folder, if it is there. */
    public static Host start() throws Exception {
        Properties settings = new Properties();
        File file = new File(System.getProperty("host.config", "host.properties"));
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            }
        }
        return start(settings);
    }

    /** Starts the host with these settings and returns the running context. */
    public static synchronized Host start(Properties settings) throws Exception {
        if (running != null) {
            running.stop();
        }
        Host host = new Host(settings);
        running = host;
        try {
            host.boot();
        } catch (Exception e) {
            running = null;
            throw e;
        }
        return host;
    }

    /** The running context, for short examples that call the bundle's public services. */
    public static Host running() {
        return running;
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty("host.config", args[0]);
        }
        Host host = start();
        log.info("Host is up on http://127.0.0.1:{}", host.port());
        Thread.currentThread().join();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
        }
        hostServices.run();
        tearDown();
        eventAdmin.shutdown();
        if (running == this) {
            running = null;
        }
    }

    /** Daemon threads for the host's own work that see the host's adapters, which sling-mock keeps per thread. */
    ThreadFactory threads(String name) {
        org.osgi.framework.BundleContext context = bundleContext();
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(() -> {
                MockSling.setAdapterManagerBundleContext(context);
                runnable.run();
            }, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Names of the bundle's components that are active. */
    public List<String> activeComponents() {
        return activeComponents;
    }

    /** Names of the bundle's components that could not start, with what each waits for. */
    public Map<String, String> waitingComponents() {
        return waitingComponents;
    }

    private void boot() throws Exception {
        setUp();
        Session session = resourceResolver().adaptTo(Session.class);
        CndImporter.registerNodeTypes(new StringReader(NODE_TYPES), session, false);
        JcrUtils.getOrCreateByPath("/content/dam", "sling:Folder", session);
        eventAdmin = new HostEventAdmin();
        registerService(EventAdmin.class, eventAdmin, Constants.SERVICE_RANKING, Integer.MAX_VALUE);
        registerService(SlingRequestProcessor.class, this);
        hostServices = HostServices.register(this);
        loadInitialContent(session);
        startComponents();
        int port = Integer.parseInt(System.getProperty("host.port", settings.getProperty("host.port", "4502")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, threads("host-http")));
        server.start();
    }

    /** Loads src/main/resources/SLING-INF/content: a .json file is a node tree, any other file an nt:file. */
    private void loadInitialContent(Session session) throws Exception {
        File root = new File(new File(Host.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "SLING-INF/content");
        loadFolder(root, "");
        session.refresh(true);
        resourceResolver().commit();
    }

    private void loadFolder(File folder, String path) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                loadFolder(file, path + "/" + name);
            } else if (name.endsWith(".json")) {
                try (InputStream in = new FileInputStream(file)) {
                    load(false).json(in, path + "/" + name.substring(0, name.length() - 5));
                }
            } else {
                try (InputStream in = new FileInputStream(file)) {
                    load(false).binaryFile(in, path + "/" + name);
                }
            }
        }
    }

    // ------------------------------------------------------------------ components

    private static final class Component {
        String name;
        Class<?> type;
        boolean requireConfig;
        List<String[]> references = new ArrayList<>();
    }

    /** Registers and activates every component of the bundle, as the platform's OSGi runtime would. */
    private void startComponents() throws Exception {
        List<Component> pending = new ArrayList<>();
        for (String descriptor : descriptors()) {
            try (InputStream in = Host.class.getClassLoader().getResourceAsStream(descriptor)) {
                if (in == null) {
                    continue;
                }
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                NodeList list = dbf.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", "component");
                for (int i = 0; i < list.getLength(); i++) {
                    pending.add(readComponent((Element) list.item(i)));
                }
            }
        }
        // Components that need nothing come up first, as settings holders such as Environment do.
        pending.sort(java.util.Comparator.comparing(c -> !c.references.isEmpty()));
        boolean progress = true;
        while (progress) {
            progress = false;
            for (Component component : new ArrayList<>(pending)) {
                if (missingReference(component) == null) {
                    pending.remove(component);
                    progress = true;
                    activate(component);
                }
            }
        }
        // Components still pending here are only recorded, and the host never tries them again.
        // The platform's OSGi runtime, by contrast, activates a component as soon as its mandatory
        // references become available, even when that happens later.
        for (Component component : pending) {
            waitingComponents.put(component.name, "waits for " + missingReference(component));
        }
        log.info("Active components ({}): {}", activeComponents.size(), activeComponents);
        waitingComponents.forEach((name, why) -> log.warn("Component {} is not active: {}", name, why));
    }

    private List<String> descriptors() throws IOException {
        Enumeration<URL> manifests = Host.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements()) {
            try (InputStream in = manifests.nextElement().openStream()) {
                java.util.jar.Attributes main = new Manifest(in).getMainAttributes();
                String header = main.getValue("Service-Component");
                if (BUNDLE.equals(main.getValue("Bundle-SymbolicName")) && header != null) {
                    List<String> result = new ArrayList<>();
                    for (String part : header.split(",")) {
                        result.add(part.trim());
                    }
                    return result;
                }
            }
        }
        log.warn("No component descriptors of {} on the class path", BUNDLE);
        return Collections.emptyList();
    }

    private Component readComponent(Element element) throws ClassNotFoundException {
        Component component = new Component();
        component.name = element.getAttribute("name");
        component.requireConfig = "require".equals(element.getAttribute("configuration-policy"));
        NodeList impl = element.getElementsByTagName("implementation");
        component.type = Class.forName(((Element) impl.item(0)).getAttribute("class"));
        NodeList refs = element.getElementsByTagName("reference");
        for (int i = 0; i < refs.getLength(); i++) {
            Element ref = (Element) refs.item(i);
            String cardinality = ref.getAttribute("cardinality");
            if (cardinality.isEmpty() || cardinality.startsWith("1")) {
                component.references.add(new String[] {ref.getAttribute("interface"), ref.getAttribute("target")});
            }
        }
        return component;
    }

    private String missingReference(Component component) {
        if (component.requireConfig && !configs.containsKey(component.name)) {
            return "its configuration " + component.name;
        }
        for (String[] reference : component.references) {
            try {
                String target = reference[1].isEmpty() ? null : reference[1];
                ServiceReference<?>[] found = bundleContext().getServiceReferences(reference[0], target);
                if (found == null || found.length == 0) {
                    return reference[0] + (target == null ? "" : " " + target);
                }
            } catch (Exception e) {
                return reference[0] + " (" + e.getMessage() + ")";
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void activate(Component component) {
        Map<String, Object> props = new HashMap<>();
        configs.getOrDefault(component.name, Collections.emptyMap()).forEach((k, v) -> props.put(k, typed((String) v)));
        try {
            registerInjectActivateService((Class<Object>) component.type, props);
            activeComponents.add(component.name);
        } catch (Throwable e) {
            log.error("Component {} failed to activate", component.name, e);
            waitingComponents.put(component.name, "failed to activate: " + e);
        }
    }

    private static Object typed(String value) {
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.valueOf(value);
        }
        if (value.startsWith("[") && value.endsWith("]")) {
            String inner = value.substring(1, value.length() - 1).trim();
            return inner.isEmpty() ? new String[0] : inner.split("\\s*,\\s*");
        }
        return value;
    }

    /** The configuration that the properties file gives a component or PID. */
    public Map<String, Object> config(String pid) {
        return configs.getOrDefault(pid, Collections.emptyMap());
    }

    public String setting(String key, String dflt) {
        return settings.getProperty(key, dflt);
    }

    // ------------------------------------------------------------------ events

    /** Posts a resource event for a DITA asset, as the platform does when the repository changes. */
    public void postResourceEvent(String change, String assetPath, String userId) {
        Map<String, Object> props = new HashMap<>();
        props.put("path", assetPath + RENDITION);
        props.put("userid", userId);
        props.put("resourceType", "nt:resource");
        eventAdmin.postEvent(new Event(RESOURCE_TOPIC + change, props));
    }

    /** Waits until every event posted so far has been delivered. */
    public void awaitEvents() throws Exception {
        eventAdmin.await();
    }

    /** EventAdmin that honours both event.topics and event.filter, delivering posted events in order on one thread. */
    private final class HostEventAdmin implements EventAdmin {
        private final ExecutorService executor = Executors.newSingleThreadExecutor(threads("host-events"));

        void await() throws Exception {
            executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
        }

        void shutdown() {
            executor.shutdownNow();
        }

        @Override
        public void postEvent(Event event) {
            executor.submit(() -> sendEvent(event));
        }

        @Override
        public void sendEvent(Event event) {
            try {
                ServiceReference<?>[] refs = bundleContext().getServiceReferences(EventHandler.class.getName(), null);
                for (ServiceReference<?> ref : refs == null ? new ServiceReference<?>[0] : refs) {
                    if (matches(ref, event)) {
                        EventHandler handler = (EventHandler) bundleContext().getService(ref);
                        try {
                            handler.handleEvent(event);
                        } catch (Throwable e) {
                            log.error("Event handler failed on {}", event.getTopic(), e);
                        }
                    }
                }
            } catch (Exception e) {
                log.error("Unable to deliver {}", event.getTopic(), e);
            }
        }

        private boolean matches(ServiceReference<?> ref, Event event) throws Exception {
            Object topics = ref.getProperty("event.topics");
            boolean topicMatch = false;
            for (String topic : topics instanceof String[] ? (String[]) topics
                    : topics == null ? new String[0] : new String[] {topics.toString()}) {
                topicMatch |= topic.equals("*") || topic.equals(event.getTopic())
                        || topic.endsWith("/*") && event.getTopic().startsWith(topic.substring(0, topic.length() - 1));
            }
            Object filter = ref.getProperty("event.filter");
            if (!topicMatch || filter == null || filter.toString().isEmpty()) {
                return topicMatch;
            }
            Filter f = FrameworkUtil.createFilter(filter.toString());
            Map<String, Object> props = new HashMap<>();
            for (String name : event.getPropertyNames()) {
                props.put(name, event.getProperty(name));
            }
            return f.matches(props);
        }
    }

    // ------------------------------------------------------------------ requests

    /** A new resolver for one request or task, as the platform gives each request its own session. */
    public ResourceResolver newResolver() throws Exception {
        return getService(ResourceResolverFactory.class).getServiceResourceResolver(null);
    }

    /** Sends a request to the bundle's servlet registered at its path; null when no servlet has that path. */
    public MockSlingHttpServletResponse dispatch(String method, String path, String queryString, Map<String, Object> params,
                                                 byte[] body, String contentType, ResourceResolver resolver)
            throws ServletException, IOException {
        // Servlets are matched only through sling.servlet.paths, and sling.servlet.methods is not
        // checked. Sling also resolves servlets by resource type, selectors and extensions, and
        // checks the request method, but none of that happens here.
        for (ServiceReference<?> ref : refsOf(Servlet.class)) {
            String rest = servletPathMatch(ref, path);
            if (rest == null) {
                continue;
            }
            Servlet servlet = (Servlet) bundleContext().getService(ref);
            MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(resolver) {
                @Override
                public String getProtocol() {
                    return "HTTP/1.1";
                }
            };
            request.setMethod(method);
            if (queryString != null) {
                request.setQueryString(queryString);
            }
            request.setParameterMap(params);
            if (body != null) {
                request.setContent(body);
            }
            if (contentType != null) {
                request.setContentType(contentType);
            }
            request.setRemoteUser(resolver.getUserID());
            request.setPathInfo(path);
            org.apache.sling.servlethelpers.MockRequestPathInfo info =
                    (org.apache.sling.servlethelpers.MockRequestPathInfo) request.getRequestPathInfo();
            info.setResourcePath(path.substring(0, path.length() - rest.length()));
            String suffix = rest.contains("/") ? rest.substring(rest.indexOf('/')) : null;
            String dotted = suffix == null ? rest : rest.substring(0, rest.indexOf('/'));
            if (dotted.startsWith(".")) {
                String[] parts = dotted.substring(1).split("\\.");
                info.setExtension(parts[parts.length - 1]);
                info.setSelectorString(parts.length > 1 ? String.join(".", java.util.Arrays.copyOf(parts, parts.length - 1)) : null);
            }
            info.setSuffix(suffix);
            MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
            servlet.service(request, response);
            return response;
        }
        return null;
    }

    private static String servletPathMatch(ServiceReference<?> ref, String path) {
        Object paths = ref.getProperty("sling.servlet.paths");
        if (paths == null) {
            return null;
        }
        for (String p : paths instanceof String[] ? (String[]) paths : new String[] {paths.toString()}) {
            if (path.equals(p)) {
                return "";
            }
            if (path.startsWith(p + ".")) {
                return path.substring(p.length());
            }
        }
        return null;
    }

    private ServiceReference<?>[] refsOf(Class<?> type) {
        try {
            ServiceReference<?>[] refs = bundleContext().getServiceReferences(type.getName(), null);
            return refs == null ? new ServiceReference<?>[0] : refs;
        } catch (Exception e) {
            return new ServiceReference<?>[0];
        }
    }

    /** SlingRequestProcessor: the same dispatcher as the HTTP front, for requests made inside the platform. */
    @Override
    public void processRequest(HttpServletRequest request, HttpServletResponse response, ResourceResolver resolver)
            throws ServletException, IOException {
        Map<String, Object> params = new LinkedHashMap<>(request.getParameterMap());
        byte[] body = null;
        try (InputStream in = request.getInputStream()) {
            body = in == null ? null : IOUtils.toByteArray(in);
        } catch (Exception e) {
            // a request without a body
        }
        String path = request.getPathInfo() != null ? request.getPathInfo() : request.getRequestURI();
        MockSlingHttpServletResponse result = dispatch(request.getMethod(), path, request.getQueryString(), params, body,
                request.getContentType(), resolver);
        // With no path-registered servlet, the request ends in 404. Sling would instead fall back
        // to its default servlets and render the resource at that path.
        if (result == null) {
            response.sendError(404);
            return;
        }
        response.setStatus(result.getStatus());
        if (result.getContentType() != null) {
            response.setContentType(result.getContentType());
        }
        for (String name : result.getHeaderNames()) {
            for (String value : result.getHeaders(name)) {
                response.addHeader(name, value);
            }
        }
        response.getOutputStream().write(result.getOutput());
        response.flushBuffer();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 500;
        byte[] out = new byte[0];
        try (ResourceResolver resolver = newResolver()) {
            String method = exchange.getRequestMethod();
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, Object> params = new LinkedHashMap<>();
            parseForm(query, params);
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            MockSlingHttpServletResponse response = dispatch(method, path, query, params, body, contentType, resolver);
            if (response != null) {
                status = response.getStatus();
                out = response.getOutput();
                for (String name : response.getHeaderNames()) {
                    exchange.getResponseHeaders().put(name, new ArrayList<>(response.getHeaders(name)));
                }
                if (response.getContentType() != null) {
                    String charset = response.getCharacterEncoding();
                    exchange.getResponseHeaders().set("Content-Type", response.getContentType()
                            + (charset != null && !response.getContentType().contains("charset") ? ";charset=" + charset : ""));
                }
            } else {
                Session session = resolver.adaptTo(Session.class);
                if ("PUT".equals(method) && path.startsWith("/content/dam/")) {
                    boolean existed = session.nodeExists(path);
                    String mime = contentType == null || contentType.startsWith("application/x-www-form-urlencoded")
                            ? mimeType(path) : contentType;
                    HostServices.upload(resolver, path, new ByteArrayInputStream(body), mime);
                    postResourceEvent(existed ? "CHANGED" : "ADDED", path, session.getUserID());
                    status = existed ? 200 : 201;
                } else if ("DELETE".equals(method) && session.nodeExists(path)) {
                    session.getNode(path).remove();
                    session.save();
                    postResourceEvent("REMOVED", path, session.getUserID());
                    status = 200;
                } else if ("GET".equals(method)) {
                    // A number or infinity selector is removed and ignored, so toJson always gives
                    // the whole subtree. Sling's default JSON rendering is different: it gives
                    // only the node's own properties for a plain .json request and limits the
                    // depth to the number selector.
                    String nodePath = path.endsWith(".json") ? path.substring(0, path.length() - 5).replaceAll("\\.(infinity|-?\\d+)$", "") : null;
                    if (nodePath != null && session.nodeExists(nodePath)) {
                        out = new Gson().toJson(toJson(session.getNode(nodePath))).getBytes(StandardCharsets.UTF_8);
                        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
                        status = 200;
                    } else if (session.nodeExists(path)) {
                        Binary binary = fileData(session.getNode(path));
                        status = binary == null ? 404 : 200;
                        if (binary != null) {
                            try (InputStream in = binary.getStream()) {
                                out = IOUtils.toByteArray(in);
                            }
                        }
                    } else {
                        status = 404;
                    }
                } else {
                    status = 404;
                }
            }
        } catch (Exception e) {
            log.error("Request failed", e);
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static void parseForm(String form, Map<String, Object> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            Object old = params.get(name);
            if (old == null) {
                params.put(name, value);
            } else {
                List<String> values = new ArrayList<>();
                if (old instanceof String[]) {
                    Collections.addAll(values, (String[]) old);
                } else {
                    values.add(old.toString());
                }
                values.add(value);
                params.put(name, values.toArray(new String[0]));
            }
        }
    }

    private String mimeType(String path) {
        String mime = getService(org.apache.sling.commons.mime.MimeTypeService.class).getMimeType(path);
        return mime != null ? mime : "application/xml";
    }

    private static Binary fileData(Node node) throws RepositoryException {
        if (node.isNodeType("dam:Asset") && node.hasNode(RENDITION.substring(1))) {
            return node.getNode(RENDITION.substring(1)).getProperty("jcr:data").getBinary();
        }
        if (node.hasProperty("jcr:content/jcr:data")) {
            return node.getProperty("jcr:content/jcr:data").getBinary();
        }
        return node.hasProperty("jcr:data") ? node.getProperty("jcr:data").getBinary() : null;
    }

    /** The node with its properties and children, as Sling's default JSON rendering gives it. */
    public static JsonObject toJson(Node node) throws RepositoryException {
        JsonObject json = new JsonObject();
        for (PropertyIterator it = node.getProperties(); it.hasNext(); ) {
            Property property = it.nextProperty();
            if (property.getType() == PropertyType.BINARY) {
                json.addProperty(":" + property.getName(), property.isMultiple() ? 0 : property.getLength());
            } else if (property.isMultiple()) {
                JsonArray array = new JsonArray();
                for (Value value : property.getValues()) {
                    array.add(toJson(value));
                }
                json.add(property.getName(), array);
            } else {
                json.add(property.getName(), toJson(property.getValue()));
            }
        }
        for (NodeIterator it = node.getNodes(); it.hasNext(); ) {
            Node child = it.nextNode();
            json.add(child.getName(), toJson(child));
        }
        return json;
    }

    private static JsonElement toJson(Value value) throws RepositoryException {
        switch (value.getType()) {
            case PropertyType.BOOLEAN:
                return new JsonPrimitive(value.getBoolean());
            case PropertyType.LONG:
                return new JsonPrimitive(value.getLong());
            case PropertyType.DOUBLE:
                return new JsonPrimitive(value.getDouble());
            case PropertyType.DATE:
                Calendar date = value.getDate();
                // Dates come out in ISO 8601 form. Sling's default JSON writer formats dates in
                // the ECMA style instead, for example "Wed Jan 01 2020 10:00:00 GMT+0100".
                return new JsonPrimitive(org.apache.jackrabbit.util.ISO8601.format(date));
            default:
                return new JsonPrimitive(value.getString());
        }
    }
}
