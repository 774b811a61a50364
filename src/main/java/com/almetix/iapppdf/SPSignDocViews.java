/*
 * Builds a signature-capture screen in code: a white toolbar with confirm, pen-color, pen-size and
 * clear buttons sits above a 300dp white area that hosts an SPSlate drawing surface. The pen color
 * is kept in SharedPreferences under "Color", read when the slate is created and written each time
 * the color swatch is repainted, so a chosen color survives to the next screen. On confirm, a
 * non-empty slate's vector data and used-range size go into the supplied Intent, which is passed
 * to readerViews.onExecuteSignResult. The pen-size dialog shares its seek bar and label with a
 * listener through fields, and saveDrawing can write the slate's bitmap as a PNG under the
 * pictures directory.
 */
package com.almetix.iapppdf;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sydanor.pdf.brushes.SPSlate;
import com.sydanor.pdf.viewer.SPView;
import com.almetix.iapppdf.util.SPLayoutUtil;
import com.almetix.iapppdf.util.SPStringConstant;
import com.almetix.iapppdf.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A ViewGroup with one child, rootLayout, which it measures and lays out to fill its own size.
 */
public class SPSignDocViews extends ViewGroup {
	
	public static final String LOG_TAG 				= "SPSignDocViews";
	private TextView sizeLabel;
	private SeekBar sizeSeekBar;
	private RelativeLayout rootLayout;
	private ImageButton confirmButton;
	private ImageView colorButton;
	private ImageButton fontButton;
	private ImageButton deleteButton;
	private FrameLayout slateContainer;
	
	private Context context;
	private SPView pdfView;
	private SPSlate slate; 
	private SPReaderViews readerViews;
	private Intent resultIntent;
	private SPColorPickerDialog colorDialog;
	
	/**
	 * Pen-size step shown in the size dialog. It starts at 1 and follows the seek bar while the
	 * dialog is open, even if the dialog is then cancelled.
	 */
	private int borderWidth = 1;
	private int penColor = Color.BLACK;
	/**
	 * SharedPreferences file shared by setPenViewColor and initSlate, so both read and write the
	 * same "Color" entry.
	 */
	private final String prefsName = "istylepdf";
	
	public SPSignDocViews(Context context, SPView pdfView, SPReaderViews readerViews, Intent resultIntent) {
		super(context);
		this.context = context;
		this.pdfView = pdfView;
		this.readerViews = readerViews;
		this.resultIntent = resultIntent;
		
		rootLayout = new RelativeLayout(this.context);
		rootLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		rootLayout.setBackgroundColor(Color.parseColor("#AAAAAA"));
		
		LinearLayout titleLayout = new LinearLayout(this.context);
		RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleLayout.setLayoutParams(titleLayoutParams);
		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
		titleLayout.setBackgroundColor(Color.WHITE);
		
		// confirmButton:
		int confirmBtnSize = SPLayoutUtil.dip2px(this.context, 48);
		confirmButton = new ImageButton(this.context);
		LinearLayout.LayoutParams confirmBtnParams = new LinearLayout.LayoutParams(confirmBtnSize, confirmBtnSize);
		confirmBtnParams.weight = 1;
		confirmButton.setLayoutParams(confirmBtnParams);
		confirmButton.setBackgroundDrawable(SPLayoutUtil.getImgBtnSelector());
		confirmButton.setImageDrawable(SPLayoutUtil.getBitmapDrawable(this.context, "icon_confirm"));
		// colorButton:
		int colorViewSize = SPLayoutUtil.dip2px(this.context, 24);
		colorButton = new ImageButton(this.context);
		LinearLayout.LayoutParams colorViewParams = new LinearLayout.LayoutParams(colorViewSize, colorViewSize);
		colorViewParams.weight = 1;
		colorViewParams.gravity = Gravity.CENTER_VERTICAL;
		colorButton.setLayoutParams(colorViewParams);
		colorButton.setBackgroundDrawable(SPLayoutUtil.getImgBtnSelector());
		// fontButton:
		fontButton = new ImageButton(this.context);
		LinearLayout.LayoutParams borderBtnParams = new LinearLayout.LayoutParams(confirmBtnSize, confirmBtnSize);
		borderBtnParams.weight = 1;
		fontButton.setLayoutParams(borderBtnParams);
		fontButton.setBackgroundDrawable(SPLayoutUtil.getImgBtnSelector());
		fontButton.setImageDrawable(SPLayoutUtil.getBitmapDrawable(this.context, "icon_font"));
		
		// deleteButton:
		deleteButton = new ImageButton(this.context);
		LinearLayout.LayoutParams deleteBtnParams = new LinearLayout.LayoutParams(confirmBtnSize, confirmBtnSize);
		deleteBtnParams.weight = 1;
		deleteButton.setLayoutParams(deleteBtnParams);
		deleteButton.setBackgroundDrawable(SPLayoutUtil.getImgBtnSelector());
		deleteButton.setImageDrawable(SPLayoutUtil.getBitmapDrawable(this.context, "icon_delete"));
		
		// centerLayout: 
		RelativeLayout centerLayout = new RelativeLayout(this.context);
		centerLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// The generated id lets sigTag be placed BELOW the slate container through a
		// RelativeLayout rule.
		int brushesLayoutID = SPLayoutUtil.generateViewId(); // setId
		
		slateContainer = new FrameLayout(this.context);
		RelativeLayout.LayoutParams brushesParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, SPLayoutUtil.dip2px(this.context, 300));
		brushesParams.addRule(RelativeLayout.CENTER_VERTICAL);
		slateContainer.setLayoutParams(brushesParams);
		slateContainer.setId(brushesLayoutID);
		slateContainer.setBackgroundColor(Color.WHITE);
		
		TextView sigTag = new TextView(this.context);
		RelativeLayout.LayoutParams sigTagParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		sigTagParams.addRule(RelativeLayout.BELOW, brushesLayoutID);
		sigTagParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		sigTag.setLayoutParams(sigTagParams);
		sigTag.setTextColor(Color.BLACK);
		sigTag.setText(SPStringConstant.SIGN_RECT_TIP);
		
		titleLayout.addView(confirmButton);
		titleLayout.addView(colorButton);
		titleLayout.addView(fontButton);
		titleLayout.addView(deleteButton);
		
		centerLayout.addView(slateContainer);
		centerLayout.addView(sigTag);
		
		rootLayout.addView(titleLayout);
		rootLayout.addView(centerLayout);
		
		addView(rootLayout);
		// initSlate must run after slateContainer exists, because it adds the slate to it. It must
		// also run before the lines below, which use slate and the penColor loaded from prefs.
		initSlate();
		confirmButton.setOnClickListener(confirmListener);
		colorButton.setOnClickListener(colorListener);
		// Paints the swatch with the color just restored by initSlate and writes the same value
		// back to prefs.
		setPenViewColor(penColor);
		fontButton.setOnClickListener(borderListener);
		slate.setPenColor(penColor);
		deleteButton.setOnClickListener(clearListener);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		rootLayout.layout(left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// AT_MOST lets the root use up to the full size offered, while this view claims the full
		// spec size for itself.
		rootLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		setMeasuredDimension(width, height);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	private void setPenViewColor(int color) {
		// A mutable ARGB_8888 copy of the icon is made so a Canvas can draw on it.
		Bitmap bitmap = SPLayoutUtil.getBitmap(this.context, "icon_color").copy(Bitmap.Config.ARGB_8888, true);
		Bitmap newBitmap = null;
		newBitmap = Bitmap.createBitmap(bitmap);
		Canvas canvas = new Canvas(newBitmap);
		Paint paint = new Paint();
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		paint.setColor(color);
			
		// Fills the whole bitmap, so the button shows a solid swatch of the pen color at the
		// icon's size.
		canvas.drawRect(0, 0, w, h, paint);
		canvas.save(Canvas.CLIP_SAVE_FLAG);
		canvas.restore();
		colorButton.setImageBitmap(newBitmap);
		SharedPreferences sharedPreferences = this.context.getSharedPreferences(prefsName, 0); // MODE_PRIVATE
		SharedPreferences.Editor prefsE = sharedPreferences.edit();
		prefsE.putInt("Color", color);
		// commit writes synchronously, so a later initSlate reads the new color.
		prefsE.commit();
	}
	
	private void initSlate() {
		SharedPreferences sharedPreferences = this.context.getSharedPreferences(prefsName, 0); 
		slate = new SPSlate(this.context);
		// Initial pen size. The size dialog's OK button later replaces the second argument with 6
		// × the seek bar progress.
		slate.setPenSize(1, 10);
		// Falls back to black when no color has been saved yet.
		penColor = sharedPreferences.getInt("Color", Color.BLACK);
		slate.setPenColor(penColor);
		slate.setBackgroundColor(Color.WHITE);
		slateContainer.addView(slate);
	
	}
	
	private View.OnClickListener confirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With nothing drawn, the user gets a toast and nothing is sent to readerViews.
			if (slate.isEmpty()) {
				ToastUtils.showToast(context, 	SPStringConstant.NOT_DO_SIGN);
			} else {
				v.setEnabled(false);
				String vectorData = slate.getPDFVectorData();
				RectF rc = slate.getUsedRange();
				v.setEnabled(true);
				
				// Width and height of the slate's used range go in as float extras next to the
				// vector data.
				resultIntent.putExtra("FormWidth", rc.width());
				resultIntent.putExtra("FormHeight", rc.height());
				resultIntent.putExtra("SignResult", vectorData);
				// The result code comes from the Intent's "arg0" extra, or 1000 when that extra is
				// absent. It is passed along with 0 as the second argument.
				int resultCode = resultIntent.getIntExtra("arg0", 1000);
				readerViews.onExecuteSignResult(resultCode, 0, resultIntent);
					
			}
		}
	};
	
	private View.OnClickListener colorListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A new picker is made on each click, seeded with the current penColor.
			colorDialog = new SPColorPickerDialog(context, penColor,
				new SPColorPickerDialog.OnColorChangedListener() {
				@Override
				public void colorChanged(int color) {
					// Keeps the field, the swatch icon with its stored pref, and the slate in step
					// with one another.
					penColor = color;
					setPenViewColor(color);
					slate.setPenColor(color);
				}
			});
			colorDialog.show();
		}
	};
	
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Releasing the thumb at 0 snaps it back to 1, so OK cannot set a pen size of 6 × 0.
			// For example, a release at 0 gives progress 1, and OK then sets size 6.
			if (seekBar.getProgress() == 0) {
				// CHECKSTYLE IGNORE MagicNumber FOR NEXT 1 LINE
				seekBar.setProgress(1);
			}
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			int id = seekBar.getId();
			// sizeSeekBar is the bar from the most recently opened dialog. Only that bar updates
			// the label and borderWidth.
			int sizeSeekBarId = sizeSeekBar.getId();
			if (id == sizeSeekBarId) {
				// For example, progress 3 shows SELECT_FONT + ":3" and sets borderWidth to 3.
				sizeLabel.setText(SPStringConstant.SELECT_FONT + ":" + String.valueOf(seekBar.getProgress()));
				borderWidth = seekBar.getProgress();
			}
		}
	};
	
	private View.OnClickListener borderListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// CHECKSTYLE IGNORE MagicNumber FOR NEXT 1 LINE
			SPBorderWidthDialog dialogUtil = new SPBorderWidthDialog(context, 10, borderWidth, SPStringConstant.SELECT_FONT + ":" + borderWidth, SPStringConstant.SWITCH_FONT);
			AlertDialog.Builder fontDlg = dialogUtil.getDialog();
			sizeSeekBar = dialogUtil.getSeekBar();
			sizeLabel = dialogUtil.getTextView();
			sizeSeekBar.setOnSeekBarChangeListener(seekBarListener);
			// OK sets the slate pen size to 6 × progress, so progress 3 gives 18. Cancel leaves
			// the pen size alone.
			fontDlg.setPositiveButton(SPStringConstant.OKAY, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// CHECKSTYLE IGNORE MagicNumber FOR NEXT 1 LINE
					slate.setPenSize(1, 6 * sizeSeekBar.getProgress());
				}
			});
			
			fontDlg.setNegativeButton(SPStringConstant.CANCEL, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			
			fontDlg.show();
		}
	};
	
	private View.OnClickListener clearListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			slate.clear();
		}
	};
	
	/**
	 * The overloads pass false for every flag they don't take.
	 */
	public String saveDrawing(String filename) { return saveDrawing(filename, false, false, false, false); }
	public String saveDrawing(String filename, boolean temp) { return saveDrawing(filename, temp, false, false, false); }
	public String saveDrawing(String filename, boolean temp, boolean animated, boolean share, boolean background) {
			
		// The argument passed is the inverse of temp. A null bitmap returns null before any disk
		// access.
		Bitmap localBits = slate.copyBitmap(!temp);
		if (localBits == null) return null;
		String fn = null;

		try {

			File directory = getPicturesDirectory();
			directory = new File(directory, "istylepdf");
			// Folder setup, including the .nomedia marker, happens only when the folder does not
			// exist yet. A .nomedia file is written only if temp is true.
			if (!directory.exists()) 
			{
				if (!directory.mkdirs()) 
				{
					throw new IOException("cannot create dirs: " + directory);
				}

				if (temp) 
				{
					// By Android convention, a .nomedia file keeps the media scanner from indexing
					// the folder.
					File noMediaFile = new File(directory, ".nomedia");
					if (!noMediaFile.exists()) 
					{
						new FileOutputStream(noMediaFile).write('\n');
					}
				}
			}
			
			File file = new File(directory, filename);
			OutputStream os = new FileOutputStream(file);
			// PNG is lossless, so the quality value 0 has no effect. The bitmap is recycled
			// afterwards and must not be used again.
			localBits.compress(Bitmap.CompressFormat.PNG, 0, os);
			localBits.recycle();
			os.close();
			// Holds the written file's path and is returned. It stays null if any IOException
			// occurs.
			fn = file.toString();
			
			slate.clearAnimation();
			
		}catch (IOException exception) 
		{
			// Failures are only logged, and the caller sees a null return.
			Log.e("saveDrawing:", "save: error: " + exception);
		}
		
		return fn;
	}
		
	/**
	 * API level 8 and above use the shared public Pictures folder, and older levels use a fixed
	 * path.
	 */
	@SuppressLint("SdCardPath") public File getPicturesDirectory()
	{
		File directory;
		// CHECKSTYLE IGNORE MagicNumber FOR NEXT 5 LINES
		if (Build.VERSION.SDK_INT >= 8) {
			directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		} else {
			directory = new File("/sdcard/Pictures");
		}
		return directory;
	}
}
