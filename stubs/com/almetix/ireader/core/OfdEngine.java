package com.almetix.ireader.core;

import com.almetix.iapppdf.signature.Asn1GMSealDecode;
import com.almetix.iapppdf.signature.GMSealInfo;
import com.almetix.iapppdf.ui.viewer.IAppPDFView;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.ofdrw.core.annotation.Annotations;
import org.ofdrw.core.annotation.pageannot.AnnPage;
import org.ofdrw.core.annotation.pageannot.Annot;
import org.ofdrw.core.annotation.pageannot.AnnotType;
import org.ofdrw.core.annotation.pageannot.Appearance;
import org.ofdrw.core.basicStructure.doc.Document;
import org.ofdrw.core.basicStructure.ofd.OFD;
import org.ofdrw.core.basicStructure.pageObj.layer.block.TextObject;
import org.ofdrw.core.basicStructure.res.CT_MultiMedia;
import org.ofdrw.core.basicStructure.res.MediaType;
import org.ofdrw.core.basicStructure.res.Res;
import org.ofdrw.core.basicStructure.res.resources.Fonts;
import org.ofdrw.core.basicStructure.res.resources.MultiMedias;
import org.ofdrw.core.basicType.ST_Box;
import org.ofdrw.core.basicType.ST_ID;
import org.ofdrw.core.basicType.ST_Loc;
import org.ofdrw.core.basicType.ST_RefID;
import org.ofdrw.core.signatures.SigType;
import org.ofdrw.core.signatures.Signatures;
import org.ofdrw.core.signatures.appearance.Seal;
import org.ofdrw.core.signatures.appearance.StampAnnot;
import org.ofdrw.core.signatures.range.Reference;
import org.ofdrw.core.signatures.range.References;
import org.ofdrw.core.signatures.sig.Provider;
import org.ofdrw.core.signatures.sig.SignedInfo;
import org.ofdrw.core.text.font.CT_Font;
import org.ofdrw.core.text.TextCode;
import org.ofdrw.core.text.text.CT_Text;
import org.ofdrw.pkg.container.DocDir;
import org.ofdrw.pkg.container.OFDDir;
import org.ofdrw.pkg.container.SignDir;
import org.ofdrw.pkg.container.SignsDir;
import org.ofdrw.reader.OFDReader;
import org.ofdrw.reader.PageInfo;
import org.ofdrw.reader.model.AnnotionEntity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Stream;

/**
 * Stand-in for the native OFD engine (KGDoc.Fix, oes): the handles its shadows hand out, each
 * keyed by a long. org.ofdrw reads the package (unpacked in a work folder) and writes it back:
 * annotations, signatures and the document part are written into the folder and packed on save.
 * Page units are pixels at 96 dpi times the scale set by setShowParam (the package is in mm).
 * Pages are not drawn (ofdrw-converter's renderer needs PDFBox 2, the PDF stand-in PDFBox 3): a
 * pixmap is a plain white page region of the page's true size.
 */
final class OfdEngine {
    private static final Map<Long, Object> handles = new HashMap<>();
    private static long lastHandle;

    static synchronized long put(Object o) {
        handles.put(++lastHandle, o);
        return lastHandle;
    }

    static synchronized <T> T get(long handle, Class<T> type) {
        Object o = handles.get(handle);
        return type.isInstance(o) ? type.cast(o) : null;
    }

    static synchronized Object remove(long handle) {
        return handles.remove(handle);
    }

    /** Descendants of e (e included) with the local name, or all of them for "*". */
    static List<Element> all(Element e, String name, List<Element> found) {
        if (name.equals("*") || e.getName().equals(name))
            found.add(e);
        for (Element c : e.elements())
            all(c, name, found);
        return found;
    }

    /** A DeltaX/DeltaY array, "g n v" repeating v n times. */
    static List<Double> deltas(String s) {
        List<Double> d = new ArrayList<>();
        if (s == null)
            return d;
        String[] t = s.trim().split("\\s+");
        for (int i = 0; i < t.length; i++) {
            if (t[i].equals("g")) {
                for (int n = Integer.parseInt(t[i + 1]); n > 0; n--)
                    d.add(Double.parseDouble(t[i + 2]));
                i += 2;
            } else if (!t[i].isEmpty())
                d.add(Double.parseDouble(t[i]));
        }
        return d;
    }

    static byte[] sm3(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return out;
    }

    /** An open package. annots holds each page's annotations, stamps the seals' boxes (mm). */
    static final class Doc {
        final File file;
        final OFDReader reader;
        final Document document;
        final List<PageInfo> pages;
        final List<List<Annot>> annots = new ArrayList<>();
        final List<Stamp> stamps = new ArrayList<>();
        Res publicRes;
        float scale = 1;

        Doc(File file) throws Exception {
            this.file = file;
            reader = new OFDReader(file.toPath());
            try {
                document = docDir().getDocument();
                pages = reader.getPageList();
                for (int i = 0; i < pages.size(); i++)
                    annots.add(new ArrayList<>());
                for (AnnotionEntity entity : reader.getAnnotationEntities())
                    annots.get(pageIndex(entity.getPageId())).addAll(entity.getAnnots());
                if (reader.hasSignature())
                    for (org.ofdrw.core.signatures.Signature s : reader.getDefaultSignatures().getSignatures())
                        for (StampAnnot sa : new org.ofdrw.core.signatures.sig.Signature(xml(s.getBaseLoc().toString())).getSignedInfo().getStampAnnots())
                            stamps.add(new Stamp(this, path(s.getBaseLoc().toString(), reader.getWorkDir().resolve("Doc_0/Signs")), pageIndex(sa.getPageRef().toString()), sa.getBoundary()));
            } catch (Exception e) {
                reader.close();
                throw e;
            }
        }

        /** The document folder, through a folder object of its own (a flush empties a folder object's caches). */
        DocDir docDir() {
            return new OFDDir(reader.getWorkDir()).obtainDocDefault();
        }

        /** A file by its path in the package; a relative path is taken from the folder dir. */
        Path path(String loc, Path dir) {
            return loc.startsWith("/") ? reader.getWorkDir().resolve(loc.substring(1)) : dir.resolve(loc);
        }

        /** A part by its path in the package (Signs/... paths are relative to Doc_0/Signs). */
        Element xml(String loc) throws Exception {
            return new SAXReader().read(path(loc, reader.getWorkDir().resolve("Doc_0/Signs")).toFile()).getRootElement();
        }

        /** Page units a millimetre. */
        double k() {
            return 96 / 25.4 * scale;
        }

        int pageIndex(String pageId) {
            for (int i = 0; i < pages.size(); i++)
                if (pages.get(i).getId().toString().equals(pageId))
                    return i;
            return -1;
        }

        ST_Box size(int index) {
            return pages.get(index).getSize();
        }

        long newId() {
            long id = document.getCommonData().getMaxUnitID().getId() + 1;
            document.getCommonData().setMaxUnitID(id);
            return id;
        }

        Res publicRes() throws Exception {
            if (publicRes == null)
                publicRes = docDir().getPublicRes();
            return publicRes;
        }

        /** The id of the font resource of that name, added to the public resources if missing. */
        long font(String name) throws Exception {
            Fonts fonts = publicRes().getFonts().isEmpty() ? null : publicRes().getFonts().get(0);
            if (fonts == null)
                publicRes().addResource(fonts = new Fonts());
            for (CT_Font f : fonts.getFonts())
                if (name.equals(f.getFontName()))
                    return f.getID().getId();
            long id = newId();
            fonts.addFont(new CT_Font(name).setID(id));
            return id;
        }

        /** The image file goes into the resource folder with a multimedia resource for it. */
        long image(byte[] data) throws Exception {
            long id = newId();
            String name = "Image_" + id;
            docDir().obtainRes().addRaw(name, new ByteArrayInputStream(data));
            MultiMedias media = new MultiMedias();
            media.addMultiMedia(new CT_MultiMedia().setType(MediaType.Image).setMediaFile(new ST_Loc(publicRes().getBaseLoc() == null ? "Res/" + name : name)).setID(new ST_ID(id)));
            publicRes().addResource(media);
            return id;
        }

        /** Writes the annotations, resources and document part into the work folder; the folder object. */
        OFDDir flush() throws IOException {
            OFDDir dir = new OFDDir(reader.getWorkDir());
            DocDir docDir = dir.obtainDocDefault();
            Annotations list = new Annotations();
            for (int i = 0; i < pages.size(); i++) {
                if (annots.get(i).isEmpty())
                    continue;
                org.ofdrw.core.annotation.pageannot.PageAnnot pageAnnot = new org.ofdrw.core.annotation.pageannot.PageAnnot();
                for (Annot a : annots.get(i)) {
                    a.detach();
                    pageAnnot.addAnnot(a);
                }
                docDir.obtainAnnots().obtainByIndex(i).putObj("Annotation.xml", pageAnnot);
                list.addPage(new AnnPage().setPageID(pages.get(i).getId()).setFileLoc(new ST_Loc("Annots/Page_" + i + "/Annotation.xml")));
            }
            docDir.putObj(DocDir.AnnotationsFileName, list);
            document.setAnnotations(new ST_Loc(DocDir.AnnotationsFileName));
            if (publicRes != null)
                docDir.setPublicRes(publicRes);
            docDir.setDocument(document);
            dir.flush();
            return dir;
        }

        long save(File to) {
            try {
                File tmp = new File(to.getPath() + ".tmp");
                flush().jar(tmp.toPath());
                Files.move(tmp.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                return 0;
            } catch (Exception e) {
                return -1;
            }
        }

        /**
         * Seals page index at (x, y) page units as the engine does: OFD.xml points at Signatures.xml,
         * the signature part (SM3 of each package file but Signatures.xml, which later seals add to,
         * the stamp, the seal) is written, then the SDK's up-calls give the sign method and sign the
         * SM3 of Signature.xml; what they return is the SignedValue.dat.
         */
        long sign(byte[] seal, int x, int y, int index) throws Exception {
            if (index < 0 || index >= pages.size())
                return -1;
            byte[] method = IAppPDFView.ofdGetSignMethod();
            GMSealInfo info = Asn1GMSealDecode.getSealInfo(seal);
            ST_Box box = new ST_Box(x / k(), y / k(), info.getWidth() > 0 ? info.getWidth() : 40, info.getHeight() > 0 ? info.getHeight() : 40);
            OFDDir dir = flush();
            Path root = reader.getWorkDir();
            byte[] ofdXml = Files.readAllBytes(root.resolve(OFDDir.OFDFileName));
            String signaturesLoc = "/Doc_0/Signs/" + SignsDir.SignaturesFileName;
            OFD ofd = dir.getOfd();
            ofd.getDocBody().setSignatures(new ST_Loc(signaturesLoc));
            dir.setOfd(ofd);
            dir.flush();
            References refs = new References().setCheckMethod("1.2.156.10197.1.401");
            try (Stream<Path> files = Files.walk(root)) {
                for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                    String loc = "/" + root.relativize(p).toString().replace(File.separatorChar, '/');
                    if (!loc.equals(signaturesLoc))
                        refs.addReference(new Reference(new ST_Loc(loc), sm3(Files.readAllBytes(p))));
                }
            }
            SignsDir signs = dir.obtainDocDefault().obtainSigns();
            Signatures signatures = signs.exist(SignsDir.SignaturesFileName) ? signs.getSignatures() : new Signatures();
            SignDir signDir = signs.newSignDir();
            String base = "/Doc_0/Signs/" + signDir.getContainerName();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String time = format.format(new Date());
            SignedInfo signedInfo = new SignedInfo()
                    .setProvider(new Provider().setProviderName("iAppPDF"))
                    .setSignatureMethod(new String(method, StandardCharsets.UTF_8))
                    .setSignatureDateTime(time)
                    .setReferences(refs)
                    .addStampAnnot(new StampAnnot().setID("1").setPageRef(new ST_RefID(pages.get(index).getId())).setBoundary(box))
                    .setSeal(new Seal(new ST_Loc(base + "/" + SignDir.SealFileName)));
            org.ofdrw.core.signatures.sig.Signature signature = new org.ofdrw.core.signatures.sig.Signature()
                    .setSignedInfo(signedInfo).setSignedValue(new ST_Loc(base + "/" + SignDir.SignedValueFileName));
            byte[] signatureXml = DocumentHelper.createDocument(signature).asXML().getBytes(StandardCharsets.UTF_8);
            byte[] value = IAppPDFView.ofdSignature(seal, (base + "/" + SignDir.SignatureFileName).getBytes(), sm3(signatureXml), method, time.getBytes());
            if (value == null) {
                org.apache.commons.io.FileUtils.deleteDirectory(signDir.getContainerPath().toFile());
                Files.write(root.resolve(OFDDir.OFDFileName), ofdXml);
                return -1;
            }
            signDir.putFile(SignDir.SealFileName, seal);
            signDir.putFile(SignDir.SignatureFileName, signatureXml);
            signDir.putFile(SignDir.SignedValueFileName, value);
            String id = String.valueOf(signatures.getSignatures().size() + 1);
            signatures.addSignature(new org.ofdrw.core.signatures.Signature().setID(id).setType(SigType.Seal).setBaseLoc(new ST_Loc(base + "/" + SignDir.SignatureFileName)));
            signatures.setMaxSignId(id);
            signs.setSignatures(signatures);
            dir.flush();
            stamps.add(new Stamp(this, signDir.getContainerPath().resolve(SignDir.SignatureFileName), index, box));
            return 0;
        }

        void close() throws IOException {
            reader.close();
        }
    }

    /** A seal's box (mm) on a page, with its Signature.xml file. */
    static final class Stamp {
        final Doc doc;
        final Path signature;
        final int page;
        final ST_Box box;

        Stamp(Doc doc, Path signature, int page, ST_Box box) {
            this.doc = doc;
            this.signature = signature;
            this.page = page;
            this.box = box;
        }
    }

    /**
     * A loaded page. Its text is the page's TextObjects' characters in order, each with its box
     * (page units {x, y, w, h}), read once.
     */
    static final class Page {
        final Doc doc;
        final int index;
        StringBuilder text;
        final List<float[]> glyphs = new ArrayList<>();

        Page(Doc doc, int index) {
            this.doc = doc;
            this.index = index;
        }

        void loadText() {
            if (text != null)
                return;
            text = new StringBuilder();
            double k = doc.k();
            for (Element e : all(doc.pages.get(index).getObj(), "TextObject", new ArrayList<>())) {
                CT_Text t = new CT_Text(e);
                ST_Box b = t.getBoundary();
                double size = t.getSize() == null ? 3.5 : t.getSize();
                double x = 0, y = 0;
                for (TextCode code : t.getTextCodes()) {
                    x = code.getX() == null ? x : code.getX();
                    y = code.getY() == null ? y : code.getY();
                    List<Double> dx = deltas(code.attributeValue("DeltaX"));
                    int[] chars = code.getContent().codePoints().toArray();
                    for (int i = 0; i < chars.length; i++) {
                        double w = i < dx.size() ? dx.get(i) : size;
                        text.appendCodePoint(chars[i]);
                        glyphs.add(new float[]{(float) ((b.getTopLeftX() + x) * k), (float) ((b.getTopLeftY() + y - size) * k), (float) (w * k), (float) (size * k)});
                        x += w;
                    }
                }
            }
        }

        /** The first hit at or after from, or -1. */
        int find(String needle, boolean matchCase, int from) {
            String hay = text.toString();
            return matchCase ? hay.indexOf(needle, from) : hay.toLowerCase(Locale.ROOT).indexOf(needle.toLowerCase(Locale.ROOT), from);
        }
    }

    /** A search hit: needle's start in the page text. */
    static final class Hit {
        final Page page;
        final String needle;
        final boolean matchCase;
        final int start;

        Hit(Page page, String needle, boolean matchCase, int start) {
            this.page = page;
            this.needle = needle;
            this.matchCase = matchCase;
            this.start = start;
        }
    }

    /** An annotation on a page; text is a TextObject of its appearance (a sub-node). */
    static final class AnnotRef {
        final Doc doc;
        final int page;
        final Annot annot;
        TextObject text;

        AnnotRef(Doc doc, int page, Annot annot) {
            this.doc = doc;
            this.page = page;
            this.annot = annot;
        }

        /** The box {l, t, r, b} in page units. */
        float[] rect() {
            ST_Box b = annot.getAppearance().getBoundary();
            double k = doc.k();
            return new float[]{(float) (b.getTopLeftX() * k), (float) (b.getTopLeftY() * k),
                    (float) ((b.getTopLeftX() + b.getWidth()) * k), (float) ((b.getTopLeftY() + b.getHeight()) * k)};
        }

        /** The sub-node, or the appearance's first TextObject, made when there is none. */
        TextObject text(long node) {
            AnnotRef sub = get(node, AnnotRef.class);
            if (sub != null && sub.text != null)
                return sub.text;
            Appearance ap = annot.getAppearance();
            Element first = ap.element("TextObject");
            if (first != null)
                return new TextObject(first);
            return addText();
        }

        TextObject addText() {
            ST_Box b = annot.getAppearance().getBoundary();
            TextObject t = new TextObject(doc.newId());
            t.setBoundary(0, 0, b.getWidth(), b.getHeight());
            t.addTextCode(new TextCode().setContent("").setCoordinate(0d, 0d));
            annot.getAppearance().addPageBlock(t);
            return t;
        }
    }

    /** A node of an element tree (outline or custom tag) among its siblings. */
    static final class Node {
        final Doc doc;
        final List<Element> siblings;
        final int i;

        Node(Doc doc, List<Element> siblings, int i) {
            this.doc = doc;
            this.siblings = siblings;
            this.i = i;
        }

        Element element() {
            return siblings.get(i);
        }

        static long at(Doc doc, List<Element> siblings, int i) {
            return i < siblings.size() ? put(new Node(doc, siblings, i)) : 0;
        }
    }

    /** A custom tag's highlight boxes {page (from 1), x, y, w, h}, at i. */
    static final class Highlight {
        final List<float[]> boxes;
        final int i;

        Highlight(List<float[]> boxes, int i) {
            this.boxes = boxes;
            this.i = i;
        }

        static long at(List<float[]> boxes, int i) {
            return i < boxes.size() ? put(new Highlight(boxes, i)) : 0;
        }
    }

    /**
     * A pixmap: w*h white pixels, 4 bytes each: Android makes the ARGB_4444 bitmap that
     * KgOfdDocument copies them into an ARGB_8888 one (API 19 on).
     */
    static final class Pixmap {
        final int width;
        final int height;
        final java.nio.ByteBuffer samples;

        Pixmap(int width, int height) {
            this.width = width;
            this.height = height;
            samples = java.nio.ByteBuffer.allocate(width * height * 4);
            java.util.Arrays.fill(samples.array(), (byte) 0xff);
        }
    }
}
