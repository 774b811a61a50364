package com.sydanor.pdf.core;

import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDComboBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

/**
 * Stand-in for the form natives of the native PDF engine istylepdfengine, over the PDFBox
 * AcroForm (PdfEngine.Field): the first field, a new field of a type that SPPage.addField
 * then puts on a page, and the count of signature fields.
 */
@Implements(SPFields.class)
public class ShadowSPFields {

    @Implementation
    protected long nativeFieldsLoad(long doc) {
        PdfEngine.Doc d = PdfEngine.get(doc, PdfEngine.Doc.class);
        List<PdfEngine.Field> fields = d == null ? null : d.fields();
        return fields == null || fields.isEmpty() ? 0 : PdfEngine.put(fields.get(0));
    }

    /** type is the FieldType ordinal. */
    @Implementation
    protected long nativeFieldsCreate(long doc, int type) {
        PdfEngine.Doc d = PdfEngine.get(doc, PdfEngine.Doc.class);
        if (d == null || d.pd == null)
            return 0;
        PDAcroForm form = d.acroForm();
        PDField[] fields = {new PDPushButton(form), new PDCheckBox(form), new PDRadioButton(form), new PDTextField(form),
                new PDComboBox(form), new PDListBox(form)};
        PDField f = type < fields.length ? fields[type] : new PDSignatureField(form);
        return PdfEngine.put(new PdfEngine.Field(d, f, null));
    }

    @Implementation
    protected long nativeFieldsSignatureCount(long doc) {
        PdfEngine.Doc d = PdfEngine.get(doc, PdfEngine.Doc.class);
        PDAcroForm form = d == null || d.pd == null ? null : d.pd.getDocumentCatalog().getAcroForm();
        long n = 0;
        if (form != null)
            for (PDField f : form.getFieldTree())
                n += f instanceof PDSignatureField ? 1 : 0;
        return n;
    }
}
