/*
 * Exercises StationFiles end to end: downloading from a local HTTPS server into the "Emisoras"
 * folder under files, parsing the featured and local XML, and saving and loading both lists. The
 * station() and group() helpers build XML whose fields come from the id, such as c1, w1, i1 and
 * s1, so rows() prints each station as one pipe-joined line. NewUrlStream is always "-", while
 * CalidadStream and Local are empty. The round trips are compared as Gson JSON, so every field of
 * every station and group must come back as it was saved.
 */
package app.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import model.Station;
import model.StationGroup;
import model.StationList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testutil.LocalHttpsServer;

@RunWith(RobolectricTestRunner.class)
public class StationFilesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Downloads and saves land in this folder, so the test reads its files from here.
     */
    private final File dir = new File(context.getFilesDir(), "Emisoras");

    @Test
    public void downloadsParsesAndSavesTheStationFiles() throws Exception {
        String featured = "<Contenido>" + station("1", "Eins", "0") + station("2", "Zwei", "1") + "</Contenido>";
        String local = "<Contenido>" + group("Berlin", station("3", "Drei", "0"))
                + group("Internet", station("4", "Vier", "0") + station("5", "Fuenf", "1")) + "</Contenido>";
        // "/d.xml" gets the featured XML and every other path gets the local XML. "/none.xml" gets
        // that body with a 404 status.
        try (LocalHttpsServer server = new LocalHttpsServer().handle("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.equals("/d.xml") ? featured : local).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/none.xml") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        })) {
            // The station addresses may be given as http: the download asks for https.
            assertTrue(StationFiles.downloadFile(context, server.url("/d.xml").replace("https:", "http:"), "tmp_destacadas.xml"));
            assertTrue(StationFiles.downloadFile(context, server.url("/l.xml"), "tmp_locales.xml"));
            // A 404 makes downloadFile return false.
            assertFalse(StationFiles.downloadFile(context, server.url("/none.xml"), "tmp_none.xml"));
        }

        StationList stations = StationFiles.parseStations(StationFiles.parseDocument(
                new File(dir, "tmp_destacadas.xml").getPath()).getElementsByTagName("Emisora"), "Topsender", false);
        // Favorito "1" reads as true and "0" as false. The other fields come through as written.
        assertEquals("[1|Eins|c1|w1|i1|s1|-|false, 2|Zwei|c2|w2|i2|s2|-|true]", rows(stations));
        assertEquals("Topsender", stations.get(0).getSourceList());
        ArrayList<StationGroup> groups = StationFiles.parseGroups(StationFiles.parseDocument(new File(dir, "tmp_locales.xml").getPath()));
        // The group's image comes from UrlImagenGrupo, which the helper sets to "g" plus the group
        // name.
        assertEquals("Internet|gInternet", groups.get(1).getName() + "|" + groups.get(1).getImageUrl());
        assertEquals("[4|Vier|c4|w4|i4|s4|-|false, 5|Fuenf|c5|w5|i5|s5|-|true]", rows(groups.get(1).getStations()));
        // Stations inside a group take the group's name as their source list.
        assertEquals("Internet", groups.get(1).getStations().get(0).getSourceList());

        // Saved and read back as the app reads its stored lists.
        StationFiles.saveStations(context, stations, "destacadas.xml");
        StationFiles.saveLocalStations(context, groups);
        Gson gson = new Gson();
        // Gson serialises every field, so any field lost between saving and loading changes the
        // JSON.
        assertEquals(gson.toJson(stations), gson.toJson(StationFiles.loadFeaturedStations(context)));
        assertEquals(gson.toJson(groups), gson.toJson(StationFiles.loadLocalStations(context)));
    }

    @Test
    public void emptyFieldsAreSavedAndReadBackWithTheStationsAfterThemAndAFileThatCannotBeWrittenIsReported() throws Exception {
        // No download ran in this test, so the folder may not exist yet.
        dir.mkdirs();
        File file = new File(dir, "tmp_destacadas.xml");
        Files.writeString(file.toPath(), "<Contenido>" + station("1", "Eins", "0") + station("2", "Zwei", "0") + "</Contenido>");
        StationList stations = StationFiles.parseStations(
                StationFiles.parseDocument(file.getPath()).getElementsByTagName("Emisora"), "Topsender", false);
        stations.get(0).setComment("");
        stations.get(0).setWebsite("");
        stations.get(0).setNewStreamUrl("");
        assertTrue(StationFiles.saveStations(context, stations, "destacadas.xml"));
        // Fields saved empty come back as empty strings, not as "-" or null. The second station
        // keeps its "-".
        assertEquals("[1|Eins|||i1|s1||false, 2|Zwei|c2|w2|i2|s2|-|false]", rows(StationFiles.loadFeaturedStations(context)));

        // Where the file should be there is a folder.
        new File(dir, "locales.xml").mkdirs();
        // Both saving the local groups and saving a list under that name report false when a
        // folder blocks the file.
        assertFalse(StationFiles.saveLocalStations(context, new ArrayList<StationGroup>()));
        assertFalse(StationFiles.saveStations(context, stations, "locales.xml"));
    }

    /**
     * Group XML with the name, an image of "g" plus the name, and the given station XML inside.
     */
    private static String group(String name, String stations) {
        return "<Grupo><NombreGrupo>" + name + "</NombreGrupo><UrlImagenGrupo>g" + name + "</UrlImagenGrupo>" + stations + "</Grupo>";
    }

    /**
     * Station XML whose comment, website, image and stream are the id with a prefix. Favorito
     * carries the given "0" or "1".
     */
    private static String station(String id, String name, String favorite) {
        return "<Emisora><Id>" + id + "</Id><Nombre>" + name + "</Nombre><Comentario>c" + id + "</Comentario><PaginaWeb>w" + id
                + "</PaginaWeb><UrlImagen>i" + id + "</UrlImagen><UrlStream>s" + id + "</UrlStream><NewUrlStream>-</NewUrlStream>"
                + "<CalidadStream></CalidadStream><Favorito>" + favorite + "</Favorito><Local></Local></Emisora>";
    }

    private static String rows(List<Station> stations) {
        List<String> rows = new ArrayList<>();
        for (Station s : stations) {
            rows.add(String.join("|", s.getId(), s.getName(), s.getComment(), s.getWebsite(), s.getImageUrl(),
                    s.getStreamUrl(), s.getNewStreamUrl(), "" + s.isFavorite()));
        }
        return rows.toString();
    }
}
