/*
 * Hosts a freehand drawing surface over a PDF page view, with a toolbar for confirm, undo, redo,
 * pen width, color and clear, and turns the finished strokes into a stamp annotation on that page.
 * The first point that lands on a page locks it: updatePageState caches inverted page and zoom
 * matrices plus scroll offsets, and cvtCoor then maps points through coordinateViewToUser using
 * that cached state. Pen color and width are read from, and written back to, shared preferences
 * under the keys "Color" and "Pen". Confirming calls saveHandwriting, which builds a PDF content
 * stream from the strokes; both children are then detached and the OK listener is notified.
 */
package com.almetix.iapppdf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sydanor.pdf.core.SPAnnotSubtype;
import com.sydanor.pdf.core.SPAnnotation;
import com.sydanor.pdf.core.SPBoxEnum;
import com.sydanor.pdf.core.SPDocument;
import com.sydanor.pdf.core.SPPage;
import com.sydanor.pdf.core.SPRect;
import com.sydanor.pdf.handwriting.SPHandwritingView;
import com.sydanor.pdf.handwriting.SPStrokeTimedPoint;
import com.sydanor.pdf.handwriting.SPTimedPoint;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.SPStringConstant;
import com.almetix.iapppdf.util.ToastUtils;

import java.util.LinkedList;

// Handwriting view that will appear over top of a page on the page view
// the user can use this to freehand draw on 
public class SPHandwritingViews extends ViewGroup { 

	private RelativeLayout rootLayout;
	private SPHandwritingView handwritingView;
	private Context context;
	/**
	 * fontButton opens the pen width dialog, and colorView shows the current pen color as a swatch
	 * and opens the color picker.
	 */
	private ImageButton confirmButton, undoButton, redoButton, fontButton, deleteButton;
	private ImageView colorView;
	public static final String LOG_TAG = "SPHandwritingViews";

	private OnClickOkListener okListener;
	private SPColorPickerDialog colorPickerDialog;
	private SeekBar widthSeekBar;
	private TextView widthTextView;
	private SPView pdfView;
	/**
	 * Defaults only; the constructor replaces both with the saved preference values.
	 */
	private int penColor = Color.BLACK;
	private int penWidth = 3;
	
	
	/**
	 * -1 until a point lands on a page; updatePageState sets it and nothing here resets it, so all
	 * strokes go to that page.
	 */
	private int pageIndex = -1;
	/**
	 * After updatePageState both hold inverses of the matrices it builds, mapping device pixels to
	 * page units and page units to PDF user space.
	 */
	private Matrix pageToUserMatrix;
	private Matrix devToPageMatrix;
	private RectF pageViewBounds;
	/**
	 * Scroll position of the PDF view relative to the locked page's top-left, captured once when
	 * the page is locked.
	 */
	private float scrollOffsetX;
	private float scrollOffsetY;
	/**
	 * Scratch buffer that transformPoint refills on every call.
	 */
	private float matrixValues[] = new float[9];

		public interface OnClickOkListener{
			void onClickOk();	
		}
		
		
		public SPHandwritingViews(Context context,SPView pdfView) {
			super(context);
			this.pdfView = pdfView;
			this.context = context;
			// Same file and keys that setPenViewColor and the width dialog write, so the last
			// chosen pen carries over to the next instance.
			SharedPreferences sharedPreferences = this.context.getSharedPreferences("com.almetix.iapppdf", Context.MODE_PRIVATE);
			
			penColor = sharedPreferences.getInt("Color", Color.BLACK );
			penWidth = sharedPreferences.getInt("Pen", 3);
			handwritingView = new SPHandwritingView(this.context);
			// The drawing surface is added first and the toolbar root second, so the toolbar draws
			// on top; initView must run before this because it creates rootLayout and the buttons
			// that the listener below uses.
			addView(handwritingView);
			initView();
			addView(rootLayout);
			handwritingView.setPenColor(penColor);
			handwritingView.setPenWidth(penWidth);
			
			// Enables the four action buttons once strokes exist and disables them on clear, and
			// routes point conversion through cvtCoor.
			handwritingView.setOnSignedListener(new SPHandwritingView.OnSignedListener(){

				public void onSigned() {
					
					confirmButton.setEnabled(true);
					undoButton.setEnabled(true);
					redoButton.setEnabled(true);
					deleteButton.setEnabled(true);
					
				}

				public void onClear() {
					confirmButton.setEnabled(false);
					undoButton.setEnabled(false);
					redoButton.setEnabled(false);
					deleteButton.setEnabled(false);
					
				}

				// Tries to lock a page only while none is locked; returns false until some point
				// has landed on a page.
				public boolean cvtCoor(PointF pt) {
					if( pageIndex < 0 ){
						updatePageState(pt);
					}
					if( pageIndex <0 ){
						return false;
					}
					return coordinateViewToUser(pt);
				}
			});
		}

		// Finds the page under the point and caches the view-to-user coordinate transforms for it
		private void updatePageState(PointF pt){
			// A negative index means no page lies under the point, and the transforms are left
			// untouched.
			pageIndex = pdfView.pageIndexFromPoint(pt.x, pt.y);
			if( pageIndex>=0 ){
				SPRect mediaBox = pdfView.getDocument().getPageBounds(pageIndex, SPBoxEnum.CROP);
				int rotate = (int)pdfView.getDocument().getPageRotate(pageIndex);  
				RectF tmpRectF= new RectF(mediaBox.llx, mediaBox.lly, mediaBox.urx, mediaBox.ury);
				// Built from the crop box with y scale -1 and the rotation negated, then inverted
				// below; buildTransformMatrix overwrites tmpRectF with the mapped bounds, which is
				// why it is set again before reuse.
				pageToUserMatrix = buildTransformMatrix(tmpRectF,1,-1,-rotate);
				
				pageViewBounds = pdfView.getPageViewBounds(pageIndex);
				
				float zoom = pdfView.getPageRealZoom(pageIndex);  
				tmpRectF.set(0,0,pageViewBounds.width(),pageViewBounds.height());
				// Zoom scale with no rotation; once inverted it divides by the zoom, e.g. zoom 2
				// turns device point (200,100) into page point (100,50).
				devToPageMatrix = buildTransformMatrix(tmpRectF,zoom,zoom,0);  
				
				// Added to touch points to make them page-relative: scrollX 500 with page left 300
				// gives 200, so a touch at x 50 becomes 250 pixels into the page.
				scrollOffsetX = pdfView.getScrollX() - pageViewBounds.left;
				scrollOffsetY = pdfView.getScrollY() - pageViewBounds.top;
				// Inverted in place; the forward matrices are not kept.
				pageToUserMatrix.invert(pageToUserMatrix);
				devToPageMatrix.invert(devToPageMatrix);  
				handwritingView.setViewZoom(zoom);
			}
		}
/**
 * Builds a full-size RelativeLayout holding a 32dp horizontal bar of six 24dp buttons, wires their
 * click handlers and paints the color swatch.
 */
public void initView(){
			
			
			rootLayout = new RelativeLayout(context);
			rootLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			LinearLayout topBarHandwriting = new LinearLayout(context);
			topBarHandwriting.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
					SPLayoutUtil.dip2px(context, 32)));
			
			topBarHandwriting.setOrientation(LinearLayout.HORIZONTAL);
			topBarHandwriting.setBackgroundDrawable(SPLayoutUtil.getBitmapDrawable(context, "top_switcher_background"));
			
			int imgBtnSize = SPLayoutUtil.dip2px(context, 24);
			confirmButton = new ImageButton(context);
			LinearLayout.LayoutParams btnLPrams = new LinearLayout.LayoutParams(
					imgBtnSize, imgBtnSize);
			// Equal weights spread the six buttons evenly across the bar's width.
			btnLPrams.weight  = 1;
			btnLPrams.gravity  = Gravity.CENTER_VERTICAL;
			confirmButton.setBackgroundDrawable(SPLayoutUtil.getImgBtnSelector());
			confirmButton.setImageDrawable(SPLayoutUtil.getBitmapDrawable(context, "c_brushescheckmark"));
			confirmButton.setLayoutParams(btnLPrams);
			
			undoButton = new ImageButton(context);
			btnLPrams = new LinearLayout.LayoutParams(
					imgBtnSize, imgBtnSize);
			btnLPrams.weight  = 1;
			btnLPrams.gravity  = Gravity.CENTER_VERTICAL;
			undoButton.setBackgroundDrawable(SPLayoutUtil.getImgBtnSelector());
			undoButton.setImageDrawable(SPLayoutUtil.getBitmapDrawable(context, "c_undo"));
			undoButton.setLayoutParams(btnLPrams);
			
			redoButton = new ImageButton(context);
			btnLPrams = new LinearLayout.LayoutParams(
					imgBtnSize, imgBtnSize);
			btnLPrams.weight  = 1;
			btnLPrams.gravity  =Gravity.CENTER_VERTICAL;
			redoButton.setBackgroundDrawable(SPLayoutUtil.getImgBtnSelector());
			redoButton.setImageDrawable(SPLayoutUtil.getBitmapDrawable(context, "c_redo"));
			redoButton.setLayoutParams(btnLPrams);
			
			
			fontButton = new ImageButton(context);
			btnLPrams = new LinearLayout.LayoutParams(
					imgBtnSize, imgBtnSize);
			btnLPrams.weight  = 1;
			btnLPrams.gravity  = Gravity.CENTER_VERTICAL;
			fontButton.setBackgroundDrawable(SPLayoutUtil.getImgBtnSelector());
			fontButton.setImageDrawable(SPLayoutUtil.getBitmapDrawable(context, "icon_font"));
			fontButton.setLayoutParams(btnLPrams);
			
			colorView = new ImageButton(context);
			btnLPrams = new LinearLayout.LayoutParams(
					imgBtnSize, imgBtnSize);
			btnLPrams.weight  = 1;
			btnLPrams.gravity  = Gravity.CENTER_VERTICAL;
			colorView.setBackgroundDrawable(SPLayoutUtil.getImgBtnSelector());
			colorView.setImageDrawable(SPLayoutUtil.getBitmapDrawable(context, "icon_color"));
			colorView.setLayoutParams(btnLPrams);
			
			deleteButton = new ImageButton(context);
			btnLPrams = new LinearLayout.LayoutParams(
					imgBtnSize, imgBtnSize);
			btnLPrams.weight  = 1;
			btnLPrams.gravity  = Gravity.CENTER_VERTICAL;
			deleteButton.setBackgroundDrawable(SPLayoutUtil.getImgBtnSelector());
			deleteButton.setImageDrawable(SPLayoutUtil.getBitmapDrawable(context, "icon_delete"));
			deleteButton.setLayoutParams(btnLPrams);

			
			topBarHandwriting.addView(confirmButton);
			topBarHandwriting.addView(undoButton);
			topBarHandwriting.addView(redoButton);
			topBarHandwriting.addView(fontButton);
			topBarHandwriting.addView(colorView);
			topBarHandwriting.addView(deleteButton);
			rootLayout.addView(topBarHandwriting);
			
					
			confirmButton.setOnClickListener(okClickListener);
			undoButton.setOnClickListener(undoClickListener);
			redoButton.setOnClickListener(new View.OnClickListener(){
				
				public void onClick(View v) {
					handwritingView.doRedoHandwriteInfo();
					
				}});
			fontButton.setOnClickListener(fontClickListener);
			colorView.setOnClickListener(colorClickListener);
			
			// Paints the swatch with the loaded color; setPenViewColor also writes that color back
			// to preferences.
			setPenViewColor(penColor);
			deleteButton.setOnClickListener(clearClickListener);
			
			confirmButton.setOnClickListener(okClickListener);
			undoButton.setOnClickListener(undoClickListener);
			redoButton.setOnClickListener(new View.OnClickListener(){
				
				public void onClick(View v) {
					handwritingView.doRedoHandwriteInfo();
					
				}});
			fontButton.setOnClickListener(fontClickListener);
			colorView.setOnClickListener(colorClickListener);
			
			setPenViewColor(penColor);
			deleteButton.setOnClickListener(clearClickListener);
			
			
		
		}

		
		/**
		 * Holds the listener that the confirm button notifies after saving.
		 */
		public void setOnClickListener(OnClickOkListener listener){
			this.okListener = listener;
		}

		/**
		 * Every child, the drawing surface and the toolbar root alike, is made visible and laid
		 * out over this view's full bounds on each pass.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {

			int count = getChildCount();
			for(int i=0;i<count;i++){
				View view = getChildAt(i);
				view.setVisibility(View.VISIBLE);
				view.layout(0,0,getWidth(),getHeight());
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int count = getChildCount();
			for(int i=0;i<count;i++){
				View view = getChildAt(i);
				// Children are measured with the same specs this view received, matching the
				// full-size layout in onLayout.
				view.measure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		/**
		 * Copies the icon_color bitmap into a mutable ARGB_8888 bitmap, fills its whole area with
		 * the color, shows it as the swatch and stores the color under "Color".
		 */
		private void setPenViewColor( int color ){
			 Bitmap muBitmap = SPLayoutUtil.getBitmap(context, "icon_color").copy(Bitmap.Config.ARGB_8888, true);
	         Bitmap newBitmap = null;
	         newBitmap  = Bitmap.createBitmap(muBitmap);
	         Canvas canvas = new Canvas(newBitmap); 
	         Paint paint = new Paint(); 
	         int w = muBitmap.getWidth(), h = muBitmap.getHeight();  
	         paint.setColor(color); 
	         canvas.drawRect(0, 0, w, h, paint);  
	          canvas.save(2);  
	          canvas.restore();
	         colorView.setImageBitmap(newBitmap);
	         
	         SharedPreferences sharedPreferences= getContext().getSharedPreferences("com.almetix.iapppdf", Context.MODE_PRIVATE); 
	         SharedPreferences.Editor prefsE = sharedPreferences.edit();
	         prefsE.putInt("Color", color);
	         // commit writes synchronously on the calling thread.
	         prefsE.commit();
		}
		
		private OnClickListener okClickListener = new OnClickListener() {
			
			public void onClick(View v)
			{
				// Saving must come first, because it reads the strokes and dirty rect from the
				// drawing view; removeViewInLayout detaches both children without requesting a
				// layout.
				saveHandwriting();
			    removeViewInLayout(rootLayout);
			    removeViewInLayout(handwritingView);
				if(okListener != null){
					okListener.onClickOk();
				}
			}
		};
		private OnClickListener undoClickListener = new OnClickListener() {
			
			
			public void onClick(View v) {
				
				handwritingView.doUndoHandwriteInfo();
				
			}
		};
		private OnClickListener colorClickListener = new OnClickListener() {

			public void onClick(View v) {
				// The picker opens on the current pen color; each change updates the field, the
				// swatch, preferences and the drawing view.
				colorPickerDialog = new SPColorPickerDialog(context, penColor, new SPColorPickerDialog.OnColorChangedListener() {
					
					public void colorChanged(int color) {
				
						penColor = color;
						setPenViewColor( color );
						handwritingView.setPenColor(penColor);
						
					
					
					}
				
				});
				colorPickerDialog.show();
			}
		};	
		
		private OnClickListener fontClickListener = new OnClickListener(){

			public void onClick(View v) {
				// Moving the seek bar only updates the label; the width is applied and saved only
				// when OK is pressed.
				SPBorderWidthDialog dialogUtil = new SPBorderWidthDialog(context,20,penWidth,SPStringConstant.SELECT_FONT+":"+penWidth,

			    SPStringConstant.SWITCH_FONT);
				AlertDialog.Builder fontDlg = dialogUtil.getDialog();
				
				widthSeekBar = dialogUtil.getSeekBar();
				widthTextView = dialogUtil.getTextView();
				
				widthSeekBar.setOnSeekBarChangeListener(widthSeekBarListener);

				fontDlg.setPositiveButton(SPStringConstant.OKAY, new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int which) {
						// Read straight from the seek bar, so a thumb released at 0 comes back as
						// 1 after onStopTrackingTouch.
						penWidth = widthSeekBar.getProgress();
				
						handwritingView.setPenWidth(penWidth);
						
						
						SharedPreferences sharedPreferences= getContext().getSharedPreferences("com.almetix.iapppdf", Context.MODE_PRIVATE); 
				         SharedPreferences.Editor prefsE = sharedPreferences.edit();
				         prefsE.putInt("Pen", penWidth);
				         prefsE.commit();

					}

				});

				fontDlg.setNegativeButton(SPStringConstant.CANCEL, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {

					}

				});
				
				fontDlg.show();
				
			}

		};
		
		private OnClickListener clearClickListener = new OnClickListener(){

			public void onClick(View v) {
				handwritingView.doClearHandwriteInfo();
				
			}

		};
		
		private SeekBar.OnSeekBarChangeListener widthSeekBarListener = new SeekBar.OnSeekBarChangeListener(){
			
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();
				// Releasing the thumb at 0 snaps it to 1, keeping a zero pen width out.
				if( progress==0 ){
					seekBar.setProgress(1);
				}
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
				int i = seekBar.getId();
				int widthSeekBarId = widthSeekBar.getId();
				if(i==widthSeekBarId){
					// Label reads the constant, a colon and the value, e.g. SELECT_FONT:5.
					widthTextView.setText(SPStringConstant.SELECT_FONT+":"+String.valueOf(seekBar.getProgress()));
				}
				
			}
			
		};
		/**
		 * Returns without changes when there are no strokes or no page is locked; otherwise it
		 * adds a Multiply-blended stamp with this appearance stream to the locked page and
		 * refreshes that page.
		 */
		void saveHandwriting(){
			LinkedList<SPStrokeTimedPoint> inkPointsList = handwritingView.getStrokes();
			if( inkPointsList.size()==0){
				return;
			}
			if( pageIndex<0 ){
				return;
			}
			RectF rectBounds = handwritingView.getDirtyRect();
			StringBuilder inkStr = new StringBuilder("");
			
			float pw = 0;
			pw = handwritingView.getPenWidth();
			// The dirty rect is padded by twice the pen width so thick stroke edges stay inside
			// the box, e.g. pen width 3 and left 10 give min x 4; the corners are reordered below
			// because conversion can reverse either axis.
			PointF pointMinF = new PointF(rectBounds.left-2.0f*pw,rectBounds.bottom+2.0f*pw);
			PointF pointMaxF = new PointF(rectBounds.right+2.0f*pw,rectBounds.top-2.0f*pw);
			pdfView.coordinateViewToUser(pageIndex, pointMinF);
			pdfView.coordinateViewToUser(pageIndex, pointMaxF);
			float fTmp = 0;
			if( pointMinF.x>pointMaxF.x ){
				fTmp = pointMinF.x;
				pointMinF.x = pointMaxF.x;
				pointMaxF.x = fTmp;
			}
			if( pointMinF.y>pointMaxF.y)
			{
				fTmp = pointMinF.y;
				pointMinF.y = pointMaxF.y;
				pointMaxF.y = fTmp;
			}

			
			int PenColor = handwritingView.getPenColor();
			float r = 0,g = 0,b = 0;
			// Channels are scaled to 0..1 as the PDF RG (stroke) and rg (fill) operators expect,
			// e.g. 255 gives 1.00 and 128 about 0.50; "1 j 1 J" selects round joins and caps.
			r = Color.red(PenColor)/255.0f;
			g = Color.green(PenColor)/255.0f;
			b = Color.blue(PenColor)/255.0f;
			inkStr.append("q\n" + SPTimedPoint.fastFormat(r,2) + " " + SPTimedPoint.fastFormat(g,2) + " " + SPTimedPoint.fastFormat(b,2));
			inkStr.append(" RG\n" + SPTimedPoint.fastFormat(r,2) + " " + SPTimedPoint.fastFormat(g,2) + " " + SPTimedPoint.fastFormat(b,2));
			inkStr.append(" rg\n 1 j 1 J\n");
			boolean bFirst = true;
			
			String strTmp = "";
			Log.d(LOG_TAG, "Save------1");
			
				try{
					for( SPStrokeTimedPoint strokeTimedPoint:inkPointsList){
						for( SPTimedPoint timedPoint : strokeTimedPoint.getTimedPoints() ){
							// a==0 starts a new stroke: the previous path is ended with S f, the
							// width is set from sp, and the path moves to this point.
							if( timedPoint.a==0 )
							{
								if( !bFirst )
									inkStr.append("S f\n");
								
								inkStr.append(timedPoint.sp);
								inkStr.append(" w\n");
								inkStr.append(timedPoint.scoor);
								inkStr.append(" m\n");
								// strTmp holds the width string of the open path so that a width
								// change can be detected.
								strTmp = timedPoint.sp;
							}else{
								// When the width changes mid-stroke, the path is drawn to this
								// point and finished, and a new path starts at the same point with
								// the new width, so the width steps join without a gap.
								if( strTmp.compareTo(timedPoint.sp)!=0 )
								{
									inkStr.append(timedPoint.scoor);
									inkStr.append(" l\nS f\n");
									inkStr.append(timedPoint.sp);
									inkStr.append(" w\n");
									inkStr.append(timedPoint.scoor);
									inkStr.append(" m\n");
									strTmp = timedPoint.sp;
								}else{

									inkStr.append( timedPoint.scoor);
									inkStr.append(" l\n");
								}
							}
							bFirst = false;
						}
					}
				} catch(OutOfMemoryError e){
					ToastUtils.showToast(context, SPStringConstant.OUT_OF_MEMORY);
					return;
				}

			// Ends the last path and restores the graphics state saved by the leading q.
			inkStr.append("S f\nQ");
				Log.d(LOG_TAG, "Save------2");
			SPDocument doc = pdfView.getDocument();
			SPPage page = doc.getPages().getPage(pageIndex);
		    if( page != null )
		    {
		   	SPAnnotation stamp = page.addAnnotation(SPAnnotSubtype.SP_ANNOT_STAMP);
		   	stamp.setBlendMode("Multiply");
			stamp.setTitle(Build.MODEL);
		   	// The box is in absolute user coordinates, and the content stream bytes form the
		   	// stamp's appearance.
		   	stamp.setFormApByAbsoluteCoordinate(pointMinF.x, pointMinF.y, pointMaxF.x, pointMaxF.y, inkStr.toString().getBytes());  
			// Releases the page handle before the document page is refreshed and the view redraws
			// it.
			page.free();
			pdfView.getDocument().refreshPage(pageIndex, false);
			pdfView.refresh(pageIndex);
		    }
				Log.d(LOG_TAG, "Save------3");
		}
		
		/**
		 * Rotates, then scales, maps the rect through that to find where it lands, then translates
		 * so the mapped top-left sits at the origin; e.g. rect (0,0,600,800) with scale (1,-1)
		 * maps to (0,-800,600,0), so the shift is (0,800) and point (0,800) ends at (0,0).
		 */
		Matrix buildTransformMatrix(RectF rect,float hdpi, float vdpi,int rotate)
		{
			Matrix ctm = new Matrix();
			Matrix ctm2 = new Matrix();
			ctm.postRotate(rotate);
			ctm2.postScale(hdpi, vdpi);
			ctm.postConcat(ctm2);
			ctm.mapRect(rect);
			ctm2.reset();
			ctm2.postTranslate(-rect.left, -rect.top);
			ctm.postConcat(ctm2);  
			ctm2.reset();
			ctm2.postScale(1,1);  
			ctm.postConcat(ctm2);
			return ctm;
		}
		/**
		 * Applies only the affine part of the 3x3 matrix, which is all the matrices built here
		 * contain; x and y are passed separately so point can be both input and output.
		 */
		public void transformPoint( Matrix m, PointF point, float x, float y)
		{
			m.getValues(matrixValues);
			point.x = x * matrixValues[0] + y * matrixValues[1] + matrixValues[2];
			point.y = x * matrixValues[3] + y * matrixValues[4] + matrixValues[5];
		}
		
		public void transformDevToPage(PointF point)
		{
			transformPoint(devToPageMatrix,point,point.x,point.y);
		}

		public void transformPageToUser(PointF point)
		{
			transformPoint(pageToUserMatrix,point,point.x,point.y);
		}
		/**
		 * Changes pt in place: view pixels become page-relative pixels through the scroll offsets,
		 * then unzoomed page units, then user space. It reads the state cached by updatePageState
		 * and always returns true.
		 */
		public boolean coordinateViewToUser(PointF pt)
		{  
			pt.x += scrollOffsetX;
			pt.y += scrollOffsetY;
			transformDevToPage(pt);
			transformPageToUser(pt);
			return true;
		}
	
}
