/*
 * Tests URLToFile's version check, download and upgrade steps end to end against a live local HTTP
 * server. Before each test, the server is started on a free port and serves files from site/ by
 * request path, answering 404 for anything that is not a regular file. Its address is written to
 * base.txt, and URLToFile's static fields are reset. Tests call the static methods directly, use
 * printed to capture console output, and stop the server to reach the failure paths.
 */
package urltofile;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Each test runs in surefire's working folder under target/, set up as example/app,
// against a copy of example/site in its site/ folder, served on 127.0.0.1.
public class URLToFileTest {

    /**
     * Resolved once from the JVM's working folder, so every test path and base.txt live there.
     */
    static final Path work = Paths.get("").toAbsolutePath();
    static final Path site = work.resolve("site");
    HttpServer server;

    @BeforeEach
    void setUp() throws Exception {
        try (Stream<Path> old = Files.walk(work)) {
            // Reverse order puts each child before its parent, so folders are already empty when
            // they are deleted; the work folder itself is kept.
            old.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(work)).forEach(p -> p.toFile().delete());
        }
        Path example = Paths.get(System.getProperty("basedir"), "example");
        for (String dir : new String[] {"app", "site"}) {
            try (Stream<Path> files = Files.walk(example.resolve(dir))) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    // Maps each walked path to the same relative path under its target, e.g.
                    // example/site/lib/extra.txt to site/lib/extra.txt, and example/app itself to
                    // work.
                    Path to = (dir.equals("app") ? work : site).resolve(example.resolve(dir).relativize(p).toString());
                    // Files.walk visits a folder before its contents, so parents exist before
                    // their files are copied; targets that are already folders, such as work, are
                    // skipped because Files.copy throws on an existing target.
                    if (!Files.isDirectory(to)) {
                        Files.copy(p, to);
                    }
                }
            }
        }
        // Port 0 lets the OS pick a free port, which is read back below for base.txt.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // substring(1) drops the leading slash, so /lib/extra.txt resolves to
            // site/lib/extra.txt.
            File f = site.resolve(ex.getRequestURI().getPath().substring(1)).toFile();
            // A length of -1 means no body, which is the 404 case; a regular file is sent with its
            // exact length.
            ex.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? f.length() : -1);
            if (f.isFile()) {
                Files.copy(f.toPath(), ex.getResponseBody());
            }
            ex.close();
        });
        server.start();
        write("base.txt", "http://127.0.0.1:" + server.getAddress().getPort());
        // URLToFile keeps its state in static fields, so they are reset before each test builds a
        // new instance.
        URLToFile.download_opt_apache = false;
        URLToFile.version_local = "";
        new URLToFile();
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
    }

    static void write(String name, String text) throws Exception {
        Files.writeString(work.resolve(name), text);
    }

    static String read(String name) throws Exception {
        return Files.readString(work.resolve(name));
    }

    /**
     * Runs r with System.out sent to a buffer and returns what was printed; finally restores the
     * real stream even if an assertion inside r fails.
     */
    static String printed(Runnable r) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            r.run();
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    @Test
    void program_upgrades_only_when_site_is_newer() throws Exception {
        // Local version 1 is behind remote version 2, so the first run fetches the site's files
        // and unpacks upgrade.zip; the second run reports nothing to do.
        assertTrue(printed(() -> URLToFile.main(new String[0])).contains("Needs upgrade"));
        assertEquals(read("site/readme.txt"), read("readme.txt"));
        assertEquals("Unpacked from upgrade.zip.\n", read("docs/a.txt"));
        assertTrue(printed(() -> URLToFile.main(new String[0])).contains("Already Latest Version"));

        // With the local version at 2, nothing is downloaded, which the deleted readme.txt staying
        // absent proves.
        Files.delete(work.resolve("readme.txt"));
        write("version.txt", "version=2");
        String out = printed(() -> URLToFile.main(new String[0]));
        assertTrue(out.contains("Remote Version:2") && out.contains("Local Version: 2") && out.contains("Already Latest Version"));
        assertFalse(Files.exists(work.resolve("readme.txt")));

        write("version.txt", "version=1");
        // A listed file missing from the site makes the full upgrade return false; once the server
        // is stopped, the remote version cannot be read and this is printed.
        Files.delete(site.resolve("lib/extra.txt"));
        assertFalse(URLToFile.doFullUpgrade());
        server.stop(0);
        assertTrue(printed(() -> assertFalse(URLToFile.doFullUpgrade())).contains("version is not found"));
    }

    @Test
    void check_if_upgradable_compares_versions() throws Exception {
        assertTrue(URLToFile.check_if_upgradable());
        write("version.txt", "version=2");
        assertFalse(URLToFile.check_if_upgradable());

        // Without version.txt, the local version is not found and the check answers false.
        Files.delete(work.resolve("version.txt"));
        URLToFile.version_local = "";
        assertTrue(printed(() -> assertFalse(URLToFile.check_if_upgradable())).contains("version is not found"));

        write("version.txt", "version=1");
        assertTrue(URLToFile.check_if_upgradable());
        server.stop(0);
        assertFalse(URLToFile.check_if_upgradable());
    }

    @Test
    void fetch_versions_reads_both_versions_and_enforcements() throws Exception {
        assertTrue(URLToFile.fetch_versions());
        assertEquals("1", URLToFile.version_local);
        assertEquals("2", URLToFile.version_remote);
        // enforcements[0] holds the second line of the remote version file, and that file is also
        // saved locally as version_remote.txt.
        assertEquals(read("site/version.txt").split("\n")[1], URLToFile.enforcements[0]);
        assertEquals(read("site/version.txt"), read("version_remote.txt"));

        server.stop(0);
        assertFalse(URLToFile.fetch_versions());
    }

    @Test
    void upgrade_downloads_the_listed_files() throws Exception {
        // The appended after.txt line still yields three entries: index 1 is the lib/extra.txt URL
        // and index 2 has upgrade.zip under work as its destination.
        Files.writeString(site.resolve("updates.txt"), read("site/updates.txt") + "after.txt\n");
        assertTrue(URLToFile.get_upgrade_file_list());
        assertEquals(3, URLToFile.update_url.size());
        assertEquals(URLToFile.base_url + "/lib/extra.txt", URLToFile.update_url.get(1));
        assertEquals(work.resolve("upgrade.zip").toFile(), URLToFile.dst_lst.get(2));

        assertTrue(URLToFile.start_upgrade());
        assertEquals(read("site/readme.txt"), read("readme.txt"));
        assertEquals(read("site/lib/extra.txt"), read("lib/extra.txt"));

        // a file whose folder has no entry of its own is unpacked; one outside the folder is not
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(site.resolve("upgrade.zip")))) {
            // Entries carry no bytes, and new/b.txt has no new/ folder entry before it.
            zip.putNextEntry(new ZipEntry("new/b.txt"));
            zip.putNextEntry(new ZipEntry("../outside.txt"));
        }
        // start_upgrade returns false for this archive, yet new/b.txt is still unpacked and
        // nothing lands outside work.
        assertFalse(URLToFile.start_upgrade());
        assertTrue(Files.exists(work.resolve("new/b.txt")));
        assertFalse(Files.exists(work.resolve("../outside.txt")));
    }

    @Test
    void downloadFile_copies_link_to_dst_both_ways() throws Exception {
        URLToFile.link = URLToFile.base_url + "/readme.txt";
        for (boolean apache : new boolean[] {false, true}) {
            URLToFile.download_opt_apache = apache;
            URLToFile.dst = "copy" + apache;
            assertTrue(URLToFile.downloadFile());
            assertEquals(read("site/readme.txt"), read("copy" + apache));
            // No file with a _remote suffix is left beside the destination in either mode.
            assertFalse(Files.exists(work.resolve("copy" + apache + "_remote")));
        }
        server.stop(0);
        assertFalse(URLToFile.downloadFile());
    }

    @Test
    void upgrade_without_zip_in_list_unpacks_nothing() throws Exception {
        assertTrue(URLToFile.get_upgrade_file_list());
        assertTrue(URLToFile.start_upgrade());
        // The first upgrade unpacked docs/a.txt; deleting it shows whether the next upgrade
        // unpacks again.
        Files.delete(work.resolve("docs/a.txt"));

        // The list now names only readme.txt, so no zip is fetched and docs/a.txt is not
        // recreated.
        Files.writeString(site.resolve("updates.txt"), "readme.txt\n");
        assertTrue(URLToFile.get_upgrade_file_list());
        assertTrue(URLToFile.start_upgrade());
        assertFalse(Files.exists(work.resolve("docs/a.txt")));
    }
}
