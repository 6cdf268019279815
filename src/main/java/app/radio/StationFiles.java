/*
 * Downloads, stores and reads back the station lists kept as XML under the app's "Emisoras"
 * folder. updateStations drives a refresh: downloadFile fetches the featured and, outside Ireland,
 * the local lists into temporary files; parseDocument, parseStations and parseGroups turn them
 * into objects; saveStations and saveLocalStations write them back as destacadas.xml and
 * locales.xml. The load methods later read those saved files, and favoritas.xml, through the same
 * parsers. The refresh time stored in AppSettings by updateStations is what isUpdateDue compares
 * against, one day later.
 */
package app.radio;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import brivorio.miradiode.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import model.Station;
import model.StationGroup;
import model.StationList;

import app.settings.AppSettings;
import analytics.Analytics;
import app.config.AppConstants;
import app.config.CountryConfig;

public abstract class StationFiles {

    /**
     * Parses the file at path into a DOM, returning null when the document builder cannot be
     * created; every error is swallowed so callers only see the result.
     */
    public static Document parseDocument(String path){
        Document doc = null;

        FileInputStream fis = null;
        try {
            // A missing file leaves fis null, and that null is still handed to the parser below.
            fis = new FileInputStream(path);
        } catch (FileNotFoundException e1) {
        }

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
        }

        // Without a builder doc stays null, which loadFeaturedStations, loadFavoriteStations and
        // parseGroups check for.
        if(builder!=null){
            try {
                doc = builder.parse(fis);
            } catch (SAXException | IOException e) {
            }
        }
        // The stream is closed whether parsing worked or not, and only if it was opened.
        try {
            if (fis != null) fis.close();
        } catch (IOException e) {
        }

        return doc;
    }

    /**
     * Fetches path over HTTPS into the Emisoras folder under filename, and returns true only when
     * the server answered 200 and the whole body was copied; any IOException gives false.
     */
    public static boolean downloadFile(Context context, String path, String filename) {
        boolean downloaded = false;
        InputStream inputStream = null;
        HttpsURLConnection conn = null;

        try {

            // The cast to HttpsURLConnection below needs an https URL, so plain http addresses are
            // rewritten first.
            path = path.replace("http://", "https://");

            URL url = new URL(path);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", AppConstants.userAgent);

            File dir = new File(context.getFilesDir()
                    + "/Emisoras");
            // mkdirs does nothing harmful if the folder already exists, so the first download and
            // later ones share one path.
            dir.mkdirs();

            File file = new File(dir, filename);

            // Any status other than 200 skips writing, so an existing file of that name is left
            // untouched and false is returned.
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {

                inputStream = conn.getInputStream();

                FileOutputStream fos = new FileOutputStream(file);
                // Both streams are closed, the download failing or not.
                try {
                    int size = 1024;
                    byte[] buffer = new byte[size];
                    int len;
                    // read returns -1 at end of stream, which ends the loop; each chunk of up to
                    // 1024 bytes is written with its real length.
                    while((len = inputStream.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                } finally {
                    fos.close();
                    fos.flush();
                    inputStream.close();
                }
                // Reached only after the copy loop and the closes finish without throwing.
                downloaded = true;
            }

            conn.disconnect();

        } catch (IOException e)
        {
            // conn is null only when the URL or connection could not be built, so it is checked
            // before disconnecting.
            if (conn != null) conn.disconnect();
        }

        return downloaded;
    }

    /**
     * Refreshes both station lists and returns a message string for the user: the updated text on
     * success, the unable-to-update text otherwise.
     */
    public static String updateStations(Context context)
    {
        boolean featuredDownloaded = false;
        boolean localsDownloaded = false;

        String msg = context.getResources().getString(R.string.msjImposibleActualizar);

        // When removeLegacyFiles returns true nothing is downloaded and the initial failure
        // message is returned.
        if(!StationManager.getInstance().removeLegacyFiles(context)) {

            try {

                featuredDownloaded = downloadFile(context, CountryConfig.getFeaturedUrl(context), "tmp_destacadas.xml");

                if (featuredDownloaded) {
                    // Ireland has no local list, so its download is treated as done and the local
                    // file is never fetched, parsed or saved.
                    if(CountryConfig.isIreland()) {
                        localsDownloaded = true;
                    } else {
                        localsDownloaded = downloadFile(context, CountryConfig.getLocalUrl(context), "tmp_locales.xml");
                    }
                }

                // Both flags must be true; a failed first download leaves the local one
                // unattempted, and the message stays the failure text.
                if (featuredDownloaded && localsDownloaded)
                {
                    ArrayList groups = new ArrayList();

                    File fileDestacadas = new File(context.getFilesDir()
                            + "/Emisoras/tmp_destacadas.xml");

                    File fileLocales = new File(context.getFilesDir()
                            + "/Emisoras/tmp_locales.xml");


                    Document docEmisoras = parseDocument(fileDestacadas.getAbsoluteFile().toString());

                    // A null document here throws, which ends in the catch below and the failure
                    // message.
                    NodeList emisoras = docEmisoras.getElementsByTagName("Emisora");

                    // The featured label passed as the source list is title-cased by
                    // capitalizeFully, which lowercases the text and capitalizes the letter after
                    // each listed delimiter, so "rock-pop" becomes "Rock-Pop".
                    StationList featuredStations = parseStations(
                            emisoras,
                            org.apache.commons.text.WordUtils.capitalizeFully(
                                    context.getResources().getString(R.string.msjDestacadas),
                                    '.', ',', ' ', '/', '\u00bf', '\u00a1', '-', '('),
                            false);

                    if(!CountryConfig.isIreland()) {
                        Document docLocales = parseDocument(fileLocales.getAbsoluteFile().toString());
                        groups = parseGroups(docLocales);
                    }

                    // The temporary files are removed once parsed and before saving; on Ireland
                    // the local file does not exist and delete just returns false.
                    fileDestacadas.delete();
                    fileLocales.delete();

                    // A file that could not be written fails the update.
                    if (!saveStations(context, featuredStations, "destacadas.xml")) throw new IOException("destacadas.xml");

                    if(!CountryConfig.isIreland()) {
                        if (!saveLocalStations(context, groups)) throw new IOException("locales.xml");
                    }

                    msg = context.getResources().getString(R.string.msjEmisorasActualizadas);
                    // This timestamp is what isUpdateDue adds one day to, so it is only stored
                    // after both saves succeed.
                    AppSettings.getInstance().setUltActualizacion(
                            context,
                            Calendar.getInstance().getTimeInMillis());

                }
            } catch (Exception e) {
                // Any failure, including the IOExceptions thrown just above, is logged and turned
                // into the failure message.
                Analytics.getInstance(context).logException(e);
                msg = context.getResources().getString(R.string.msjImposibleActualizar);
            }
        }

        return msg;
    }


    /**
     * Serialises the groups into locales.xml as Contenido, then Grupo with NombreGrupo,
     * UrlImagenGrupo and one Emisora per station, replacing any earlier file; returns false when
     * serialising or writing fails.
     */
    public static boolean saveLocalStations(Context context, ArrayList groups) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            // The whole document is built in memory first, so nothing touches the file until it
            // serialised without error.
            serializer.startDocument("UTF-8", true);

            Writer wr = null;
            serializer.startTag("", "Contenido");

            for(int i = 0; i < groups.size(); i++)
            {
                // groups is a raw list, so each element must be a StationGroup or the cast throws
                // ClassCastException, which is not caught here.
                StationGroup group = (StationGroup) groups.get(i);

                serializer.startTag("", "Grupo");

                serializer.startTag("", "NombreGrupo");
                serializer.text(group.getName());
                serializer.endTag("", "NombreGrupo");

                serializer.startTag("", "UrlImagenGrupo");
                serializer.text(group.getImageUrl());
                serializer.endTag("", "UrlImagenGrupo");

                for (Station station : group.getStations())
                {
                    serializer.startTag("", "Emisora");

                    serializer.startTag("", "Id");
                    serializer.text(station.getId());
                    serializer.endTag("", "Id");

                    serializer.startTag("", "Nombre");
                    serializer.text(station.getName());
                    serializer.endTag("", "Nombre");

                    serializer.startTag("", "Comentario");
                    serializer.text(station.getComment());
                    serializer.endTag("", "Comentario");

                    serializer.startTag("", "PaginaWeb");
                    serializer.text(station.getWebsite());
                    serializer.endTag("", "PaginaWeb");

                    serializer.startTag("", "UrlImagen");
                    serializer.text(station.getImageUrl());
                    serializer.endTag("", "UrlImagen");

                    serializer.startTag("", "UrlStream");
                    serializer.text(station.getStreamUrl());
                    serializer.endTag("", "UrlStream");

                    serializer.startTag("", "NewUrlStream");
                    serializer.text(station.getNewStreamUrl());
                    serializer.endTag("", "NewUrlStream");

                    // Empty elements are still written so every Emisora carries the same set of
                    // children.
                    serializer.startTag("","CalidadStream");
                    serializer.text("");
                    serializer.endTag("","CalidadStream");

                    serializer.startTag("","Favorito");
                    // Favorites are stored as "1" or "0"; parseStations treats only "1" as true.
                    serializer.text(station.isFavorite() ? "1" : "0");
                    serializer.text("");
                    serializer.endTag("","Favorito");

                    serializer.startTag("","Local");
                    serializer.text("");
                    serializer.endTag("","Local");

                    serializer.endTag("", "Emisora");
                }

                serializer.endTag("", "Grupo");
            }

            serializer.endTag("", "Contenido");

            serializer.endDocument();

            File dir = new File(context.getFilesDir()
                    + "/Emisoras");
            dir.mkdirs();

            File file = new File(dir, "locales.xml");

            // FileWriter truncates an existing locales.xml, so the old content is gone once
            // writing starts.
            wr = new BufferedWriter(new FileWriter(file));
            wr.write(writer.toString());

            wr.close();
            return true;

        } catch (IllegalArgumentException e) {
        } catch (IllegalStateException e) {
        } catch (IOException e) {
        }
        // Reached only through one of the catches above, meaning nothing was reported as saved.
        return false;
    }


    /**
     * Writes a flat list of stations as Contenido with one Emisora each into the named file under
     * Emisoras, using the same per-station children as saveLocalStations; returns true once
     * written.
     */
    public static boolean saveStations(Context context, StationList stations, String filename) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            Writer wr = null;
            serializer.startTag("", "Contenido");

            for (Station station : stations)
            {
                serializer.startTag("", "Emisora");

                serializer.startTag("", "Id");
                serializer.text(station.getId());
                serializer.endTag("", "Id");

                serializer.startTag("", "Nombre");
                serializer.text(station.getName());
                serializer.endTag("", "Nombre");

                serializer.startTag("", "Comentario");
                serializer.text(station.getComment());
                serializer.endTag("", "Comentario");

                serializer.startTag("", "PaginaWeb");
                serializer.text(station.getWebsite());
                serializer.endTag("", "PaginaWeb");

                serializer.startTag("", "UrlImagen");
                serializer.text(station.getImageUrl());
                serializer.endTag("", "UrlImagen");

                serializer.startTag("", "UrlStream");
                serializer.text(station.getStreamUrl());
                serializer.endTag("", "UrlStream");

                serializer.startTag("", "NewUrlStream");
                serializer.text(station.getNewStreamUrl());
                serializer.endTag("", "NewUrlStream");

                serializer.startTag("","CalidadStream");
                serializer.text("");
                serializer.endTag("","CalidadStream");

                serializer.startTag("","Favorito");
                serializer.text(station.isFavorite() ? "1" : "0");
                serializer.endTag("","Favorito");

                serializer.startTag("","Local");
                serializer.text("");
                serializer.endTag("","Local");

                serializer.endTag("", "Emisora");
            }

            serializer.endTag("", "Contenido");

            serializer.endDocument();

            File dir = new File(context.getFilesDir()
                    + "/Emisoras");
            dir.mkdirs();

            // filename picks the target file, so the same method can write the featured list or
            // any other flat list.
            File file = new File(dir, filename);

            wr = new BufferedWriter(new FileWriter(file));
            wr.write(writer.toString());

            wr.close();
            return true;

        } catch (IllegalArgumentException e) {
        } catch (IllegalStateException e) {
        } catch (IOException e) {
        }
        return false;
    }


    /**
     * Reads destacadas.xml back into a list labelled with the featured title; a missing or
     * unparsable file gives an empty list rather than null.
     */
    public static StationList loadFeaturedStations(Context context) {

        File loadedFileStations = new File(context.getFilesDir()
                + "/Emisoras/destacadas.xml");

        if(loadedFileStations.exists()) {
            try {
                Document docEmisoras = parseDocument(loadedFileStations.getAbsoluteFile().toString());
                if (docEmisoras != null) {
                    return parseStations(docEmisoras.getElementsByTagName("Emisora"),
                            org.apache.commons.text.WordUtils.capitalizeFully(
                                    context.getResources().getString(R.string.msjDestacadas),
                                    '.', ',', ' ', '/', '\u00bf', '\u00a1', '-', '('),
                            false);
                }
            } catch (Exception e) {
            }
        }

        return new StationList();
    }



    public static StationList loadFavoriteStations (Context context) {
        File loadedFileFavoriteStations = new File(context.getFilesDir()
                + "/Emisoras/favoritas.xml");

        if(loadedFileFavoriteStations.exists()) {
            try {
                Document docEmisoras = parseDocument(loadedFileFavoriteStations.getAbsoluteFile().toString());
                if (docEmisoras != null) {
                    // The true flag marks each station as coming from the favorites list, and the
                    // label is the favorites title.
                    return parseStations(docEmisoras.getElementsByTagName("Emisora"),
                            org.apache.commons.text.WordUtils.capitalizeFully(
                                    context.getResources().getString(R.string.msjFavoritas),
                                    '.', ',', ' ', '/', '\u00bf', '\u00a1', '-', '('),
                            true);
                }
            } catch (Exception e) {
            }
        }

        return new StationList();
    }




    /**
     * Reads locales.xml into StationGroup objects; no try is needed because parseGroups already
     * returns an empty list for a null document.
     */
    public static ArrayList loadLocalStations (Context context) {
        File loadedFileLocalStations = new File(context.getFilesDir()
                + "/Emisoras/locales.xml");

        if(loadedFileLocalStations.exists()) {
                Document docLocales = parseDocument(loadedFileLocalStations.getAbsoluteFile().toString());
                return parseGroups(docLocales);
        }

        return new ArrayList();
    }


    /**
     * Builds a Station from each element node, labelling it with sourceList and fromFavorites;
     * each node must contain the eight child tags read below.
     */
    public static StationList parseStations(NodeList nodeList, String sourceList, boolean fromFavorites)
    {
        Element node;
        Station station;
        StationList stations = new StationList();

        try{

            for(int i=0;i<nodeList.getLength();i++)
            {
                Node nodo = nodeList.item(i);

                // Non-element nodes are skipped, so they add nothing to the list.
                if (nodo.getNodeType() == Node.ELEMENT_NODE){

                    station = new Station();
                    node = (Element) nodo;

                    station.setId(StationFiles.getChildText("Id", node));
                    station.setName(StationFiles.getChildText("Nombre", node));
                    station.setComment(StationFiles.getChildText("Comentario", node));
                    station.setWebsite(StationFiles.getChildText("PaginaWeb", node));
                    station.setImageUrl(StationFiles.getChildText("UrlImagen", node));
                    station.setStreamUrl(StationFiles.getChildText("UrlStream", node));

                    station.setNewStreamUrl(StationFiles.getChildText("NewUrlStream", node));
                    // Any value other than "1", such as "0" or an empty string, counts as not
                    // favorite.
                    station.setFavorite(StationFiles.getChildText("Favorito", node).equals("1"));
                    station.setFromFavorites(fromFavorites);
                    station.setSourceList(sourceList);

                    stations.add(station);
                }
            }
        }catch (Exception e)
        {
            // An exception, such as a missing child tag, stops the loop; stations parsed before it
            // stay in the returned list.
            e.printStackTrace();
        }

        return stations;
    }

    /**
     * Turns each Grupo element into a StationGroup holding its name, image URL and stations; a
     * null document or one with no Grupo elements gives an empty list.
     */
    public static ArrayList parseGroups(Document document)
    {
        ArrayList groups = new ArrayList();

        try
        {
            if(document!=null && document.getElementsByTagName("Grupo").getLength() > 0)
            {
                NodeList nodeListGroups = document.getElementsByTagName("Grupo");
                Node nodoGrupos;

                for(int j=0;j<nodeListGroups.getLength();j++)
                {
                    nodoGrupos = nodeListGroups.item(j);

                    if (nodoGrupos.getNodeType() == Node.ELEMENT_NODE)
                    {
                        StationGroup group = new StationGroup();

                        Element nodeGroup = (Element) nodoGrupos;

                        group.setName(StationFiles.getChildText("NombreGrupo", nodeGroup));
                        group.setImageUrl(StationFiles.getChildText("UrlImagenGrupo", nodeGroup));

                        // Each group's stations take the group name as their source list;
                        // getElementsByTagName finds Emisora at any depth under this group only.
                        group.setStations(
                                StationFiles.parseStations(
                                        nodeGroup.getElementsByTagName("Emisora"),
                                        group.getName(),
                                        false));

                        groups.add(group);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return groups;
    }



    /**
     * True once a full day has passed since the last stored refresh: a refresh stored at 1,000 ms
     * becomes due when the clock reaches 1,000 + 86,400,000 = 86,401,000 ms.
     */
    public static boolean isUpdateDue(Context context)
    {
        return (AppSettings.getInstance().getUltActualizacion(context) + DateUtils.DAY_IN_MILLIS <=
                Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Returns the text of the first descendant named field, at any depth; if there is none,
     * item(0) is null and the call throws NullPointerException.
     */
    public static String getChildText(String field, Element tag){
        return tag.getElementsByTagName(field).item(0).getTextContent();
    }
}
