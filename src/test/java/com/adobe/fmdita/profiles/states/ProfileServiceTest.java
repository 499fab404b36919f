/*
 * Drives ProfileService against a running host: it uploads topics and waits for post-processing to
 * assign a state, defines profiles and their group-restricted transitions, and reads or changes
 * document states. All tests share one host and one session, and each test uses its own folders
 * under /content/dam. Results are read back over HTTP through each asset's metadata JSON, or
 * straight from the repository and the profile lookups. The last tests check that concurrent
 * lookups still find a profile while the cache timestamp keeps changing, and that states can be
 * set and cleared on several files at once.
 */
package com.adobe.fmdita.profiles.states;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.jcr.Session;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.ResourceResolver;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adobe.fmdita.DamFiles;
import com.adobe.fmdita.profiles.CacheValidatorByRepo;
import host.Host;

class ProfileServiceTest {

    private static DamFiles files;
    private static Host host;
    /**
     * This is the session of the host's resource resolver, shared by all tests; it must be
     * refreshed to see changes that post-processing or other resolvers have saved.
     */
    private static Session session;

    @BeforeAll
    static void start() throws Exception {
        // No version 1.0: its check-in would race with the states these tests set after an upload.
        files = new DamFiles(false, "com.adobe.fmdita.postprocess.PostProcessObservation/version.creation", "false");
        host = files.host;
        session = host.resourceResolver().adaptTo(Session.class);
    }

    @AfterAll
    static void stop() {
        host.stop();
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + host.port() + path;
    }

    /** Uploads a topic and waits until its post-processing has set its state. */
    private static void put(String path) throws Exception {
        assertEquals(201, files.put(path, DamFiles.T2));
        files.processed(path);
        // refresh(true) keeps this session's unsaved changes while making the processing job's
        // saved ones visible.
        session.refresh(true);
    }

    private static JSONObject metadata(String path) throws Exception {
        // Reads the asset's metadata node as JSON over HTTP; a property that was never set, or was
        // removed, is simply absent from the object.
        String json = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url(path + "/jcr:content/metadata.json"))).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        return new JSONObject(json);
    }

    private static String profile(String id, String path, String start, String transitions) {
        // Values are pasted in without escaping, so they must be plain words; the id also serves
        // as the name, and the states are always the start state followed by Review and Done.
        return "{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"paths\":[\"" + path + "\"],\"start\":\"" + start + "\","
                + "\"states\":[\"" + start + "\",\"Review\",\"Done\"],\"transitions\":" + transitions + "}";
    }

    /** Job 1: post-processing gives an uploaded file the start state of the profile covering its path. */
    @Test
    void uploadedFileGetsTheStartStateOfItsProfile() throws Exception {
        put("/content/dam/j0/t.dita");
        // No profile is created for j0 in this test, so Draft comes from the profile that already
        // covers that path.
        assertEquals("Draft", metadata("/content/dam/j0/t.dita").getString("docstate"));
        ProfileService.updateProfile("create", profile("j1", "/content/dam/j1", "Approved", "[]"), session);
        put("/content/dam/j1/t.dita");
        assertEquals("Approved", metadata("/content/dam/j1/t.dita").getString("docstate"));
    }

    @Test
    void docstateInfoGivesAdministratorsEveryStateAndOthersTheirTransitions() throws Exception {
        UserManager users = ((JackrabbitSession) session).getUserManager();
        User bob = users.createUser("bob", "bob-pw");
        users.createGroup("writers").addMember(bob);
        users.createGroup("editors");
        session.save();
        ProfileService.updateProfile("create", profile("j2", "/content/dam/j2", "Draft", "["
                + "{\"from\":\"Draft\",\"to\":\"Review\",\"groups\":[\"gone\",\"writers\"]},"
                + "{\"from\":\"Draft\",\"to\":\"Done\",\"groups\":[\"editors\"]},"
                + "{\"from\":\"Review\",\"to\":\"Done\",\"groups\":[]}]"), session);
        put("/content/dam/j2/t.dita");
        // Forces the current state to Draft, so the transitions leaving Draft are the ones
        // evaluated below.
        ProfileService.setdocstates(new String[] {"/content/dam/j2/t.dita"}, "Draft", session);

        String[] paths = {"/content/dam/j2/t.dita"};
        // As a caller would send it: the JSON text.
        // admin is in the host's administrators group.
        JSONObject forAdmin = new JSONObject(ProfileService.getdocstateinfo(paths, "admin", host.resourceResolver()).toString()).getJSONObject(paths[0]);
        assertEquals("Draft", forAdmin.getString("currentstate"));
        // All three profile states, in the order the profile lists them, whatever the transitions
        // allow.
        assertEquals("[\"Draft\",\"Review\",\"Done\"]", forAdmin.getJSONArray("allowedstates").toString());
        // A group that no longer exists admits nobody.
        JSONObject forBob = new JSONObject(ProfileService.getdocstateinfo(paths, "bob", host.resourceResolver()).toString()).getJSONObject(paths[0]);
        // From Draft, bob reaches Review through writers but not Done, whose only group is
        // editors; the Review to Done transition starts from another state and is not offered.
        assertEquals("[\"Review\"]", forBob.getJSONArray("allowedstates").toString());
        assertEquals("Draft", forBob.getString("start"));
    }

    @Test
    void profilesAreCreatedDuplicatedEditedAndDeleted() throws Exception {
        String path = "/content/dam/j3/t.dita";
        String transitions = "[{\"from\":\"New\",\"to\":\"Review\",\"groups\":[]}]";
        // An empty errors string marks success.
        assertEquals("", new JSONObject(ProfileService.updateProfile("create", profile("p1", "/content/dam/j3", "New", transitions), session)).getString("errors"));
        assertEquals("p1", ProfileService.getProfileByPath(path, session).id);
        // The duplicate takes the path over, in the cache and in the stored original.
        ProfileService.updateProfile("duplicate", profile("p2", "/content/dam/j3", "New", transitions), session);
        assertEquals("p2", ProfileService.getProfileByPath(path, session).id);
        ProfileService.updateProfile("edit", profile("p2", "/content/dam/j3", "Fresh", transitions), session);
        // An edit replaces the stored fields of the profile with the same id; here only the start
        // state changes.
        assertEquals("Fresh", ProfileService.getProfileByPath(path, session).start);

        JSONArray stored = new JSONArray(ProfileService.getProfilesAsString(session));
        JSONObject p1 = null;
        for (int i = 0; i < stored.length(); i++) {
            if ("p1".equals(stored.getJSONObject(i).getString("id"))) {
                p1 = stored.getJSONObject(i);
            }
        }
        // p1 keeps its entry but has no paths; if p1 were absent it would stay null and this line
        // would throw.
        assertEquals(0, p1.getJSONArray("paths").length());

        // An edit without paths answers with its error; the next lookup reloads the stored profile.
        JSONObject failed = new JSONObject(ProfileService.updateProfile("edit",
                "{\"id\":\"p2\",\"name\":\"p2\",\"start\":\"Other\",\"states\":[\"Other\"],\"transitions\":[]}", session));
        assertFalse(failed.getString("errors").isEmpty());
        assertEquals("Fresh", ProfileService.getProfileByPath(path, session).start);

        ProfileService.updateProfile("delete", "{\"id\":\"p2\"}", session);
        // With p2 deleted and p1 holding no paths, the lookup falls back to the default profile,
        // and p2's node under /var/dxml/states is removed.
        assertEquals(ProfileService.DEFAULT_PROFILE_ID, ProfileService.getProfileByPath(path, session).id);
        assertFalse(session.nodeExists("/var/dxml/states/p2"));
    }

    @Test
    void lookupsAfterAnotherInstanceChangedTheProfilesFindThem() throws Exception {
        ProfileService.updateProfile("create", profile("j5", "/content/dam/j5", "Draft", "[]"), session);
        for (int round = 0; round < 10; round++) {
            // The pause keeps each new timestamp later than the last, so every round looks like a
            // fresh change made elsewhere.
            Thread.sleep(5);
            CacheValidatorByRepo.updateTimeStamp(session, "/var/dxml/states", "dxmlCacheLastUpdatedOn", Calendar.getInstance());
            List<Future<String>> ids = new ArrayList<>();
            ExecutorService threads = Executors.newFixedThreadPool(4);
            for (int i = 0; i < 4; i++) {
                // Each lookup opens its own resolver and session, as a separate request would, and
                // the four run at the same time.
                ids.add(threads.submit(() -> {
                    try (ResourceResolver resolver = host.newResolver()) {
                        return ProfileService.getProfileByPath("/content/dam/j5/t.dita", resolver.adaptTo(Session.class)).id;
                    }
                }));
            }
            for (Future<String> id : ids) {
                // get rethrows any failure inside a lookup, so an error fails the test just as a
                // wrong id does.
                assertEquals("j5", id.get());
            }
            threads.shutdown();
        }
    }

    @Test
    void docstatesAreSetAndClearedOnSeveralFiles() throws Exception {
        String[] paths = {"/content/dam/j4/a.dita", "/content/dam/j4/b.dita"};
        put(paths[0]);
        put(paths[1]);
        ProfileService.setdocstates(paths, "Approved", session);
        assertEquals("Approved", metadata(paths[0]).getString("docstate"));
        assertEquals("Approved", metadata(paths[1]).getString("docstate"));
        // A null state removes the docstate property rather than storing an empty value.
        ProfileService.setdocstates(paths, null, session);
        assertFalse(metadata(paths[0]).has("docstate"));
        assertFalse(metadata(paths[1]).has("docstate"));
    }
}
