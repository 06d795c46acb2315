/*
 * Turns a URI to a KML, KMZ or PNA file into an ImportedData of points and, for PNA, a name.
 * parseFile first takes the file extension from the content display name or the file path, then
 * picks a reader by that extension. KML is read with a pull parser: readFeed walks the kml root,
 * readEntry recurses through Document, Placemark and Point, each coordinates text becomes a Point,
 * and skip jumps over every other element. PNA files are read line by line as key:value pairs
 * handed to ImportedData.set. Most failures are logged and swallowed, leaving an empty or partial
 * result.
 */
package com.torratix.pronavangler.obj.map.fileimport;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Xml;

import com.torratix.pronavangler.obj.point.Point;
import com.torratix.pronavangler.z_debug.PnaDebug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileParser {

    // We don't use namespaces
    private static final String ns = null;

    /**
     * Returns an empty ImportedData when the type is unsupported or reading fails; context
     * supplies the ContentResolver used for both the name query and the stream.
     */
    public static ImportedData parseFile(String uriString, Context context){
        //Get the data to import into a string from the supplied uri String
        ImportedData importedData = new ImportedData();
        // Stays empty unless an extension is found; empty sends the switch to its default branch.
        String filename = "";
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.parse(uriString);
        String scheme = uri.getScheme();
        PnaDebug.log_d("importing_file", scheme);
        // Declared outside the try so the catch can close it if name parsing throws after the
        // query.
        Cursor returnCursor = null;
        try {
            // A null scheme throws here and is caught, leaving filename empty.
            if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                //The file was opened from the back stack download system
                returnCursor =
                        contentResolver.query(uri, null, null, null, null);
                PnaDebug.log_d("importing_file", "Got content resolver " + returnCursor);
                if (returnCursor != null) {
                    returnCursor.moveToFirst();
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    //Parse the filename from the column data
                    filename = returnCursor.getString(nameIndex);
                    //Get the file extension from the filename
                    int extensionIndex = filename.lastIndexOf(".");
                    // For "track.kml" the last dot is at index 5, giving ".kml"; a name with no
                    // dot makes lastIndexOf return -1 and substring throw, so filename keeps the
                    // whole name and no case matches.
                    filename = filename.substring(extensionIndex, filename.length());
                    returnCursor.close();
                }
            } else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
                //The file is a local file opened from a file manager
                int extensionIndex = uri.getPath().lastIndexOf(".");
                // Same extension rule applied to the path of a file URI.
                filename = uri.getPath().substring(extensionIndex, uri.getPath().length());

            }
        } catch (Exception e){
            PnaDebug.printStackTrace(e);
            if (returnCursor != null)
                returnCursor.close();
        }
        // Matching is exact, so only all-lower or all-upper extensions are accepted; ".Kml" falls
        // to default.
        switch (filename) {
            case ".KML":
            case ".kml":
                //The file is a KML file. Now read the file into a string
                try {
                    // On any exception importedData stays the empty object from above, since
                    // points parsed before the failure are held only inside parseXML.
                    importedData = parseXML(contentResolver.openInputStream(uri));
                } catch (Exception e) {
                    PnaDebug.printStackTrace(e);
                }
                break;
            case ".KMZ":
            case ".kmz":
                try {
                    // KmzUnzip returns the path of a KML file taken from the KMZ, which is then
                    // parsed like a plain KML.
                    KmzUnzip unzip = new KmzUnzip(context);
                    String kmlFile = unzip.getKmlFromKmz(uri);
                    importedData = parseXML(new FileInputStream(new File(kmlFile)));
                } catch (Exception e) {
                    PnaDebug.printStackTrace(e);
                }
                break;
            case ".PNA":
            case ".pna":
                try {
                    // Only FileNotFoundException is caught here; parsePnaFile handles its own read
                    // errors.
                    importedData = parsePnaFile(contentResolver.openInputStream(uri));
                } catch (FileNotFoundException e) {
                    PnaDebug.printStackTrace(e);
                }
                break;
            default:
                PnaDebug.log_d("importing_file", "Unsupported file type " + filename);
                break;
        }
        return importedData;
    }

    /**
     * Reads lines such as "name:Home" or "latlng:45.1,-93.2". A line without a colon, including an
     * empty one, makes parts[1] throw, which ends the loop keeping what was read so far; text
     * after a second colon is dropped.
     */
    private static ImportedData parsePnaFile(InputStream inputStream){
        ImportedData data = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        try {
            data = new ImportedData();
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(":");
                data.set(parts[0], parts[1]);
            }
        } catch (Exception e){
            PnaDebug.printStackTrace(e);
        } finally {
            // Closing the reader also closes the stream it wraps.
            IOUtils.closeQuietly(reader);
        }
        return data;
    }

    /**
     * Namespace processing is off, so tags match by plain name; the stream is closed whether
     * parsing succeeds or throws, and exceptions reach parseFile.
     */
    private static ImportedData parseXML(InputStream in) throws XmlPullParserException, IOException {
        //Create a new Imported data object to store the data we find in the XML file
        ImportedData importedData = new ImportedData();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Moves to the root element, which readFeed requires to be kml.
            parser.nextTag();
            return readFeed(parser, importedData);
        } finally {
            in.close();
        }
    }

    /**
     * Loops over the root's direct children until the root's end tag; only Document is descended
     * into, and every other child is skipped whole so the loop stays at root depth.
     */
    private static ImportedData readFeed(XmlPullParser parser, ImportedData importedData) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "kml");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals("Document")) {
                readEntry(parser, "Document", importedData);
            } else {
                skip(parser);
            }
        }
        return importedData;
    }

    /**
     * Each call consumes one element named topLevel up to its end tag. Placemark and Point
     * recurse, coordinates at any of these levels become Points, and points from every Placemark
     * go into the same importedData; other elements such as LineString fall to skip, so their
     * coordinates are not read.
     */
    private static void readEntry(XmlPullParser parser, String topLevel, ImportedData importedData) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, topLevel);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            PnaDebug.log_d("parsing_file", name);
            switch (name){
                case "Placemark":
                    readEntry(parser, "Placemark", importedData);
                    break;
                case "Point":
                    readEntry(parser, "Point", importedData);
                    break;
                case "coordinates":
                    try {
                        // readText has already reached the closing tag, so if building the Point
                        // throws, only this entry is lost and the loop stays in step.
                        importedData.addPoint(new Point(readText(parser)));
                    } catch (Exception e) {
                        PnaDebug.printStackTrace(e);
                    }
                    break;
                default:
                    skip(parser);
                    break;
            }
        }
    }

    // Extracts the text value of the current tag.
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // Both paths leave the parser on the element's end tag, as readEntry's loop expects; an
        // empty element returns "" without moving.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Must start on a START_TAG and counts depth to consume the whole subtree. For <a><b/></a>:
     * depth starts at 1, <b> makes 2, its end 1, </a> 0, leaving the parser on </a>.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
