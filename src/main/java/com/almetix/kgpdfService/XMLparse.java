/*
 * Writes request objects to disk as flat XML documents and reads server or socket XML back into
 * result objects. Every writer follows the same steps: it removes any old file at the path,
 * creates a new one, opens a UTF-8 stream, writes one XMLData root holding one child element per
 * field, then flushes and closes. Every reader runs its own pull parser in an event loop and
 * copies the text of known tag names into fresh result fields, ignoring any other tag. No instance
 * state exists, so calls are independent and need no particular order.
 */
package com.almetix.kgpdfService;

import android.annotation.SuppressLint;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * DefaultLocale silences lint's warning about the argument-less toUpperCase() calls in the readers
 * below, which use the device's default locale; the class declares no instance fields, so
 * serializing it carries no data.
 */
@SuppressLint("DefaultLocale")
public class XMLparse implements Constant, Serializable {

    /**
     * Writes XmlInfoBase64, AuthCode and Ext1 to Ext5 in that order under XMLData. Failures are
     * only logged, so the caller gets no signal, and the file may be empty or cut short.
     */
    public void createImpXmlFile(ImpParamsPost impParamsPost, String xmlPath) {

        File xmlfile = new File(xmlPath);
        // Removing an existing file first means createNewFile below starts from a zero-length file
        // rather than reusing old content.
        if (xmlfile.exists()) {
            xmlfile.delete();
        }
        try {
            // A failure here is only logged; execution continues to the stream opening, which gets
            // its own chance to create the file.
            xmlfile.createNewFile();
        } catch (IOException e) {
            Log.e("IOException",
                    "exception in createNewFile() method");
        }
        //we have to bind the new file with a FileOutputStream
        FileOutputStream fileos = null;
        try {
            // FileOutputStream on a File opens it for writing from offset zero; if it cannot be
            // opened, fileos stays null and the serializer step below fails into the catch.
            fileos = new FileOutputStream(xmlfile);
        } catch (FileNotFoundException e) {
            Log.e("FileNotFoundException", "can't create FileOutputStream");
        }
        XmlSerializer serializer = Xml.newSerializer();
        try {
            // The serializer writes straight into fileos with UTF-8, so nothing reaches the file
            // until flush.
            serializer.setOutput(fileos, "UTF-8");
            // A null encoding and Boolean true put an XML declaration marked standalone at the top
            // of the output.
            serializer.startDocument(null, Boolean.valueOf(true));
            serializer.startTag(null, "XMLData");

            serializer.startTag(null, "XmlInfoBase64");
            // text() escapes characters such as < and & in the field, so Base64 or free text
            // cannot break the element structure.
            serializer.text(impParamsPost.XmlInfoBase64);
            serializer.endTag(null, "XmlInfoBase64");

            serializer.startTag(null, "AuthCode");
            serializer.text(impParamsPost.AuthCode);
            serializer.endTag(null, "AuthCode");

            serializer.startTag(null, "Ext1");
            serializer.text(impParamsPost.Ext1);
            serializer.endTag(null, "Ext1");

            serializer.startTag(null, "Ext2");
            serializer.text(impParamsPost.Ext2);
            serializer.endTag(null, "Ext2");

            serializer.startTag(null, "Ext3");
            serializer.text(impParamsPost.Ext3);
            serializer.endTag(null, "Ext3");

            serializer.startTag(null, "Ext4");
            serializer.text(impParamsPost.Ext4);
            serializer.endTag(null, "Ext4");

            serializer.startTag(null, "Ext5");
            serializer.text(impParamsPost.Ext5);
            serializer.endTag(null, "Ext5");

            // The root must be closed before endDocument so the file ends with a complete XMLData
            // element.
            serializer.endTag(null, "XMLData");
            serializer.endDocument();
            //write xml data into the FileOutputStream
            serializer.flush();
            //finally we close the file stream
            fileos.close();

        } catch (Exception e) {
            // Any exception thrown midway lands here, after some elements may already have been
            // written to the stream.
            Log.e("Exception", "error occurred while creating xml file");
        }

    }

    /**
     * Writes the six SocketData fields x_pos, y_pos, width, height, photo and page_num under
     * XMLData. These are the same tag names parseXML and ParseXMLByPull look for, so a file
     * written here reads back field for field.
     */
    public void createSocketXmlFile(SocketData socketData, String xmlpath) {

        File xmlfile = new File(xmlpath);
        if (xmlfile.exists()) {
            xmlfile.delete();
        }
        try {
            xmlfile.createNewFile();
        } catch (IOException e) {
            Log.e("IOException",
                    "exception in createNewFile() method");
        }
        //we have to bind the new file with a FileOutputStream
        FileOutputStream fileos = null;
        try {
            fileos = new FileOutputStream(xmlfile);
        } catch (FileNotFoundException e) {
            Log.e("FileNotFoundException", "can't create FileOutputStream");
        }
        XmlSerializer serializer = Xml.newSerializer();
        try {
            serializer.setOutput(fileos, "UTF-8");
            serializer.startDocument(null, Boolean.valueOf(true));
            serializer.startTag(null, "XMLData");

            // Tag names here must stay spelled as the stream readers expect, although those
            // readers ignore case when comparing.
            serializer.startTag(null, "x_pos");
            serializer.text(socketData.x_pos);
            serializer.endTag(null, "x_pos");

            serializer.startTag(null, "y_pos");
            serializer.text(socketData.y_pos);
            serializer.endTag(null, "y_pos");

            serializer.startTag(null, "width");
            serializer.text(socketData.width);
            serializer.endTag(null, "width");

            serializer.startTag(null, "height");
            serializer.text(socketData.height);
            serializer.endTag(null, "height");


            serializer.startTag(null, "photo");
            serializer.text(socketData.photo);
            serializer.endTag(null, "photo");

            serializer.startTag(null, "page_num");
            serializer.text(socketData.page_num);
            serializer.endTag(null, "page_num");

            serializer.endTag(null, "XMLData");
            serializer.endDocument();
            //write xml data into the FileOutputStream
            serializer.flush();
            //finally we close the file stream
            fileos.close();
        } catch (Exception e) {
            Log.e("Exception", "error occurred while creating xml file");
        }

    }

    /**
     * Writes the upload request as XmlInfoBase64, AuthCode, PDFBase64, HASHInfo, Photos, HardType,
     * MacIP and Ext1 to Ext5 under XMLData, using the same create, serialize, flush and close
     * sequence as createImpXmlFile.
     */
    public void createUpXmlFile(UpParamsPost upParamsPost, String xmlPath) {

        File xmlfile = new File(xmlPath);
        if (xmlfile.exists()) {
            xmlfile.delete();
        }
        try {
            xmlfile.createNewFile();
        } catch (IOException e) {
            Log.e("IOException",
                    "exception in createNewFile() method");
        }
        //we have to bind the new file with a FileOutputStream
        FileOutputStream fileos = null;
        try {
            fileos = new FileOutputStream(xmlfile);
        } catch (FileNotFoundException e) {
            Log.e("FileNotFoundException", "can't create FileOutputStream");
        }
        XmlSerializer serializer = Xml.newSerializer();
        try {
            serializer.setOutput(fileos, "UTF-8");
            serializer.startDocument(null, Boolean.valueOf(true));
            serializer.startTag(null, "XMLData");

            serializer.startTag(null, "XmlInfoBase64");
            serializer.text(upParamsPost.XmlInfoBase64);
            serializer.endTag(null, "XmlInfoBase64");


            serializer.startTag(null, "AuthCode");
            serializer.text(upParamsPost.AuthCode);
            serializer.endTag(null, "AuthCode");


            // The whole Base64 string goes out as a single text node, so the file grows with the
            // size of the encoded PDF.
            serializer.startTag(null, "PDFBase64");
            serializer.text(upParamsPost.PDFBase64);
            serializer.endTag(null, "PDFBase64");

            serializer.startTag(null, "HASHInfo");
            serializer.text(upParamsPost.HASHInfo);
            serializer.endTag(null, "HASHInfo");


            serializer.startTag(null, "Photos");
            serializer.text(upParamsPost.Photos);
            serializer.endTag(null, "Photos");

            serializer.startTag(null, "HardType");
            serializer.text(upParamsPost.HardType);
            serializer.endTag(null, "HardType");

            serializer.startTag(null, "MacIP");
            serializer.text(upParamsPost.MacIP);
            serializer.endTag(null, "MacIP");


            serializer.startTag(null, "Ext1");
            serializer.text(upParamsPost.Ext1);
            serializer.endTag(null, "Ext1");

            serializer.startTag(null, "Ext2");
            serializer.text(upParamsPost.Ext2);
            serializer.endTag(null, "Ext2");

            serializer.startTag(null, "Ext3");
            serializer.text(upParamsPost.Ext3);
            serializer.endTag(null, "Ext3");

            serializer.startTag(null, "Ext4");
            serializer.text(upParamsPost.Ext4);
            serializer.endTag(null, "Ext4");

            serializer.startTag(null, "Ext5");
            serializer.text(upParamsPost.Ext5);
            serializer.endTag(null, "Ext5");

            serializer.endTag(null, "XMLData");
            serializer.endDocument();
            //write xml data into the FileOutputStream
            serializer.flush();
            //finally we close the file stream
            fileos.close();
        } catch (Exception e) {
            // Only logged; a half-written upload file may remain at xmlPath.
            Log.e("Exception", "error occurred while creating xml file");
        }

    }

    /**
     * Parses an import response held in a string and returns an ImpResult. Tag names match
     * exactly, with case: isSuccess, errorMsg, businessID and isPhoto start lower-case here,
     * unlike in importXMLParserToStringPost. Parse errors propagate to the caller as exceptions.
     */
    public ImpResult importXMLParserToString(String xmlRes) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // A StringReader means the whole response is already in memory; the parser reads
        // characters and does no encoding detection.
        parser.setInput(new StringReader(xmlRes));
        int eventType = parser.getEventType();

        // Fields whose tags never appear keep whatever ImpResult gives them by default; a tag that
        // appears twice leaves the later value in place.
        ImpResult ipParames = new ImpResult();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                // START_DOCUMENT is a no-op, and END_TAG and TEXT events fall out of the switch,
                // so only START_TAG does any work.
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    // Nesting is ignored: a PDFBase64 element at any depth is picked up, not only
                    // a direct child of the root.
                    if ("PDFBase64".equals(parser.getName())) {
                        // nextText returns the element's text and leaves the parser on its
                        // END_TAG; if the element holds child elements it throws
                        // XmlPullParserException, which leaves this method.
                        ipParames.PDFBase64 = parser.nextText();
                    } else if ("HASHInfo".equals(parser.getName())) {
                        ipParames.HASHInfo = parser.nextText();
                    } else if ("isSuccess".equals(parser.getName())) {
                        // The flag is uppercased so callers compare against one spelling; for
                        // example "true" becomes "TRUE".
                        ipParames.isSuccess = parser.nextText().toUpperCase();
                    } else if ("errorMsg".equals(parser.getName())) {
                        ipParames.errorMsg = parser.nextText();
                    } else if ("PubSign".equals(parser.getName())) {
                        ipParames.PubSign = parser.nextText();
                    } else if ("businessID".equals(parser.getName())) {
                        ipParames.businessID = parser.nextText();
                    } else if ("isPhoto".equals(parser.getName())) {
                        ipParames.isPhoto = parser.nextText();
                    } else if ("Ext1".equals(parser.getName())) {
                        ipParames.Ext1 = parser.nextText();
                    } else if ("Ext2".equals(parser.getName())) {
                        ipParames.Ext2 = parser.nextText();
                    } else if ("Ext3".equals(parser.getName())) {
                        ipParames.Ext3 = parser.nextText();
                    } else if ("Ext4".equals(parser.getName())) {
                        ipParames.Ext4 = parser.nextText();
                    } else if ("Ext5".equals(parser.getName())) {
                        ipParames.Ext5 = parser.nextText();
                    }
                    break;
            }
            // Advances past the current event; after a nextText call this moves beyond the
            // element's END_TAG.
            eventType = parser.next();
        }
        return ipParames;
    }

    @SuppressLint("DefaultLocale")
    public ImpResultPost importXMLParserToStringPost(String xmlRes) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xmlRes));
        int eventType = parser.getEventType();

        ImpResultPost ipParamesPost = new ImpResultPost();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if ("PDFBase64".equals(parser.getName())) {
                        ipParamesPost.PDFBase64 = parser.nextText();
                    } else if ("HASHInfo".equals(parser.getName())) {
                        ipParamesPost.HASHInfo = parser.nextText();
                    } else if ("IsSuccess".equals(parser.getName())) {
                        // Uppercased with the default locale, so a value like "true" is stored as
                        // "TRUE".
                        ipParamesPost.IsSuccess = parser.nextText().toUpperCase();
                    } else if ("ErrorMsg".equals(parser.getName())) {
                        ipParamesPost.ErrorMsg = parser.nextText();
                    } else if ("PubSign".equals(parser.getName())) {
                        ipParamesPost.PubSign = parser.nextText();
                    } else if ("PubsignBASE64".equals(parser.getName())) {
                        ipParamesPost.PubsignBASE64 = parser.nextText();
                    } else if ("BusinessID".equals(parser.getName())) {
                        ipParamesPost.BusinessID = parser.nextText();
                    } else if ("IsPhoto".equals(parser.getName())) {
                        ipParamesPost.IsPhoto = parser.nextText();
                    } else if ("Ext1".equals(parser.getName())) {
                        ipParamesPost.Ext1 = parser.nextText();
                    } else if ("Ext2".equals(parser.getName())) {
                        ipParamesPost.Ext2 = parser.nextText();
                    } else if ("Ext3".equals(parser.getName())) {
                        ipParamesPost.Ext3 = parser.nextText();
                    } else if ("Ext4".equals(parser.getName())) {
                        ipParamesPost.Ext4 = parser.nextText();
                    } else if ("Ext5".equals(parser.getName())) {
                        ipParamesPost.Ext5 = parser.nextText();
                    }
                    break;
            }
            eventType = parser.next();
        }
        return ipParamesPost;
    }

    @SuppressLint("DefaultLocale")
    public UpResult upLoadXMLParserToString(String xmlRes) throws XmlPullParserException, IOException {
        UpResult upResultt = new UpResult();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xmlRes));
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if ("isSuccess".equals(parser.getName())) {
                        // Uppercased so "false" and "False" both store as "FALSE".
                        upResultt.isSuccess = parser.nextText().toUpperCase();
                    } else if ("errorMsg".equals(parser.getName())) {
                        upResultt.errorMsg = parser.nextText();
                    } else if ("Ext1".equals(parser.getName())) {
                        upResultt.Ext1 = parser.nextText();
                    } else if ("Ext2".equals(parser.getName())) {
                        upResultt.Ext2 = parser.nextText();
                    } else if ("Ext3".equals(parser.getName())) {
                        upResultt.Ext3 = parser.nextText();
                    } else if ("Ext4".equals(parser.getName())) {
                        upResultt.Ext4 = parser.nextText();
                    } else if ("Ext5".equals(parser.getName())) {
                        upResultt.Ext5 = parser.nextText();
                    }
                    break;
            }
            eventType = parser.next();
        }
        return upResultt;
    }

    /**
     * Post counterpart of upLoadXMLParserToString, matching IsSuccess and ErrorMsg with capital
     * letters; the Ext tags are spelled the same in both.
     */
    public UpResultPost upLoadXMLParserToStringPost(String xmlRes) throws XmlPullParserException, IOException {
        UpResultPost upResultPost = new UpResultPost();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xmlRes));
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if ("IsSuccess".equals(parser.getName())) {
                        // Uppercased for uniform comparison, so "true" is stored as "TRUE".
                        upResultPost.IsSuccess = parser.nextText().toUpperCase();
                    } else if ("ErrorMsg".equals(parser.getName())) {
                        upResultPost.ErrorMsg = parser.nextText();
                    } else if ("Ext1".equals(parser.getName())) {
                        upResultPost.Ext1 = parser.nextText();
                    } else if ("Ext2".equals(parser.getName())) {
                        upResultPost.Ext2 = parser.nextText();
                    } else if ("Ext3".equals(parser.getName())) {
                        upResultPost.Ext3 = parser.nextText();
                    } else if ("Ext4".equals(parser.getName())) {
                        upResultPost.Ext4 = parser.nextText();
                    } else if ("Ext5".equals(parser.getName())) {
                        upResultPost.Ext5 = parser.nextText();
                    }
                    break;
            }
            eventType = parser.next();
        }
        return upResultPost;
    }

    /**
     * Reads SocketData from a UTF-8 stream, matching tag names without regard to case. Errors are
     * printed and swallowed, so the caller always gets an object, possibly only partly filled. The
     * stream is not closed here; that is left to whoever opened it.
     */
    public SocketData parseXML(InputStream parseFile) {
        SocketData socketData = new SocketData();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // The encoding is passed explicitly rather than left to the parser to detect from the
            // stream.
            parser.setInput(parseFile, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for non-tag events such as TEXT, but it is only dereferenced
                // inside the START_TAG branch.
                String nodeName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // equalsIgnoreCase lets "X_POS" or "x_pos" fill the same field.
                        if (nodeName.equalsIgnoreCase("x_pos")) {
                            socketData.x_pos = parser.nextText();
                        } else if (nodeName.equalsIgnoreCase("y_pos")) {
                            socketData.y_pos = parser.nextText();
                        } else if (nodeName.equalsIgnoreCase("width")) {
                            socketData.width = parser.nextText();
                        } else if (nodeName.equalsIgnoreCase("height")) {
                            socketData.height = parser.nextText();
                        }else if (nodeName.equalsIgnoreCase("photo")) {
                            socketData.photo = parser.nextText();
                        }else if (nodeName.equalsIgnoreCase("page_num")) {
                            socketData.page_num = parser.nextText();
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Fields assigned before the failure stay set in the returned object.
            e.printStackTrace();
        }
        return socketData;
    }

    /**
     * Returns 0 when the whole file at Path parses and -1 on any failure, including a missing
     * file. The parsed SocketData is built but discarded, so only the status reaches the caller.
     * The input stream is closed before returning.
     */
    public int ParseXMLByPull(String Path) {
        InputStream xmlFile = null;
        int result = -1;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // A missing file throws FileNotFoundException here, which the outer catch turns into
            // -1.
            xmlFile = new FileInputStream(new File(Path));
            parser.setInput(xmlFile, "UTF-8");
            int eventType = parser.getEventType();
            // The inner catch covers only IOException from reading; XmlPullParserException skips
            // it and reaches the outer catch, so both paths end with -1.
            try {
                SocketData socketData = new SocketData();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String nodeName = parser.getName();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // Same case-insensitive matching as parseXML; the fields are filled
                            // only to drive the parse through to the end.
                            if (nodeName.equalsIgnoreCase("x_pos")) {
                                socketData.x_pos = parser.nextText();
                            } else if (nodeName.equalsIgnoreCase("y_pos")) {
                                socketData.y_pos = parser.nextText();
                            } else if (nodeName.equalsIgnoreCase("width")) {
                                socketData.width = parser.nextText();
                            } else if (nodeName.equalsIgnoreCase("height")) {
                                socketData.height = parser.nextText();
                            }else if (nodeName.equalsIgnoreCase("photo")) {
                                socketData.photo = parser.nextText();
                            }else if (nodeName.equalsIgnoreCase("page_num")) {
                                socketData.page_num = parser.nextText();
                            }
                            break;
                        default:
                            break;
                    }
                    eventType = parser.next();
                }
                // Reached only when the loop hits END_DOCUMENT without an exception, so 0 means
                // the whole file was read.
                result = 0;
            } catch (IOException e) {
                e.printStackTrace();
                result = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        } finally {
            // xmlFile is still null if the factory or the file opening failed, and then there is
            // nothing to close.
            if (xmlFile != null) {
                try {
                    xmlFile.close();
                } catch (IOException e) {
                    // A failure while closing is printed, and result keeps whatever value the
                    // parse produced.
                    e.printStackTrace();
                }
            }
        }
        return result;

    }

}
