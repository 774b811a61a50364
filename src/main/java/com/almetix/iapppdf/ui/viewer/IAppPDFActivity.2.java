package com.almetix.iapppdf.ui.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ebensz.eink.api.PennableLayout;
import com.ebensz.util.PenUtils;
import com.almetix.iapppdf.R;
import com.almetix.iapppdf.common.settings.books.BookSettings;
import com.almetix.iapppdf.company.common.AlmetixConstant;
import com.almetix.iapppdf.company.imagecontrol.PDFEditManager;
import com.almetix.iapppdf.emdev.ui.AbstractActionActivity;
import com.almetix.iapppdf.emdev.ui.uimanager.IUIManager;
import com.almetix.kinggridsign.AlmeTixView;
import com.almetix.kinggridsign.VectorInfo;
import com.umeng.analytics.MobclickAgent;
import java.util.HashMap;

@SuppressLint("NewApi")
public class IAppPDFActivity extends AbstractActionActivity<IAppPDFActivity, ViewerActivityController> implements AlmetixConstant {

    protected Context context;

    public static int insertVertorFlag = 0;
    public static float densityCoefficient;

    public IView view;

    public PDFEditManager pdfEditManager;

    public static String companyName = "";

    public static float actWidth = 0.0f;
    public static float actHeight = 0.0f;
    public static int rotate = 0;
    public static float imagezoom = 0.0f;

    public int insertPageNo;

    public Object handwriteView;
    private RelativeLayout bottomBar;
    private View handwriteLayout; // 手写公文组件的用来容纳的一个layout,手写隐藏则这个layout就不显示，隐藏
    private PennableLayout mPennable;

    public Button btnClose;//关闭按钮
    public Button btnClear;//清除按钮
    public Button btnUndo;//撤销按钮
    public Button btnRedo;//重做按钮
    public Button btnSave;//保存按钮
    public Button btnPen;//设置按钮
    private TextView company_textView;//公司名称

    public long currAnnotation;//当前注释

    private View text_rect_options_view;// text注释矩形右上角的全局变量
    private Button delete_btn;  // text注释矩形右上角的删除图片按钮

    private LayoutInflater layoutInflater;

    MyHandler myHandler = new MyHandler(this);  //异步线程handler

    protected PopupWindow settingPopupWindow = null;

    private ViewGroup parentLayout;

    public boolean isSupportEbenT7Mode = false;   //是否支持T7电磁笔的输入模式

    public boolean isEbenT9 = false;

    public boolean isSupportImmediatelyGetVector = false;

    public boolean isUseEbenSDK = false; //此手写栏是不是用Eben库的，如果是就把View缩放移动

    private boolean onTouchPageFlag = false; //监听是否有页码跳转了

    public RelativeLayout layout_2;
    public static HashMap<Integer, Integer> pageRatotes;

    public static HashMap<Integer, RectF> pageBounds;

    private VectorInfo vectorInfo;

    /**
     * 传递必要的（获取手写数据时生成笔迹和缩放等调用的）参数
     *
     */
    public void setAlmeTixSignVectorInfoParam()
    {
        // All three conditions must hold: T7 mode is on, immediate vector capture is on, and the
        // Eben SDK is not used. Otherwise handwriteView may not be a AlmeTixView.
        if (!this.isSupportEbenT7Mode)
            return;

        if (!this.isSupportImmediatelyGetVector)
            return;

        if (this.isUseEbenSDK)
            return;

        // Page info is refreshed before the emptiness check so the static size fields match the
        // current page even when no new VectorInfo is built.
        getMuPDFInfo();
        boolean empty = ((AlmeTixView)this.handwriteView).isEmpty();
        // Vector parameters are set only while the view holds no strokes, so strokes already drawn
        // keep the geometry they were captured with.
        if (!empty)
            return;

        boolean isPageAlign_WIDTH = true;

        float zoomFactor = 1.0f;

        vectorInfo = new VectorInfo(actWidth,
                actHeight, imagezoom, zoomFactor, rotate,view.getWidth(),view.getHeight(),isPageAlign_WIDTH);
        ((AlmeTixView)this.handwriteView).setVectorParam(vectorInfo);
    }

    private float old_zoom;
    private boolean firstSetZoom = true;

    /**
     * 针对笔记滑块在放大缩小拖动进行处理
     * @param translate_x
     * @param translate_y
     * @param isThread
     */
    public void movePennable(float translate_x, float translate_y ,boolean isThread){
        // Only the Eben SDK pen layer is moved and scaled here; any other handwriting view is left
        // alone.
        if (!this.isUseEbenSDK)
            return;

        // When called off the UI thread, the same steps are posted with runOnUiThread, because the
        // pen layer's transform is a view property. Both branches must stay identical, since they
        // share old_zoom and firstSetZoom.
        if (isThread){
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mPennable != null){
                        float new_zoom = (float) getController().getZoomModel().getZoom();

                        // On the first call the baseline is taken from the current zoom, so the
                        // first scale is exactly 1 and only the move takes effect.
                        if (firstSetZoom){
                            firstSetZoom = false ;
                            old_zoom = (float) getController().getZoomModel().getZoom();
                        }

                        // Rescales the pen layer by the zoom ratio since the last call, then
                        // resets the baseline, so repeated calls apply only the change. For
                        // example, zoom going from 1.5 to 3.0 scales by 2.0, and a second call at
                        // 3.0 scales by 1.0.
                        float scale = new_zoom / old_zoom;
                        mPennable.getTransform().scale(scale,scale);

                        if (new_zoom != old_zoom){
                            old_zoom = new_zoom;
                        }

                        mPennable.getTransform().move(translate_x,translate_y);
                    }
                }
            });
        }else {
            if(mPennable != null){
                float new_zoom = (float) getController().getZoomModel().getZoom();

                if (firstSetZoom){
                    firstSetZoom = false ;
                    old_zoom = (float) getController().getZoomModel().getZoom();
                }

                float scale = new_zoom / old_zoom;
                mPennable.getTransform().scale(scale,scale);

                if (new_zoom != old_zoom){
                    old_zoom = new_zoom;
                }

                mPennable.getTransform().move(translate_x,translate_y);
            }
        }
    }

    /**
     * Copies the current page's size, rotation and zoom into the static fields that
     * setAlmeTixSignVectorInfoParam passes to VectorInfo.
     */
    private void getMuPDFInfo() {
        BookSettings bookSettings = getController().getBookSettings();
        int pageNum = bookSettings.getCurrentPage().docIndex;
        // The pageBounds and pageRatotes maps are keyed by a 1-based page number, while docIndex
        // is 0-based, hence the +1. A page missing from either map throws here, either as a null
        // RectF or when the null Integer is unboxed.
        RectF page_rectF = IAppPDFActivity.pageBounds.get(pageNum + 1);
        IAppPDFActivity.actWidth = page_rectF.right - page_rectF.left;
        IAppPDFActivity.actHeight = page_rectF.bottom - page_rectF.top;
        IAppPDFActivity.rotate = IAppPDFActivity.pageRatotes.get(pageNum + 1);
        IAppPDFActivity.imagezoom = bookSettings.getZoom();
    }


    /**
     * Same as getMuPDFInfo for a given 0-based page, but it leaves imagezoom unchanged.
     */
    public void getMuPDFPageInfo(int page_num){
        RectF page_rectF = IAppPDFActivity.pageBounds.get(page_num + 1);
        IAppPDFActivity.actWidth = page_rectF.right - page_rectF.left;
        IAppPDFActivity.actHeight = page_rectF.bottom - page_rectF.top;
        IAppPDFActivity.rotate = IAppPDFActivity.pageRatotes.get(page_num + 1);

    }

    private void initBtnView() {
        btnClose = (Button) findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCloseHandwriteInfo();
            }
        });

        btnSave = (Button) findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving runs on a worker thread and sets insertVertorFlag to 1 first. The
                // progress overlay is shown on the UI thread before the thread starts, so it is
                // already up while the save runs.
                Runnable r2 = new Runnable() {
                    public void run() {
                        insertVertorFlag = 1;
                        doSaveHandwriteInfo(true);
                    }
                };
                showVectorDialog();
                Thread thread2 = new Thread(r2);
                thread2.start();
            }
        });

        btnUndo = (Button) findViewById(R.id.btn_undo);
        btnUndo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUndoHandwriteInfo();
            }
        });

        btnRedo = (Button) findViewById(R.id.btn_redo);
        btnRedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRedoHandwriteInfo();
            }
        });

        btnClear = (Button) findViewById(R.id.btn_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClearHandwriteInfo();
            }
        });

        btnPen = (Button) findViewById(R.id.btn_pen);
        btnPen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSettingHandwriteInfo();
            }
        });

        company_textView = (TextView) findViewById(R.id.company_name);
        company_textView.setText(companyName);
        bottomBar = (RelativeLayout) findViewById(R.id.bottom);
    }

    protected void hideHandwriteView() {
        if (handwriteLayout != null && handwriteLayout.getVisibility() == View.VISIBLE) {
            handwriteLayout.setVisibility(View.GONE);
        }

    }

    /**
     * To show handwriting view.
     */
    protected void showHandwriteView() {
        if (handwriteLayout != null && handwriteLayout.getVisibility() != View.VISIBLE) {
            handwriteLayout.setVisibility(View.VISIBLE);

            // In T7 mode the on-screen toolbar is hidden and the pen settings are pushed straight
            // into the view, because input comes from the electromagnetic pen.
            if (isSupportEbenT7Mode) {
                btnClose.setVisibility(View.GONE);
                btnClear.setVisibility(View.GONE);
                btnUndo.setVisibility(View.GONE);
                btnRedo.setVisibility(View.GONE);
                btnSave.setVisibility(View.GONE);
                btnPen.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);

                float penWidth = getPenWidth();
                int penColor = getPenColor();
                int penType = getPenType();
                if (this.handwriteView != null) {

                    ((AlmeTixView)this.handwriteView).setPenColor(penColor);
                    ((AlmeTixView)this.handwriteView).setPenSize(penWidth);
                    ((AlmeTixView)this.handwriteView).setPenType(penType);

                    ((AlmeTixView)this.handwriteView).setSupportEbenT7Mode(true);
                }
            }
        }

    }

    protected void loadFieldTemplates() {


    }

    public void windowToFullScreen() {

    }

    protected void closeApplication() {
    }

    public void showVectorDialog() {
        if (isEbenT9) {
            // The overlay is inflated only once, and layout_2 acts as the "is showing" marker;
            // dismissVectorDialog clears it so the next call inflates again.
            if (layout_2 == null) {
                layout_2 = (RelativeLayout) layoutInflater.inflate(com.almetix.iapppdf.R.layout.insert_progress, null);
                parentLayout.addView(layout_2);
            }
        }
    }

    public void dismissVectorDialog() {
        if (isEbenT9) {
            parentLayout.removeView(layout_2);
            layout_2 = null;
        }
    }

    protected void jumpToPage(int pageIndex) {
        MobclickAgent.onEvent(context, "OC2_PDF_TO_PAGE", "2_PDF页跳转次数");
        getController().jumpToPage(pageIndex, 0.0f, 0.0f, false);
    }

    protected boolean isDocumentModified() {
        // The edit manager is created lazily on first use and reused afterwards.
        if (pdfEditManager == null) {
            pdfEditManager = new PDFEditManager(getIntent(), this, getController());
        }

        int code = pdfEditManager.isDocumentModified();
        Log.v("tbz", "code = " + code);
        // Any nonzero code from PDFEditManager counts as modified.
        if (code == 0)
            return false;
        else
            return true;

    }



    protected boolean saveAsDocument(String savePath) {
        if (pdfEditManager == null) {
            pdfEditManager = new PDFEditManager(getIntent(), this, getController());
        }

        int success = pdfEditManager.saveAsDocument(savePath);
        // Only -1 means failure; any other return value counts as success and triggers the
        // broadcast.
        if (success == -1)
            return false;
        else {
            //发广播，通知有新文件生成
            Intent broadIntent = new Intent("com.almetix.iapppdf.broadcast.saveaspdf");
            broadIntent.putExtra("filePath",savePath);
            // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in apps that have never been started
            // also get the new-file broadcast.
            broadIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            sendBroadcast(broadIntent);
            return true;
        }
    }

    protected void resetDeleteButton() {
        if (delete_btn != null) {
            delete_btn.setBackgroundResource(R.drawable.btn_delete);
            delete_btn.setText("");

            ViewGroup.LayoutParams param =delete_btn.getLayoutParams();
            // Copies the current size into fresh RelativeLayout params so the margins can be
            // zeroed without changing the width and height.
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(param);
            rl.setMargins(0,0,0,0);

            delete_btn.setLayoutParams(rl);
        }

    }

    protected void addEbenNoteRect(final PDFEditManager pdfEditManager, final int insertPageNoEben, final float[] rectFloat, String annotType) {
        Log.v("tbz", "addEbenNoteRect");

        // Note width and height are in document units, taken from rectFloat as {x0, y0, x1, y1},
        // and are used later to clamp a moved note inside the page.
        final float widthNote = rectFloat[2] - rectFloat[0];
        final float heightNote = rectFloat[3] - rectFloat[1];

        final float x0;
        final float y0;
        final float x1;
        final float y1;

        float[] resultRect = getScreenRectByDocumentRect(insertPageNoEben, rectFloat);
        // The screen rect is padded by 10 dp on each side, and the left and top edges are clamped
        // at 0. For example, with a density of 2 and a left edge of 15, x0 becomes 0 rather than
        // -5.
        x0 = (resultRect[0] - 10 * densityCoefficient) >= 0 ? (resultRect[0] - 10 * densityCoefficient) : 0;
        x1 = (resultRect[2] + 10 * densityCoefficient);
        y0 = (resultRect[1] - 10 * densityCoefficient) >= 0 ? (resultRect[1] - 10 * densityCoefficient) : 0 ;
        y1 = (resultRect[3] + 10 * densityCoefficient);

        Log.d("Kevin", "v_x : " + x0 + "    v_y : " + y0);

        //创建一个imageview
        ebenRect = new ImageView(context);

        if (annotType.equals("Text")) {
            ebenRect.setImageResource(R.drawable.flag_text);
        } else if (annotType.equals("Sound")) {
            ebenRect.setImageResource(R.drawable.flag_sound);
        }

        ebenRect.setLayoutParams(new FrameLayout.LayoutParams((int) Math.abs(x1 -x0), (int) Math.abs(y1 - y0)));
        ebenRect.setX(x0);
        ebenRect.setY(y0);
        parentLayout.addView(ebenRect);

        //右上角删除按钮赋值
        delete_btn.setText("");
        delete_btn.setBackgroundResource(R.drawable.btn_delete);
        // The delete button is 1.4 times the padded width and 0.8 times its height, and the
        // positioning below relies on these same factors.
        delete_btn.setLayoutParams(new RelativeLayout.LayoutParams((int)(Math.abs(x1 - x0) * 1.4),
                (int)(Math.abs( y1 - y0) * 0.8)));
        parentLayout.addView(text_rect_options_view);
        text_rect_options_view.setVisibility(View.VISIBLE);

        //点击空白处，要将笔记矩形和右上角删除按钮去除
        text_rect_options_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.v("tbz", "custom::onTouch");
                // Raw screen coordinates are compared with x0..y1, which are relative to
                // parentLayout, so the hit test assumes the layout starts at the screen origin.
                float pointX = event.getRawX(), pointY = event.getRawY();
                if (v.getVisibility() == View.VISIBLE) {
                    if ((pointX > x1) || (pointX < x0) || (pointY > y1) || (pointY < y0)) {
                        parentLayout.removeView(ebenRect);
                        parentLayout.removeView(text_rect_options_view);
                        hiddenNoteRightOptions();
                        return true;
                    }
                }
                return false;
            }
        });

        float centerX = (x1 + x0) / 2;

        Log.v("tbz", "centerX = " + centerX);
        float buttonX = 0;
        float buttonY = 0;

        Log.v("tbz", "x0 = " + x0 + " x1 = " + x1);
        // The button is centred over the note and pulled left when it would run past the view's
        // right edge. When x0 was clamped to 0, it is pinned 2 px from the left instead.
        if (x0 > 0) {
            if (Math.abs(x1 - x0) * 0.7 + centerX > view.getWidth()) {
                buttonX = (float) (view.getWidth() - Math.abs(x1 - x0) * 1.4);
            } else {
                buttonX = (float) (centerX - Math.abs(x1 - x0) * 0.7);
            }
        } else {
            buttonX = 2 ;
        }
        Log.v("tbz", "buttonX = " + buttonX);

        // If there is no room above the note (its height times 0.8, plus 10), the button goes 5 dp
        // below the note; otherwise it goes 5 dp above it.
        if (y0 - Math.abs(y1 - y0) * 0.8 - 10 < 0) {
            buttonY = y1 + 5 * densityCoefficient;
        } else {
            buttonY = (float) (y0 - 5 * densityCoefficient - Math.abs(y1 - y0) * 0.8);
        }

        Log.v("tbz", "buttonY = " + buttonY);

        delete_btn.setX(buttonX);
        delete_btn.setY(buttonY);

        ebenRect.setClickable(true);

        delete_btn.bringToFront();

        View.OnTouchListener onDragTouchListener = new View.OnTouchListener() {
            private int lastX;//上次x坐标
            private int lastY = 0;// 上次y坐标
            private int firstX; //本次拖动，第一次down的x坐标
            private int firstY; //本次拖动，第一次down的y坐标

            int top = 0;
            int bottom = 0;
            int left = 0;
            int right = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        firstX = lastX;
                        firstY = lastY;
                        break;
                    // On release the overlay is removed first, then the drop point is mapped back
                    // to page coordinates. The drop point is the original top-left shifted by the
                    // total drag distance.
                    case MotionEvent.ACTION_UP:
                        parentLayout.removeView(ebenRect);
                        parentLayout.removeView(text_rect_options_view);
                        hiddenNoteRightOptions();

                        float[] updateXY = getInsertXY(lastX + x0 - firstX, lastY + y0 - firstY, true,insertPageNoEben);
                        // A -1 x means the drop point did not map onto a page, and the annotation
                        // is left where it was.
                        if (updateXY[0] != -1) {
                            // A note can only move within its own page; dropping it on another
                            // page shows a prompt and changes nothing.
                            if (insertPageNo == insertPageNoEben) {

                                // Clamps the new origin so the whole note stays within actWidth by
                                // actHeight of the page.
                                if (updateXY[0] <= 0) {
                                    updateXY[0] = 0;
                                } else if (updateXY[0] + widthNote > actWidth) {
                                    updateXY[0] = actWidth - widthNote;
                                }

                                if (updateXY[1] <= 0) {
                                    updateXY[1] = 0;
                                } else if (updateXY[1] + heightNote > actHeight) {
                                    updateXY[1] = actHeight - heightNote;
                                }

                                pdfEditManager.updateAnnotRect(currAnnotation, insertPageNoEben, updateXY[0], updateXY[1]);
                                MobclickAgent.onEvent(context, "OC2_PDF_NOTE_MOVE", "3_PDF注释移动次数");
                            } else {
                                Toast.makeText(IAppPDFActivity.this, getString(R.string.move_note_propmt), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            return false;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int nowX = (int) event.getRawX();
                        int nowY = (int) event.getRawY();

                        // 计算偏移量
                        int moveX = nowX - lastX;
                        int moveY = nowY - lastY;
                        Log.v("tbz", "nowX = " + nowX + ", nowY = " + nowY + ", lastX = " + lastX + ", lastY = " + lastY);
                        // 在当前left、top、right、bottom的基础上加上偏移量
                        top = v.getTop() + moveY;
                        bottom = v.getBottom() + moveY;
                        left = v.getLeft() + moveX;
                        right = v.getRight() + moveX;

                        Log.v("tbz", "left = " + left + ", top = " + top + ", right = " + right + ", bottom = " + bottom);
                        // Moves the view by the delta since the last event; lastX and lastY are
                        // then reset so each move applies only its own step.
                        v.layout(left, top, right, bottom);
                        lastX = (int) event.getRawX();
                        lastY = (int) event.getRawY();
                        break;
                    default:
                        break;
                }

                // Returning false on every action leaves the event to the view's other handlers,
                // including the click handling enabled above.
                return false;
            }

        };
        ebenRect.setOnTouchListener(onDragTouchListener);
    }

    ImageView ebenRect = null;
    ImageView delete = null;

    /**
     * 显示手写工具栏、保存，取消
     *
     * @param parent
     * @param x
     * @param y
     */
    protected void showSettingView(View parent, int x, int y) {
        if (parent != null) {
            Log.d("Kevin", "setFocusable");
            settingPopupWindow.showAtLocation(parent, Gravity.CENTER, x, y);
            Log.d("Kevin", "showAtLocation");
            settingPopupWindow.update();
        }
    }

    public AlmeTixView getHandWriteView() {
        return (AlmeTixView)this.handwriteView;
    }

    @Override
    protected void onStartImpl() {
        super.onStartImpl();
    }

    @Override
    protected void onResumeImpl() {
        IUIManager.instance.onResume(this);
        if (mPennable != null) {
            mPennable.showPenIconOnTaskBar(true);

            mPennable.setStrokeColor(PenUtils.getCurrentPenColor(getPackageName()));
            mPennable.setStrokeWidth(PenUtils.getCurrentPenWidth(getPackageName()));
        }

    }

    @Override
    protected void onPauseImpl(boolean finishing) {
        IUIManager.instance.onPause(this);
        if (mPennable != null) {
            mPennable.showPenIconOnTaskBar(false);
        }
    }

    @Override
    protected void onDestroyImpl(boolean finishing) {
        view.onDestroy();
    }



    @Override
    protected void onPostCreateImpl(Bundle savedInstanceState) {
        super.onPostCreateImpl(savedInstanceState);
    }

    public Handler getHandler() {
        return myHandler;
    }

    public void setPageListenerFlag() {
        // The flag is one-way: once a page jump has been seen, it stays true.
        if (!onTouchPageFlag) {
            onTouchPageFlag = true;
        }
    }
}
