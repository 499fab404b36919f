/*
 * Exercises version-aware services on a path-mode host that is shared by this class and, through
 * the files field, by the UUID-mode test. Helpers upload samples, wait until each file's first
 * version has recorded links, post to the references servlet and run traversers. The tests cover
 * reference lookup by working copy, version and date, lock ownership and forced unlock, and
 * version choice by label, latest, name, date and link time. They also cover the folder and map
 * walkers and link rewriting in copied files. Each test uses its own root folder.
 */
package com.adobe.fmdita.versioncontext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.fmdita.DamFiles;
import com.adobe.fmdita.link.LinkManager;
import com.adobe.fmdita.traversers.FolderTraverser;
import com.adobe.fmdita.traversers.Level1MapTraverser;
import com.adobe.fmdita.traversers.NodeBFSTraverser;
import com.adobe.fmdita.traversers.Traverser;
import com.adobe.fmdita.uuid.Reference;
import com.adobe.fmdita.uuid.concrete.PathReference;
import com.adobe.fmdita.uuid.concrete.UuidConverter;
import com.adobe.fmdita.uuid.concrete.VersionReferenceCache;
import com.adobe.fmdita.versioncontrol.VersionControlManager;
import com.day.cq.dam.api.Asset;
import com.google.gson.Gson;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.version.VersionHistory;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.commons.jackrabbit.authorization.AccessControlUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.jcr.api.SlingRepository;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * References by version, check-out locks, version contexts, walkers and link fixing, through the
 * host in path mode on uploaded and versioned files.
 */
class VersionJobsTest {

    /**
     * Static and non-final so the UUID-mode test can point these helpers at its own host.
     */
    static DamFiles files;

    @BeforeAll
    static void start() throws Exception {
        files = new DamFiles(false);
    }

    @AfterAll
    static void stop() {
        files.host.stop();
    }

    /** Uploads the samples and waits until each DITA file is settled. */
    static void uploadVersioned(String f) throws Exception {
        files.uploadSamples(f);
        // The image is left out of the wait.
        settled(f + "/map.ditamap", f + "/sub.ditamap", f + "/topics/t1.dita", f + "/topics/t2.dita");
    }

    /** Waits for the links of each file's first version, which post-processing records last. */
    static void settled(String... paths) throws Exception {
        try (ResourceResolver resolver = files.host.newResolver()) {
            Session session = resolver.adaptTo(Session.class);
            for (String path : paths) {
                files.processed(path);
                // Polls up to 100 times, 100 ms apart, per path, refreshing first so each check
                // sees saves made by post-processing. After that the loop moves on without
                // failing, and the callers' assertions catch a file that never settled.
                for (int i = 0; i < 100; i++) {
                    session.refresh(false);
                    // A null conversion counts as not ready, and the loop keeps polling.
                    Reference ref = new PathReference(path).accept(UuidConverter.getInstance(session));
                    if (ref != null && new VersionReferenceCache(session).getReferences(ref).map.containsKey("1.0")) {
                        break;
                    }
                    Thread.sleep(100);
                }
            }
        }
    }

    static VersionHistory history(Session session, String path) throws Exception {
        return session.getWorkspace().getVersionManager().getVersionHistory(path);
    }

    static Map<?, ?> references(String json, String... more) throws Exception {
        // Builds a form body from json plus name/value pairs taken from more, URL-encoding the
        // values; references(j, "version", "true") posts json=<encoded j>&version=true. The i + 1
        // < length test skips an odd trailing entry, and names are not encoded. Gson parses the
        // reply into a Map whose values are lists of paths.
        StringBuilder form = new StringBuilder("json=" + URLEncoder.encode(json, "UTF-8"));
        for (int i = 0; i + 1 < more.length; i += 2) {
            form.append('&').append(more[i]).append('=').append(URLEncoder.encode(more[i + 1], "UTF-8"));
        }
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + files.host.port() + "/bin/dxml/references"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString(), StandardCharsets.UTF_8)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        return new Gson().fromJson(response.body(), Map.class);
    }

    static List<?> distinct(Object paths) {
        // Drops repeats while keeping first-seen order, for lists that hold one entry per link.
        return ((List<?>) paths).stream().distinct().collect(Collectors.toList());
    }

    @Test
    void referencesOfWorkingCopyVersionAndDate() throws Exception {
        String f = "/content/dam/refs";
        uploadVersioned(f);
        String t1 = f + "/topics/t1.dita";
        List<String> before = Arrays.asList(f + "/topics/t2.dita", f + "/topics/img.png");
        // Read before the edit and handed to processed after the put, with the path.
        String fmBefore = files.processed(t1).get("fmPostProcessedAt").getAsString();
        // The edit removes every link to t2 and adds a link to a file that does not exist, leaving
        // the image link; the working-copy result below keeps only the image.
        files.put(t1, DamFiles.T1.replace("t2.dita#t2/shared", "missing.dita#m/p").replace("<xref href=\"t2.dita#t2\"/>", "x")
                .replace("<title conref=\"t2.dita#t2/t2title\"/>", "<title>One</title>"));
        files.processed(t1, fmBefore);

        // The three inputs are the edited topic, the map and a path with no file, which gives an
        // empty list rather than an error.
        Map<?, ?> working = references("[\"" + t1 + "\",\"" + f + "/map.ditamap\",\"" + f + "/none.dita\"]");
        assertEquals(Arrays.asList(f + "/topics/img.png"), working.get(t1));
        assertEquals(Arrays.asList(f + "/topics/t1.dita", f + "/sub.ditamap", f + "/topics/img.png"), working.get(f + "/map.ditamap"));
        assertEquals(new ArrayList<>(), working.get(f + "/none.dita"));

        // Version 1.0 keeps the links that the topic had when it was made, one for each link.
        assertEquals(before, distinct(references("[{\"" + t1 + "\":\"1.0\"}]", "version", "true").get(t1)));
        // An unknown version name gives an empty list.
        assertEquals(new ArrayList<>(), references("[{\"" + t1 + "\":\"9.9\"}]", "version", "true").get(t1));
        // versionAsOn in epoch milliseconds picks the version current at that moment, here 1.0
        // with the old links. An ISO date before any version exists gives an empty list.
        assertEquals(before, distinct(references("[\"" + t1 + "\"]", "version", "true", "versionAsOn", String.valueOf(System.currentTimeMillis())).get(t1)));
        assertEquals(new ArrayList<>(), references("[\"" + t1 + "\"]", "version", "true", "versionAsOn", "2001-01-01T00:00:00.000Z").get(t1));
    }

    @Test
    void locksAndLabels() throws Exception {
        String t = "/content/dam/lock/t2.dita";
        files.put(t, DamFiles.T2);
        files.processed(t);
        SlingRepository repository = files.host.getService(SlingRepository.class);
        Session admin = repository.loginAdministrative(null);
        // Creates two users with full rights on the lock folder, saving each user before its
        // access entry is added.
        for (String user : new String[] {"bob", "carol"}) {
            ((JackrabbitSession) admin).getUserManager().createUser(user, "pw");
            admin.save();
            AccessControlUtils.addAccessControlEntry(admin, "/content/dam/lock", () -> user, new String[] {"jcr:all"}, true);
        }
        admin.save();
        Session bob = repository.login(new SimpleCredentials("bob", "pw".toCharArray()));
        Session carol = repository.login(new SimpleCredentials("carol", "pw".toCharArray()));
        try (ResourceResolver resolver = files.host.newResolver()) {
            VersionControlManager manager = new VersionControlManager();
            assertEquals("success", manager.lockFile(bob, new String[] {t}, true).getJSONObject(t).getString("status"));
            JSONObject asOwner = manager.getLockStatus(bob, new String[] {t}, resolver).getJSONObject(t);
            assertEquals("locked", asOwner.getString("status"));
            assertEquals("bob", asOwner.getString("owner"));
            assertEquals("yes", asOwner.getString("isOwner"));
            // Seen from carol's session the same lock reports bob as owner and isOwner as no.
            JSONObject asOther = manager.getLockStatus(carol, new String[] {t}, resolver).getJSONObject(t);
            assertEquals("bob", asOther.getString("owner"));
            assertEquals("no", asOther.getString("isOwner"));
            assertEquals("Locked by bob", manager.lockFile(carol, new String[] {t}, true).getJSONObject(t).getString("error"));
            // Without the extra true argument, carol's unlock of bob's lock fails; with it, the
            // unlock succeeds.
            assertEquals("failure", manager.unlockFile(carol, new String[] {t}, resolver).getJSONObject(t).getString("status"));
            assertEquals("success", manager.unlockFile(carol, new String[] {t}, resolver, true).getJSONObject(t).getString("status"));
            assertEquals("unlocked", manager.getLockStatus(bob, new String[] {t}, resolver).getJSONObject(t).getString("status"));
            manager.lockFile(bob, new String[] {t}, true);
            // The admin session unlocks bob's renewed lock without that argument.
            assertEquals("success", manager.unlockFile(admin, new String[] {t}, resolver).getJSONObject(t).getString("status"));

            admin.refresh(false);
            // Waits up to 10 s for version 1.0 before labelling it.
            for (int i = 0; i < 100 && !history(admin, t).hasNode("1.0"); i++) {
                Thread.sleep(100);
                admin.refresh(false);
            }
            // Passing null as the third argument puts the label on 1.0 here, the version awaited
            // above.
            manager.setVersionlabel(admin, t, null, "REL");
            assertEquals("1.0", history(admin, t).getVersionByLabel("REL").getName());
        } finally {
            bob.logout();
            carol.logout();
            admin.logout();
        }
    }

    @Test
    void versionsByContext() throws Exception {
        String f = "/content/dam/context";
        uploadVersioned(f);
        try (ResourceResolver resolver = files.host.newResolver()) {
            Session session = resolver.adaptTo(Session.class);
            // The map and t1 both reach 1.1: the map is labelled REL as its revision is made, and
            // t1 is labelled afterwards. t2 reaches 1.1 last.
            resolver.getResource(f + "/map.ditamap").adaptTo(Asset.class).createRevision("REL", "");
            resolver.getResource(f + "/topics/t1.dita").adaptTo(Asset.class).createRevision("", "");
            new VersionControlManager().setVersionlabel(session, f + "/topics/t1.dita", null, "REL");
            // The 20 ms pause makes t2's 1.1 strictly newer than t1's 1.1, so at the time of t1's
            // 1.1, t2 was still at 1.0.
            Thread.sleep(20);
            resolver.getResource(f + "/topics/t2.dita").adaptTo(Asset.class).createRevision("", "");

            // Direct files ask for the REL label or the latest version, and linked files get
            // pickAutomatically with no date. sub has no REL label and resolves to its latest,
            // 1.0.
            LinkedHashMap<String, Object> direct = new LinkedHashMap<>();
            direct.put("label", "REL");
            direct.put("latest", "true");
            LinkedHashMap<String, Object> indirect = new LinkedHashMap<>();
            indirect.put("pickAutomatically", null);
            Map<String, Object> result = new TraversalVersionbyContext(Arrays.asList(session.getNode(f + "/map.ditamap")), direct, indirect)
                    .traverse(resolver, true);
            // Five entries: the map, sub, t1, t2 and the image.
            assertEquals(5, result.size());
            assertEquals(new HashSet<>(Arrays.asList("1.1")), versions(result, f + "/map.ditamap").keySet());
            assertEquals(new HashSet<>(Arrays.asList("1.1")), versions(result, f + "/topics/t1.dita").keySet());
            assertEquals(new HashSet<>(Arrays.asList("1.0")), versions(result, f + "/sub.ditamap").keySet());
            // The image had no version: one is made for it.
            assertEquals(new HashSet<>(Arrays.asList("1.0")), versions(result, f + "/topics/img.png").keySet());
            assertEquals("PNG Image", ((Map<?, ?>) result.get(f + "/topics/img.png")).get("kind"));
            // Linked from t1 1.1 and not held by the map itself, t2 takes its version of that time.
            Map<?, ?> t2 = (Map<?, ?>) versions(result, f + "/topics/t2.dita").get("1.0");
            assertEquals(true, t2.get("pickAutomatically"));
            assertEquals(Arrays.asList("1.0", "1.1"), ((Map<?, ?>) result.get(f + "/topics/t2.dita")).get("versionHeirarchy"));

            HashMap<String, String> names = new HashMap<>();
            names.put(f + "/topics/t1.dita", "1.0");
            LinkedHashMap<String, Object> byName = new LinkedHashMap<>();
            byName.put("version", names);
            // One millisecond after t2's 1.0 was created, which is before the 1.1 revisions of the
            // map and t1, so the map resolves to 1.0. t1 is also named 1.0 directly.
            byName.put("date", String.valueOf(history(session, f + "/topics/t2.dita").getVersion("1.0").getCreated().getTimeInMillis() + 1));
            result = new TraversalVersionbyContext(Arrays.asList(session.getNode(f + "/map.ditamap")), byName, new LinkedHashMap<>())
                    .traverse(resolver, false);
            assertEquals(new HashSet<>(Arrays.asList("1.0")), versions(result, f + "/map.ditamap").keySet());
            assertEquals(new HashSet<>(Arrays.asList("1.0")), versions(result, f + "/topics/t1.dita").keySet());

            // Two topics of different dates: each one's link takes its version of that topic's date.
            String p1 = f + "/p1.dita", p2 = f + "/p2.dita", c1 = f + "/c1.dita", c2 = f + "/c2.dita";
            files.put(c1, DamFiles.T2);
            files.put(c2, DamFiles.T2);
            files.put(p1, DamFiles.T2.replace("Shared", "<xref href=\"c1.dita\"/>"));
            files.put(p2, DamFiles.T2.replace("Shared", "<xref href=\"c2.dita\"/>"));
            settled(c1, c2, p1, p2);
            session.refresh(false);
            // In the order c1, p1, c1, p2, 20 ms apart, c1 gets 1.1, p1 gets 1.1, c1 gets 1.2 and
            // p2 gets 1.1. p1's 1.1 was made between c1's 1.1 and 1.2, so c1 resolves to 1.1.
            for (String path : new String[] {c1, p1, c1, p2}) {
                Thread.sleep(20);
                resolver.getResource(path).adaptTo(Asset.class).createRevision("", "");
            }
            LinkedHashMap<String, Object> latest = new LinkedHashMap<>();
            latest.put("latest", "true");
            LinkedHashMap<String, Object> auto = new LinkedHashMap<>();
            auto.put("pickAutomatically", null);
            result = new TraversalVersionbyContext(Arrays.asList(session.getNode(p1), session.getNode(p2)), latest, auto).traverse(resolver, false);
            assertEquals(new HashSet<>(Arrays.asList("1.1")), versions(result, c1).keySet());

            // Each manager tells whether its own last resolution picked by date.
            LinkedHashMap<String, Object> now = new LinkedHashMap<>();
            now.put("pickAutomatically", System.currentTimeMillis());
            VersionContextManager byDate = new VersionContextManager(session.getWorkspace().getVersionManager(), now);
            byDate.setPath(c1);
            byDate.resolveVersion();
            // A second manager resolves between byDate's resolution and the check, so the
            // assertion also shows the flag belongs to each instance.
            VersionContextManager byLatest = new VersionContextManager(session.getWorkspace().getVersionManager(), latest);
            byLatest.setPath(c1);
            byLatest.resolveVersion();
            assertEquals(true, byDate.getPickAuto());
        }
    }

    /**
     * Returns the versions map of one path's entry, keyed by the chosen version names.
     */
    static Map<?, ?> versions(Map<String, Object> result, String path) {
        return (Map<?, ?>) ((Map<?, ?>) result.get(path)).get("versions");
    }

    /**
     * Collects every visited path, fails if any path was visited twice, and returns the paths as a
     * set.
     */
    static Set<String> visit(Traverser traverser) throws Exception {
        List<String> visited = new ArrayList<>();
        traverser.traverse((path, session) -> visited.add(path));
        assertEquals(visited.size(), new HashSet<>(visited).size());
        return new HashSet<>(visited);
    }

    @Test
    void walkersVisitTheDitaFiles() throws Exception {
        String f = "/content/dam/walk";
        files.uploadSamples(f);
        // A second root beside the samples, holding one topic.
        files.put(f + "2/t2.dita", DamFiles.T2);
        files.processed(f + "2/t2.dita");
        String map = f + "/map.ditamap", sub = f + "/sub.ditamap", t1 = f + "/topics/t1.dita", t2 = f + "/topics/t2.dita", img = f + "/topics/img.png";
        try (ResourceResolver resolver = files.host.newResolver()) {
            Session session = resolver.adaptTo(Session.class);
            assertEquals(new HashSet<>(Arrays.asList(map, sub, t1, t2, f + "2/t2.dita")),
                    visit(new FolderTraverser(Arrays.asList(f, f + "/topics", new String(f), f + "2"), session)));
            // The breadth-first walk from the map reaches the map itself, sub, both topics and the
            // image.
            assertEquals(new HashSet<>(Arrays.asList(map, sub, t1, t2, img)), visit(new NodeBFSTraverser(map, session, false)));
            // The two flag pairs give either only the topics or everything the breadth-first walk
            // reached.
            assertEquals(new HashSet<>(Arrays.asList(t1, t2)), visit(new Level1MapTraverser(map, session, false, true)));
            assertEquals(new HashSet<>(Arrays.asList(map, sub, t1, t2, img)), visit(new Level1MapTraverser(map, session, true, false)));
        }
    }

    @Test
    void fixLinksPointsACopiedMapAtTheNewFiles() throws Exception {
        String f = "/content/dam/fix";
        files.uploadSamples(f);
        try (ResourceResolver resolver = files.host.newResolver()) {
            Session session = resolver.adaptTo(Session.class);
            session.getNode("/content/dam").addNode("fixed", "sling:Folder").addNode("topics", "sling:Folder");
            session.save();
            // The new folders are saved first. Workspace.copy works on persisted content and
            // writes at once, without a session save.
            session.getWorkspace().copy(f + "/map.ditamap", "/content/dam/fixed/new.ditamap");
            session.getWorkspace().copy(f + "/topics/t1.dita", "/content/dam/fixed/topics/one.dita");
        }
        Set<String> fixed = new HashSet<>();
        files.host.getService(LinkManager.class).fixLinks(f + "/map.ditamap", new String[] {f + "/map.ditamap", f + "/topics/t1.dita"},
                new String[] {"/content/dam/fixed/new.ditamap", "/content/dam/fixed/topics/one.dita"}, "", false, true, fixed, true);
        // The set passed in ends up holding only the copied map.
        assertEquals(new HashSet<>(Arrays.asList("/content/dam/fixed/new.ditamap")), fixed);
        String copy = files.get("/content/dam/fixed/new.ditamap");
        // The link to the copied topic now points at its copy, relative to the new map.
        assertTrue(copy.contains("href=\"topics/one.dita\""), copy);
        // Links to files that were not copied keep their targets, rewritten relative to the new
        // map's folder.
        assertTrue(copy.contains("href=\"../fix/sub.ditamap\""), copy);
        assertTrue(copy.contains("href=\"../fix/topics/img.png\""), copy);
        // The source map is left unchanged.
        assertFalse(files.get(f + "/map.ditamap").contains("one.dita"));
    }
}
