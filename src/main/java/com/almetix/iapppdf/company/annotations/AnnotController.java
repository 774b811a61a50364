/*
 * Handles taps on a PDF page that add or open annotations: a new text note, a new sound note, or,
 * on an existing spot, opening a text or sound annotation for edit or delete, checking a
 * signature, or passing the tap to form-field editing. Each public method maps the tap to page
 * coordinates in insertXY, usually locks the screen and opens a dialog. The dialog's listeners run
 * later, write to the document through a PDFEditManager, unlock the screen and clear the static
 * isAnnotation or isSound flag on IAppPDFActivity. The listeners read the fields insertXY and
 * currAnnotation when they fire, not when they were created.
 */
package com.almetix.iapppdf.company.annotations;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.almetix.iapppdf.R;
import com.almetix.iapppdf.common.settings.types.PageAlign;
import com.almetix.iapppdf.company.common.CommonMethodAndStringUtil;
import com.almetix.iapppdf.company.common.AlmetixConstant;
import com.almetix.iapppdf.company.imagecontrol.PDFEditManager;
import com.almetix.iapppdf.company.signature.SignTask;
import com.almetix.iapppdf.ui.viewer.IActivityController;
import com.almetix.iapppdf.ui.viewer.IAppPDFActivity;
import com.almetix.iapppdf.ui.viewer.ViewerActivityController;
import com.almetix.pdfservice.Annotation;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AnnotController implements AlmetixConstant {
    /**
     * Supplies the activity and the book settings, and is cast to ViewerActivityController when a
     * PDFEditManager is built; every method here also casts getActivity() to IAppPDFActivity, so
     * the activity must be of that type.
     */
    protected final IActivityController base;
    /**
     * Page coordinates of the most recent tap, with x at index 0 and y at index 1, set by each
     * public method. Listeners read this field when they fire, so a newer tap replaces the
     * position they insert at or look up.
     */
    private float[] insertXY = null;
    /**
     * A value of -1 means no annotation was found under the tap; showAnnotationOrField sets it
     * from getAnnotHandle, and the delete listeners test it before removing anything.
     */
    protected long currAnnotation = -1;
    /**
     * Filled from getAnnotRect when a tap hits an annotation; in this file it is only written to
     * the log.
     */
    protected float[] rectF;
    protected float touchX, touchX1, touchY, touchY1;

    public AnnotController(IActivityController baseActivity) {
        this.base = baseActivity;
    }

    /**
     * Starts a new text note at a tap: locks the screen, resolves the page point and opens an
     * empty note dialog with the current user as author. Saving inserts the note on insertPageNo
     * at insertXY, and closing only unlocks. The lint suppression covers the SimpleDateFormat
     * built without an explicit locale.
     */
    @SuppressLint("SimpleDateFormat")
    public void addAnnotation(float pointX, float pointY) {
        final PDFEditManager pdfEditManager = new PDFEditManager(base.getActivity().getIntent(), (IAppPDFActivity) base.getActivity(), (ViewerActivityController) base);
        ((IAppPDFActivity) base.getActivity()).lockScreen();
        // Picks the coordinate mapping: getInsertXYForSinglePage when pages are aligned by height,
        // otherwise getInsertXY. Both results are stored in insertXY so the listeners can use them
        // after the dialog closes.
        if (!base.getBookSettings().pageAlign.equals(PageAlign.HEIGHT)) {
            insertXY = ((IAppPDFActivity) base.getActivity()).getInsertXY(pointX, pointY, true, 0);
        } else {
            insertXY = ((IAppPDFActivity) base.getActivity()).getInsertXYForSinglePage(pointX, pointY, true, 0);
        }
        Log.v("Rowan", "addAnnotation pos = " + insertXY[0] + ", " + insertXY[1]);
        final String autherString = IAppPDFActivity.userName;
        Annotation annotation = new Annotation();
        annotation.setAuthorName(autherString);
        // The two branches build the same dialog and listeners; they differ only in whether the
        // activity passed to ShowAnnotContent is cast to IAppPDFActivity.
        if (((IAppPDFActivity) base.getActivity()).isEbenT9) {
            ShowAnnotContent showAnnotContent = new ShowAnnotContent(
                    (IAppPDFActivity) base.getActivity(), 400, 300, annotation);
            showAnnotContent.show(
                    base.getActivity().getCurrentFocus(),
                    20, 20);
            showAnnotContent.setSaveAnnotListener(new ShowAnnotContent.OnSaveAnnotListener() {
                @Override
                public void onAnnotSave(Annotation annotTextNew) {
                    // While progressBarStatus is nonzero the save is ignored: nothing is inserted,
                    // and this listener neither unlocks the screen nor clears isAnnotation.
                    if (IAppPDFActivity.progressBarStatus != 0) {
                        return;
                    }
                    long time = System.currentTimeMillis();
                    Date mydate = new Date(time);
                    // The pattern yields 14 digits with no separators, running from the four-digit
                    // year down to seconds, and this string is passed to insertAnnotByPos as the
                    // note's time.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                    String annotTime = formatter.format(mydate);
                    pdfEditManager.insertAnnotByPos(annotTextNew.getAuthorName(), annotTextNew.getAnnoContent(), ((IAppPDFActivity) base.getActivity()).insertPageNo, insertXY[0], insertXY[1], annotTime);
                    ((IAppPDFActivity) base.getActivity()).unLockScreen();
                    IAppPDFActivity.isAnnotation = false;
                }
            });
            showAnnotContent.setCloseAnnotListener(new ShowAnnotContent.OnCloseAnnotListener() {
                @Override
                public void onAnnotClose() {
                    ((IAppPDFActivity) base.getActivity()).unLockScreen();
                    IAppPDFActivity.isAnnotation = false;
                }
            });
            // A note that has not been inserted yet has nothing to delete, so the delete button is
            // hidden and only the save and close listeners are set.
            showAnnotContent.setDeleteBtnGone();
        } else {
            ShowAnnotContent showAnnotContent = new ShowAnnotContent(base.getActivity(), 400, 300, annotation);
            showAnnotContent.show(
                    base.getActivity().getCurrentFocus(),
                    20, 20);
            showAnnotContent.setSaveAnnotListener(new com.almetix.iapppdf.company.annotations.ShowAnnotContent.OnSaveAnnotListener() {
                @Override
                public void onAnnotSave(Annotation annotTextNew) {
                    if (IAppPDFActivity.progressBarStatus != 0) {
                        return;
                    }
                    long time = System.currentTimeMillis();
                    Date mydate = new Date(time);
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                    String annotTime = formatter.format(mydate);
                    pdfEditManager.insertAnnotByPos(annotTextNew.getAuthorName(), annotTextNew.getAnnoContent(), ((IAppPDFActivity) base.getActivity()).insertPageNo, insertXY[0], insertXY[1], annotTime);
                    ((IAppPDFActivity) base.getActivity()).unLockScreen();
                    IAppPDFActivity.isAnnotation = false;
                }
            });
            showAnnotContent.setCloseAnnotListener(new ShowAnnotContent.OnCloseAnnotListener() {
                @Override
                public void onAnnotClose() {
                    ((IAppPDFActivity) base.getActivity()).unLockScreen();
                    IAppPDFActivity.isAnnotation = false;
                }
            });
            showAnnotContent.setDeleteBtnGone();
        }
    }

    /**
     * Decides what a tap at a screen point does and returns whether the caller may go on with its
     * full-screen handling. It returns false when a Text or Sound annotation is hit, or when
     * form-field editing takes the tap; in every other case it returns true, including after a
     * signature check.
     */
    public boolean showAnnotationOrField(float pointX, float pointY) {
        final IAppPDFActivity viewerActivity = (IAppPDFActivity) base.getActivity();
        final PDFEditManager pdfEditManager = new PDFEditManager(viewerActivity.getIntent(), viewerActivity, viewerActivity.getController());
        if (!base.getBookSettings().pageAlign.equals(PageAlign.HEIGHT)) {
            insertXY = ((IAppPDFActivity) base.getActivity()).getInsertXY(pointX, pointY, true, 0);
        } else {
            insertXY = ((IAppPDFActivity) base.getActivity()).getInsertXYForSinglePage(pointX, pointY, true, 0);
        }
        if (null != pdfEditManager) {
            // The rest of the method treats -1 from getAnnotHandle as "no annotation here" and
            // uses it to choose between the annotation branch and the signature and form branch.
            currAnnotation = pdfEditManager.getAnnotHandle(viewerActivity.insertPageNo, insertXY[0], insertXY[1]);
        }
        Log.d("Rowan","currAnnotation:" + currAnnotation + " , " + insertXY[0] + " , " + insertXY[1]);
        boolean canFullScreen = true;
        if (currAnnotation != -1) {
            rectF = pdfEditManager.getAnnotRect(currAnnotation);
            String annotType = "";
            // 这个是业务类型
            annotType = pdfEditManager.getAnnotUnType(currAnnotation);
            // 这个是批注类型
            String annotSubType = "";
            annotSubType = pdfEditManager.getAnnotSubType(currAnnotation);
            String annotInfo = "";
            // 获取信息
            annotInfo = pdfEditManager.getAnnotInfo(currAnnotation);
            String author_Name = "";
            String file_Name = "";
            // The info string is parsed only when it is non-empty. Otherwise the author and file
            // name stay empty, and the fallbacks below supply them.
            if (!TextUtils.isEmpty(annotInfo)) {
                String[] annotInfo_array = pdfEditManager.parseAnnotInfo2String(annotInfo);
                // 作者名称
                author_Name = annotInfo_array[1];
                // 声音批注文件名称
                file_Name = annotInfo_array[2];
            }
            // 标题
            String autherString = "";
            // The author parsed from the info string wins; getAnnotAuthor is consulted only when
            // that author is empty.
            if (author_Name.equals("")) {
                // 标题
                autherString = pdfEditManager.getAnnotAuthor(currAnnotation);
            } else {
                autherString = author_Name;
            }
            Log.d("Rowan","annotSubType:" + annotSubType + "   " + "annotType:" + annotType);
            if (annotSubType.equals("Text")) {
                // 文本内容
                String textString = pdfEditManager.getAnnotContent(currAnnotation);
                // 时间
                String timeString = pdfEditManager.getAnnotCreateTime(currAnnotation);
                // An empty creation time is shown as empty, because formatDateTime is only applied
                // to a non-empty string.
                if (!timeString.equals("")) {
                    timeString = CommonMethodAndStringUtil.formatDateTime(timeString);
                }
                ((IAppPDFActivity) base.getActivity()).lockScreen();
                Annotation annotation = new Annotation();
                annotation.setAnnotHandle(currAnnotation);
                annotation.setAuthorName(autherString);
                annotation.setAnnoContent(textString);
                annotation.setCurDateTime(timeString);

                Log.d("Rowan","textString:" + textString + "  time:" + timeString + "   title:" + autherString +
                        " x0:" + rectF[0] + "    y0:" + rectF[1] + "    x1:" + rectF[2] + "   y1:" + rectF[3]);
                // In this branch a Toast warns when the note's author differs from the current
                // user, though editing is still offered. An analytics event is also recorded, and
                // the delete listener checks the looked-up handle again before it deletes.
                if (((IAppPDFActivity) base.getActivity()).isEbenT9) {
                    if (!autherString.equals(IAppPDFActivity.userName)) {
                        Toast.makeText(viewerActivity, R.string.username_different_edit, Toast.LENGTH_SHORT).show();
                    }
                    // 2_PDF查看文字注释次数
                    MobclickAgent.onEvent(viewerActivity, "OC2_PDF_TXT_READ", "2_PDF查看文字注释次数");
                    ShowAnnotContent showAnnotContent = new ShowAnnotContent(
                            viewerActivity, 400, 300, annotation);
                    showAnnotContent.show(
                            viewerActivity.getCurrentFocus(),
                            20, 20);
                    showAnnotContent.setSaveAnnotListener(new ShowAnnotContent.OnSaveAnnotListener() {
                        @Override
                        public void onAnnotSave(Annotation annotTextNew) {
                            if (IAppPDFActivity.progressBarStatus != 0) {
                                return;
                            }
                            // The handle is looked up again from insertXY with a new manager
                            // rather than taken from currAnnotation, which another tap may have
                            // changed while the dialog was open.
                            PDFEditManager pdfEditManager = new PDFEditManager(base.getActivity().getIntent(), (IAppPDFActivity) base.getActivity(), (ViewerActivityController) base);
                            currAnnotation = pdfEditManager.getAnnotHandle(viewerActivity.insertPageNo, insertXY[0], insertXY[1]);
                            pdfEditManager.updateAnnotContent(currAnnotation, annotTextNew.getAnnoContent());
                            IAppPDFActivity.isAnnotation = false;
                            currAnnotation = 0;
                            ((IAppPDFActivity) base.getActivity()).unLockScreen();
                        }
                    });
                    showAnnotContent.setDeleteAnnotListener(new ShowAnnotContent.OnDeleteAnnotListener() {
                        @Override
                        public void onAnnotDelete() {
                            // Nothing happens unless a hit was recorded. If the repeated lookup
                            // then finds nothing, the page is left as it is, but the flag and the
                            // screen lock are still released.
                            if (currAnnotation != -1) {
                                PDFEditManager pdfEditManager = new PDFEditManager(base.getActivity().getIntent(),
                                        (IAppPDFActivity) base.getActivity(), (ViewerActivityController) base);
                                currAnnotation = pdfEditManager.getAnnotHandle(viewerActivity.insertPageNo,
                                        insertXY[0], insertXY[1]);
                                Log.d("Rowan","currAnnotation:" + currAnnotation + " , " + insertXY[0] + " , " + insertXY[1]);
                                if (currAnnotation != -1) {
                                    pdfEditManager.deleteOneSignature(currAnnotation);
                                    pdfEditManager.refreshPage(viewerActivity.insertPageNo);
                                }
                                IAppPDFActivity.isAnnotation = false;
                                ((IAppPDFActivity) base.getActivity()).unLockScreen();
                            }
                        }
                    });
                    showAnnotContent.setCloseAnnotListener(new ShowAnnotContent.OnCloseAnnotListener() {
                        @Override
                        public void onAnnotClose() {
                            ((IAppPDFActivity) base.getActivity()).unLockScreen();
                            IAppPDFActivity.isAnnotation = false;
                        }
                    });
                } else {
                    ShowAnnotContent showAnnotContent = new ShowAnnotContent(
                            viewerActivity, 400, 300, annotation);
                    showAnnotContent.show(
                            viewerActivity.getCurrentFocus(),
                            20, 20);
                    showAnnotContent.setSaveAnnotListener(new com.almetix.iapppdf.company.annotations.ShowAnnotContent.OnSaveAnnotListener() {
                        @Override
                        public void onAnnotSave(Annotation annotTextNew) {
                            if (IAppPDFActivity.progressBarStatus != 0) {
                                return;
                            }
                            PDFEditManager pdfEditManager = new PDFEditManager(base.getActivity().getIntent(), (IAppPDFActivity) base.getActivity(), (ViewerActivityController) base);
                            currAnnotation = pdfEditManager.getAnnotHandle(viewerActivity.insertPageNo, insertXY[0], insertXY[1]);
                            pdfEditManager.updateAnnotContent(currAnnotation, annotTextNew.getAnnoContent());
                            IAppPDFActivity.isAnnotation = false;
                            currAnnotation = -1;
                            ((IAppPDFActivity) base.getActivity()).unLockScreen();
                        }
                    });
                    showAnnotContent.setDeleteAnnotListener(new com.almetix.iapppdf.company.annotations.ShowAnnotContent.OnDeleteAnnotListener() {
                        @Override
                        public void onAnnotDelete() {
                            if (currAnnotation != -1) {
                                PDFEditManager pdfEditManager = new PDFEditManager(base.getActivity().getIntent(), (IAppPDFActivity) base.getActivity(), (ViewerActivityController) base);
                                currAnnotation = pdfEditManager.getAnnotHandle(viewerActivity.insertPageNo, insertXY[0], insertXY[1]);
                                pdfEditManager.deleteOneSignature(currAnnotation);
                                pdfEditManager.refreshPage(viewerActivity.insertPageNo);
                                IAppPDFActivity.isAnnotation = false;
                                ((IAppPDFActivity) base.getActivity()).unLockScreen();
                            }
                        }
                    });
                    showAnnotContent.setCloseAnnotListener(new ShowAnnotContent.OnCloseAnnotListener() {
                        @Override
                        public void onAnnotClose() {
                            ((IAppPDFActivity) base.getActivity()).unLockScreen();
                            IAppPDFActivity.isAnnotation = false;
                        }
                    });
                }
            } else if (annotSubType.equals("Sound")) {
                // The sound file name comes from the first non-empty source: the name parsed from
                // the info string, then getAnnotUnType, then author plus current milliseconds plus
                // ".raw". For example, author "A" at 123 ms gives "A123.raw".
                String timeString = pdfEditManager.getAnnotCreateTime(currAnnotation);
                String fileName = "";
                if (file_Name.equals("")) {
                    fileName = pdfEditManager.getAnnotUnType(currAnnotation);
                    if (fileName.equals("")) {
                        fileName = autherString + System.currentTimeMillis() + ".raw";
                    }
                } else {
                    fileName = file_Name;
                }
                // The chosen name is reduced to a single file name so that the path built below is
                // always a direct child of the tempsounds folder.
                fileName = soundFileName(fileName);
                if (!timeString.equals("")) {
                    timeString = CommonMethodAndStringUtil.formatDateTime(timeString);
                }
                ((IAppPDFActivity) base.getActivity()).lockScreen();
                Annotation annotation = new Annotation();
                annotation.setUnType(fileName);
                annotation.setAnnotHandle(currAnnotation);
                annotation.setAuthorName(autherString);
                annotation.setAnnoContent("");
                annotation.setCurDateTime(timeString);
                // When that file already exists in tempsounds, the sound format and raw data are
                // not read, and the dialog receives only the file name through setUnType.
                // Otherwise the format values and raw data are loaded from the annotation in the
                // document.
                File afile = new File(FILEDIR_PATH + "/tempsounds/" + fileName);
                if (!afile.exists()) {
                    annotation.setSoundBitspersample(pdfEditManager
                            .getAnnotSoundBitspersample(currAnnotation));
                    annotation.setSoundChannels(pdfEditManager
                            .getAnnotSoundChannels(currAnnotation));
                    annotation.setSoundRate(pdfEditManager.getAnnotSoundRate(currAnnotation));
                    annotation.setSoundData(pdfEditManager.getAnnotSoundDataRaw(currAnnotation));
                }
                // Two cases lead to a dialog. When isEbenT9 is false and soundAnnotStyle is 1, the
                // first block opens one; when isEbenT9 is true or soundAnnotStyle is 0, the else
                // branch opens one. Any other nonzero soundAnnotStyle shows no dialog.
                if (!((IAppPDFActivity) base.getActivity()).isEbenT9
                        && ((IAppPDFActivity) base.getActivity()).soundAnnotStyle != 0) {
                    if (((IAppPDFActivity) base.getActivity()).soundAnnotStyle == 1) {
                        ShowAnnotSound showAnnotSound = new ShowAnnotSound(
                                viewerActivity, 400, 300, annotation);
                        showAnnotSound.show(
                                viewerActivity.getCurrentFocus(),
                                20, 20);
                        // Save does nothing here, because an existing sound annotation is only
                        // played or deleted, never rewritten.
                        showAnnotSound.setSaveAnnotListener(new ShowAnnotSound.OnSaveAnnotListener() {
                            @Override
                            public void onAnnotSave(Annotation annotTextNew) {
                            }
                        });
                        showAnnotSound.setDeleteAnnotListener(new ShowAnnotSound.OnDeleteAnnotListener() {
                            @Override
                            public void onAnnotDelete(String filePath) {
                                // Deleting removes the annotation found at insertXY, refreshes the
                                // page, and then removes the local audio file whose path the
                                // dialog passes, if there is one. An empty path means there is no
                                // local file.
                                if (currAnnotation != -1) {
                                    PDFEditManager pdfEditManager = new PDFEditManager(base.getActivity().getIntent(), (IAppPDFActivity) base.getActivity(), (ViewerActivityController) base);
                                    currAnnotation = pdfEditManager.getAnnotHandle(viewerActivity.insertPageNo, insertXY[0], insertXY[1]);
                                    pdfEditManager.deleteOneSignature(currAnnotation);
                                    pdfEditManager.refreshPage(viewerActivity.insertPageNo);
                                    if (!filePath.equals("")) {
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }
                                    IAppPDFActivity.isSound = false;
                                }
                                ((IAppPDFActivity) base.getActivity()).unLockScreen();
                            }
                        });
                        showAnnotSound.setCloseAnnotListener(new ShowAnnotSound.OnCloseAnnotListener() {
                            @Override
                            public void onAnnotClose(String filePath) {
                                ((IAppPDFActivity) base.getActivity()).unLockScreen();
                                IAppPDFActivity.isSound = false;
                            }
                        });
                    }
                } else {
                    if (((IAppPDFActivity) base.getActivity()).isEbenT9) {
                        // 2_PDF播放录音注释次数
                        MobclickAgent.onEvent(viewerActivity, "OC2_PDF_RECORD_PLAY", "2_PDF播放录音注释次数");
                    }
                    ShowAnnotSound showAnnotSound = new ShowAnnotSound(
                            viewerActivity, 400, 300, annotation);
                    showAnnotSound.show(
                            viewerActivity.getCurrentFocus(),
                            20, 20);
                    showAnnotSound.setSaveAnnotListener(new ShowAnnotSound.OnSaveAnnotListener() {
                        @Override
                        public void onAnnotSave(Annotation annotTextNew) {
                        }
                    });
                    // This delete listener differs from the one above: it deletes and removes the
                    // file only when the repeated lookup still finds an annotation. It unlocks the
                    // screen in every case.
                    showAnnotSound.setDeleteAnnotListener(new ShowAnnotSound.OnDeleteAnnotListener() {
                        @Override
                        public void onAnnotDelete(String filePath) {
                            if (currAnnotation != -1) {
                                PDFEditManager pdfEditManager = new PDFEditManager(base.getActivity().getIntent(), (IAppPDFActivity) base.getActivity(), (ViewerActivityController) base);
                                currAnnotation = pdfEditManager.getAnnotHandle(viewerActivity.insertPageNo, insertXY[0], insertXY[1]);
                                Log.d("Rowan","currAnnotation:" + currAnnotation + " , " + insertXY[0] + " , " + insertXY[1]);
                                if (currAnnotation != -1) {
                                    pdfEditManager.deleteOneSignature(currAnnotation);
                                    pdfEditManager.refreshPage(viewerActivity.insertPageNo);
                                    if (!filePath.equals("")) {
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }
                                }
                                IAppPDFActivity.isSound = false;
                            }
                            ((IAppPDFActivity) base.getActivity()).unLockScreen();
                        }
                    });
                    showAnnotSound.setCloseAnnotListener(new ShowAnnotSound.OnCloseAnnotListener() {
                        @Override
                        public void onAnnotClose(String filePath) {
                            ((IAppPDFActivity) base.getActivity()).unLockScreen();
                            IAppPDFActivity.isSound = false;
                        }
                    });
                }
            }
            // 文本注释和声音注释不进行全屏、底部功能条的隐藏显示
            if (annotSubType.equals("Text") || annotSubType.equals("Sound")) {
                canFullScreen = false;
            }

        } else {
            // No annotation was found under the tap, so the code looks for a signature at the same
            // point, and failing that, for a form field.
            byte[] pBuf = null;
            float pageHeight = IAppPDFActivity.actHeight;
            // The signature lookup takes y measured from the opposite edge, so the tap's y is
            // subtracted from pageHeight, the tapped page's height (set by getInsertXY above).
            long[] sigHandles = pdfEditManager.getSignatureInRect(viewerActivity.insertPageNo, insertXY[0], pageHeight - insertXY[1]);
            // In the code, -1 at index 1 means no signature was found. Index 1 is used for the
            // signature queries, while index 0 is the handle passed to setSignatureInvalid.
            if (sigHandles[1] != -1) {
                String subFilterString = pdfEditManager.getSignatureSubfilter(sigHandles[1]);
                // Only the PDF subfilter "adbe.pkcs7.detached" is checked; any other subfilter
                // just shows a Toast with its name appended.
                if (subFilterString.equals("adbe.pkcs7.detached")) {
                    int[] byteRange;
                    // In a PDF signature, ByteRange holds two offset and length pairs that cover
                    // the signed bytes around the signature contents; here four values are read
                    // and logged.
                    byteRange = pdfEditManager.getSignatureByteRange(sigHandles[1]);
                    byte[] data = pdfEditManager.getSignatureContent(sigHandles[1]);
                    Log.d("bb", "a1=" + byteRange[0] + ", a2=" + byteRange[1] + ", a3=" + byteRange[2] + ", a4=" + byteRange[3]);
                    Log.d("bb", "data len=" + data.length);

                    // The bytes named by the range are checked twice with verifySignature, once as
                    // they are and once as their SignTask digest. A result of 0 counts as success.
                    // Only when both checks fail is the signature marked invalid and the page
                    // refreshed.
                    pBuf = ((IAppPDFActivity) base.getActivity()).getByteFromRange(byteRange);
                    byte[] digestBuff = SignTask.digest(pBuf,
                            pBuf.length);
                    int res = ((IAppPDFActivity) base.getActivity()).verifySignature(pBuf, data);
                    int resDigest = ((IAppPDFActivity) base.getActivity()).verifySignature(digestBuff, data);
                    if (res != 0 && resDigest != 0) {
                        pdfEditManager.setSignatureInvalid(sigHandles[0], 1);
                        pdfEditManager.refreshPage(viewerActivity.insertPageNo);
                        Toast.makeText(viewerActivity, R.string.sealVerifyFailed, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(viewerActivity, R.string.sealVerifySuccess, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(viewerActivity, viewerActivity.getString(R.string.iAppPDFVerifyP7) + subFilterString,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                // With no annotation and no signature, the tap goes to form-field editing only
                // when isFieldEidt is set; canFullScreen becomes false only if doFormField reports
                // that it took the tap.
                Log.d("Rowan","此处没有注释！");
                if (IAppPDFActivity.isFieldEidt && ((IAppPDFActivity) base.getActivity()).doFormField(pointX, pointY)) {
                    canFullScreen = false;
                }
            }
        }
        return canFullScreen;
    }

    /**
     * Keeps only the last path component. "a/b/rec.raw" gives "rec.raw". An empty name, ".", or
     * "..", for instance from "x/..", is replaced by current milliseconds plus ".raw".
     */
    private static String soundFileName(String name) {
        String baseName = new File(name).getName();
        if (baseName.isEmpty() || baseName.equals(".") || baseName.equals("..")) {
            return System.currentTimeMillis() + ".raw";
        }
        return baseName;
    }

    /**
     * Starts a new sound note at a tap. It locks the screen, resolves the page point and opens an
     * empty recording dialog. Saving inserts the recorded file on insertPageNo at insertXY, and
     * closing deletes any recording the dialog produced and unlocks the screen.
     */
    public void addSound(float pointX, float pointY) {
        final PDFEditManager pdfEditManager = new PDFEditManager(base.getActivity().getIntent(), (IAppPDFActivity) base.getActivity(), (ViewerActivityController) base);
        ((IAppPDFActivity) base.getActivity()).lockScreen();
        if (!base.getBookSettings().pageAlign.equals(PageAlign.HEIGHT)) {
            insertXY = ((IAppPDFActivity) base.getActivity()).getInsertXY(pointX, pointY, true, 0);
        } else {
            insertXY = ((IAppPDFActivity) base.getActivity()).getInsertXYForSinglePage(pointX, pointY, true, 0);
        }
        Log.v("Rowan", "addSound pos = " + insertXY[0] + ", " + insertXY[1]);
        // The author is taken once, when the dialog opens, and the save listener passes this
        // captured value rather than the author from the dialog's result.
        final String autherString = IAppPDFActivity.userName;
        Annotation annotation = new Annotation();
        annotation.setAuthorName(autherString);
        // The file name starts empty; the save listener builds the file path from tempsounds plus
        // the unType that the dialog returns.
        annotation.setUnType("");
        // This uses the same style selection as for opening a sound annotation: a dialog appears
        // only when soundAnnotStyle is 1 outside isEbenT9, or in the else branch.
        if (!((IAppPDFActivity) base.getActivity()).isEbenT9
                && ((IAppPDFActivity) base.getActivity()).soundAnnotStyle != 0) {
            if (((IAppPDFActivity) base.getActivity()).soundAnnotStyle == 1) {
                ShowAnnotSound showAnnotSound = new ShowAnnotSound(
                        base.getActivity(), 400, 300, annotation);
                showAnnotSound.show(
                        base.getActivity().getCurrentFocus(),
                        20, 20);
                showAnnotSound.setSaveAnnotListener(new ShowAnnotSound.OnSaveAnnotListener() {
                    @Override
                    public void onAnnotSave(Annotation annotTextNew) {
                        // While progressBarStatus is nonzero nothing is inserted, and the screen
                        // stays locked by this listener.
                        if (IAppPDFActivity.progressBarStatus != 0) {
                            return;
                        }
                        // The temp file path and the dialog's sound data are passed together with
                        // the fixed values 22050, 2 and 16, whatever the recording's own settings
                        // are.
                        pdfEditManager.insertSoundByPosNew(FILEDIR_PATH + "/tempsounds/" + annotTextNew.getUnType(),
                                ((IAppPDFActivity) base.getActivity()).insertPageNo,
                                insertXY[0], insertXY[1], autherString, annotTextNew.getSoundData(), 22050, 2, 16);
                        ((IAppPDFActivity) base.getActivity()).unLockScreen();
                        IAppPDFActivity.isSound = false;
                    }
                });
                // Closing without saving discards the recording. The screen is unlocked first, and
                // then the file at the given path, if any, is deleted.
                showAnnotSound.setCloseAnnotListener(new ShowAnnotSound.OnCloseAnnotListener() {
                    @Override
                    public void onAnnotClose(String filePath) {
                        ((IAppPDFActivity) base.getActivity()).unLockScreen();
                        if (!filePath.equals("")) {
                            File file = new File(filePath);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                        IAppPDFActivity.isSound = false;
                    }
                });
                // A sound that has not been inserted has nothing to delete, so the delete button
                // is hidden.
                showAnnotSound.setDeleteBtnGone();
            }
        } else {
            // This mirrors the first block: the same save and close behaviour, plus a debug log of
            // the returned file name before the progress check.
            ShowAnnotSound showAnnotSound = new ShowAnnotSound(
                    (IAppPDFActivity) base.getActivity(), 400, 300, annotation);
            showAnnotSound.show(
                    base.getActivity().getCurrentFocus(),
                    20, 20);
            showAnnotSound.setSaveAnnotListener(new ShowAnnotSound.OnSaveAnnotListener() {
                @Override
                public void onAnnotSave(Annotation annotTextNew) {
                    Log.d("sound","annotTextNew.getUnType() : " + annotTextNew.getUnType());
                    if (IAppPDFActivity.progressBarStatus != 0) {
                        return;
                    }
                    pdfEditManager.insertSoundByPosNew(FILEDIR_PATH + "/tempsounds/" + annotTextNew.getUnType(),
                            ((IAppPDFActivity) base.getActivity()).insertPageNo,
                            insertXY[0], insertXY[1], autherString, annotTextNew.getSoundData(), 22050, 2, 16);
                    ((IAppPDFActivity) base.getActivity()).unLockScreen();
                    IAppPDFActivity.isSound = false;
                }
            });
            showAnnotSound.setCloseAnnotListener(new ShowAnnotSound.OnCloseAnnotListener() {
                @Override
                public void onAnnotClose(String filePath) {
                    ((IAppPDFActivity) base.getActivity()).unLockScreen();
                    if (!filePath.equals("")) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    IAppPDFActivity.isSound = false;
                }
            });
            // The delete button is hidden here too, so only save or close can end this dialog.
            showAnnotSound.setDeleteBtnGone();
        }
    }
}
