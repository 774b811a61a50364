package com.sydanor.pdf.core;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.pdmodel.interactive.form.PDVariableText;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Stand-in for the field natives of the native PDF engine istylepdfengine, over PDFBox
 * (PdfEngine.Field: a terminal field through one widget). Type is the SPFields.FieldType
 * ordinal; the rect is the widget's, in user space. A signature field's signature handle is
 * the field again (ShadowSPSignature); its private data (ISP) is kept under /ISP.
 */
@Implements(SPField.class)
public class ShadowSPField {

    private static final COSName ISP = COSName.getPDFName("ISP");

    private static PdfEngine.Field get(long field) {
        return PdfEngine.get(field, PdfEngine.Field.class);
    }

    /** The field leaves the form; its widget stays on the page until the annotation is deleted. */
    @Implementation
    protected long nativeFieldDelete(long field) {
        PdfEngine.Field f = get(field);
        if (f == null)
            return SPConstant.E_FAILED;
        List<org.apache.pdfbox.pdmodel.interactive.form.PDField> fields = f.doc.acroForm().getFields();
        fields.removeIf(g -> g.getCOSObject() == f.f.getCOSObject());
        f.doc.acroForm().setFields(fields);
        f.doc.modified = true;
        return SPConstant.E_OK;
    }

    @Implementation
    protected long nativeFieldCreateSig(long field) {
        PdfEngine.Field f = get(field);
        if (f == null || !(f.f instanceof PDSignatureField))
            return 0;
        f.f.getCOSObject().setItem(COSName.V, new PDSignature());
        f.doc.modified = true;
        return PdfEngine.put(f);
    }

    /** 0 while the field is unsigned. */
    @Implementation
    protected long nativeFieldGetSignature(long field) {
        PdfEngine.Field f = get(field);
        return f != null && f.f instanceof PDSignatureField && ((PDSignatureField) f.f).getSignature() != null
                ? PdfEngine.put(f) : 0;
    }

    @Implementation
    protected long nativeFieldSetPrivateData(long field, String data) {
        PdfEngine.Field f = get(field);
        if (f == null || data == null)
            return SPConstant.E_FAILED;
        f.f.getCOSObject().setString(ISP, data);
        f.doc.modified = true;
        return SPConstant.E_OK;
    }

    @Implementation
    protected byte[] nativeFieldGetPrivateData(long field) {
        PdfEngine.Field f = get(field);
        String data = f == null ? null : f.f.getCOSObject().getString(ISP);
        return data == null ? null : data.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Implementation
    protected long nativeFieldNext(long field) {
        PdfEngine.Field f = get(field);
        if (f == null || f.w == null)
            return 0;
        List<PdfEngine.Field> fields = f.doc.fields();
        for (int i = 0; i < fields.size() - 1; i++)
            if (fields.get(i).w.getCOSObject() == f.w.getCOSObject())
                return PdfEngine.put(fields.get(i + 1));
        return 0;
    }

    @Implementation
    protected long nativeFieldGetType(long field) {
        PdfEngine.Field f = get(field);
        Class<?>[] types = {PDPushButton.class, PDCheckBox.class, PDRadioButton.class, PDTextField.class,
                PDComboBox.class, PDListBox.class, PDSignatureField.class};
        for (int i = 0; f != null && i < types.length; i++)
            if (types[i].isInstance(f.f))
                return i;
        return SPFields.FieldType.UNKNOWN.ordinal();
    }

    @Implementation
    protected String nativeFieldGetName(long field) {
        PdfEngine.Field f = get(field);
        return f == null || f.f.getFullyQualifiedName() == null ? "" : f.f.getFullyQualifiedName();
    }

    @Implementation
    protected long nativeFieldSetName(long field, String name) {
        PdfEngine.Field f = get(field);
        if (f == null)
            return SPConstant.E_FAILED;
        f.f.setPartialName(name);
        f.doc.modified = true;
        return SPConstant.E_OK;
    }

    /** A choice field's value is its selected value (several selected: joined by commas). */
    @Implementation
    protected String nativeFieldGetValue(long field) {
        PdfEngine.Field f = get(field);
        if (f != null && f.f instanceof PDChoice)
            return String.join(",", ((PDChoice) f.f).getValue());
        return f == null ? "" : f.f.getValueAsString();
    }

    /** PDFBox makes the new appearance. */
    @Implementation
    protected long nativeFieldSetValue(long field, String value) {
        PdfEngine.Field f = get(field);
        if (f == null)
            return SPConstant.E_FAILED;
        try {
            f.f.setValue(value);
        } catch (IOException | RuntimeException e) {
            return SPConstant.E_FAILED;
        }
        f.doc.modified = true;
        return SPConstant.E_OK;
    }

    @Implementation
    protected int nativeFieldGetFlags(long field) {
        PdfEngine.Field f = get(field);
        return f == null ? 0 : f.f.getFieldFlags();
    }

    @Implementation
    protected int nativeFieldGetWidgetFlags(long field) {
        PdfEngine.Field f = get(field);
        return f == null || f.w == null ? 0 : f.w.getAnnotationFlags();
    }

    @Implementation
    protected long nativeFieldGetRect(long field, float[] rect) {
        PdfEngine.Field f = get(field);
        if (f == null || f.w == null)
            return SPConstant.E_FAILED;
        PDRectangle r = f.w.getRectangle();
        rect[0] = r.getLowerLeftX();
        rect[1] = r.getLowerLeftY();
        rect[2] = r.getUpperRightX();
        rect[3] = r.getUpperRightY();
        return SPConstant.E_OK;
    }

    @Implementation
    protected int nativeFieldGetPageIndex(long field) {
        PdfEngine.Field f = get(field);
        try {
            return f == null || f.w == null ? -1 : f.doc.indexOf(f.w);
        } catch (IOException e) {
            return -1;
        }
    }

    /** A check box turns over; a radio button takes this widget's on state. */
    @Implementation
    protected long nativeFieldCheckBtn(long field) {
        PdfEngine.Field f = get(field);
        try {
            if (f != null && f.f instanceof PDCheckBox) {
                PDCheckBox box = (PDCheckBox) f.f;
                if (box.isChecked())
                    box.unCheck();
                else
                    box.check();
            } else if (f != null && f.f instanceof PDRadioButton) {
                PDAppearanceEntry normal = f.w.getAppearance().getNormalAppearance();
                for (COSName state : normal.getSubDictionary().keySet())
                    if (!COSName.Off.equals(state))
                        ((PDButton) f.f).setValue(state.getName());
            } else {
                return SPConstant.E_FAILED;
            }
        } catch (IOException | RuntimeException e) {
            return SPConstant.E_FAILED;
        }
        f.doc.modified = true;
        return SPConstant.E_OK;
    }

    @Implementation
    protected int nativeFieldGetOptLen(long field) {
        PdfEngine.Field f = get(field);
        return f != null && f.f instanceof PDChoice ? ((PDChoice) f.f).getOptionsExportValues().size() : 0;
    }

    @Implementation
    protected String nativeFieldGetOptString(long field, int index) {
        return ((PDChoice) get(field).f).getOptionsExportValues().get(index);
    }

    /** Fills the text field's maximum length and horizontal alignment. */
    @Implementation
    protected long nativeFieldGetWidgetInfo(long field, SPFieldInfo info) {
        PdfEngine.Field f = get(field);
        if (f == null)
            return SPConstant.E_FAILED;
        if (f.f instanceof PDTextField)
            info.mMaxlen = Math.max(((PDTextField) f.f).getMaxLen(), 0);
        if (f.f instanceof PDVariableText)
            info.mHalign = ((PDVariableText) f.f).getQ();
        return SPConstant.E_OK;
    }
}
