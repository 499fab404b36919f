/*
 * Checks two file helpers against real data: a hand-built zip that both archive routines unpack,
 * and an upload of DITA output that cannot be saved. The second test starts an embedded host and
 * prepares a folder and a restricted user through an administrative session. It then runs the copy
 * through a resolver bound to that user's session and inspects the log and the repository
 * afterwards. The two tests share only the JUnit temporary directory.
 */
package com.adobe.fmdita.common;

import com.adobe.fmdita.profiles.ProfileService;
import com.adobe.fmdita.profiles.SaxParser;
import host.Host;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.commons.jackrabbit.authorization.AccessControlUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.resource.ResourceResolverFactory;
import org.apache.sling.jcr.api.SlingRepository;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileUtilsTest {

    /**
     * JUnit creates a new directory for each test and deletes it afterwards; the archive, both
     * unpack targets and the output folder all live under it.
     */
    @TempDir
    Path dir;

    @Test
    void archivesUnpackWithTheirFoldersAndFiles() throws Exception {
        File zip = dir.resolve("package.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entries are a top-level file, an explicit directory entry and a file inside that
            // directory, so an unpacker must create the folder as well as write files.
            for (String name : new String[] {"mimetype", "Stories/", "Stories/story.xml"}) {
                out.putNextEntry(new ZipEntry(name));
                // Each file's content is its own entry name, so the later reads check both where a
                // file landed and what it holds; directory entries carry no data.
                out.write(name.endsWith("/") ? new byte[0] : name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        // The two routines unpack the same archive into separate targets; unZipIt reports its
        // outcome as a boolean, while unpack is checked only through the files it leaves.
        FileUtils.unpack(zip, dir.resolve("unpacked").toFile());
        assertTrue(FileUtils.unZipIt(zip.getPath(), dir.resolve("unzipped").toString()));
        // The same two reads apply to both targets, so both routines must give an identical
        // layout.
        for (Path target : new Path[] {dir.resolve("unpacked"), dir.resolve("unzipped")}) {
            assertEquals("mimetype", new String(Files.readAllBytes(target.resolve("mimetype")), StandardCharsets.UTF_8));
            assertEquals("Stories/story.xml", new String(Files.readAllBytes(target.resolve("Stories/story.xml")), StandardCharsets.UTF_8));
        }
    }

    @Test
    void anUploadThatCannotBeSavedIsReported() throws Exception {
        Properties settings = new Properties();
        // Port 0 lets the operating system pick a free port, so the embedded host does not clash
        // with anything already listening.
        settings.setProperty("host.port", "0");
        Host host = Host.start(settings);
        try {
            SlingRepository repository = host.getService(SlingRepository.class);
            Session admin = repository.loginAdministrative(null);
            JcrUtils.getOrCreateByPath("/content/dam/out", "sling:Folder", admin);
            ((JackrabbitSession) admin).getUserManager().createUser("editor", "pw");
            // Persists the new folder and the user "editor" before the access control entry that
            // names that principal is added.
            admin.save();
            // May change the folder's files, but not add new ones.
            AccessControlUtils.addAccessControlEntry(admin, "/content/dam/out", () -> "editor",
                    new String[] {"jcr:read", "jcr:modifyProperties", "jcr:nodeTypeManagement"}, true);
            admin.save();
            // Every write in the copy runs as this session, so it gets only the read, property and
            // node-type rights granted above.
            Session editor = repository.login(new SimpleCredentials("editor", "pw".toCharArray()));
            Path output = Files.createDirectories(dir.resolve("output"));
            Files.write(output.resolve("t.dita"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">\n"
                    + "<topic id=\"t\"><title>Output</title><body/></topic>").getBytes(StandardCharsets.UTF_8));
            // copyDitaFilesToServer appends its progress here; the assertions below read the
            // collected text.
            StringBuffer log = new StringBuffer();
            // The editor's JCR session is handed to the resolver factory under "user.jcr.session",
            // so the resolver acts as that user; try-with-resources closes it before the checks.
            try (ResourceResolver resolver = host.getService(ResourceResolverFactory.class)
                    .getResourceResolver(Collections.singletonMap("user.jcr.session", editor))) {
                // The SAX parser takes the resolver from the schema of the profile for
                // /content/dam/out, so the DOCTYPE in t.dita is resolved during validation.
                FileUtils.copyDitaFilesToServer(output.toFile(), output.toString(), "/content/dam/out", resolver, false, true, log,
                        new SaxParser(ProfileService.getProfileByPath("/content/dam/out").schema.getResolver()));
            }
            // Validation succeeds first, then the save fails for lack of rights to add nodes; the
            // failure appears in the log rather than as an exception, because the test goes on to
            // its next checks.
            assertTrue(log.toString().contains("t.dita titled 'Output' : Validation Successful."), log.toString());
            assertTrue(log.toString().contains("Failed while saving the uploaded output files"), log.toString());
            // refresh(false) drops any pending changes in the admin session, so nodeExists reports
            // only what was actually persisted.
            admin.refresh(false);
            assertFalse(admin.nodeExists("/content/dam/out/t.dita"));
        } finally {
            host.stop();
        }
    }
}
