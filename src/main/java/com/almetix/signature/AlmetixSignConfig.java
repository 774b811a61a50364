/*
 * Shows a popup where the user picks a pen type, colour and maximum stroke width for one or two
 * AlmeTixView signature views, and keeps those choices in the "pen_info" SharedPreferences. Every
 * constructor opens the preferences, so reads and writes work before any window is built.
 * showSettingWindow inflates the panel through createSettingView, which loads the stored type,
 * colour and size, clamps the size to the range for that type, and wires the seek bar, colour grid
 * and type grid. Those listeners only change the shared fields penType, penColor and penSize and
 * the preview. The close button pushes the fields to the views and saves them under both the
 * shared keys and the per-type keys.
 */
package com.almetix.signature;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.almetix.kinggridsign.AlmeTixView;

public class AlmetixSignConfig {
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	
	private Context context;
	private AlmeTixView signView;
	private AlmeTixView secondSignView;
	private Resources resources;
	private String packageName;

	private PopupWindow settingWindow;
	/**
	 * Colour currently picked in the panel; written to the views and preferences only when the
	 * close button is pressed.
	 */
	private int penColor;
	/**
	 * Width picked in the panel, in seek-bar units before the scale division; always within
	 * minPenSize to minPenSize + penSettingProgress once the panel is built.
	 */
	private float penSize;
	private int penType = BALL_PEN_TYPE;
	private static final int BALL_PEN_TYPE = 0;
	private static final int BRUSH_PEN_TYPE = 1;
	private static final int PENCIL_PEN_TYPE = 2;
	private static final int WATER_PEN_TYPE = 3;
	/**
	 * The three key fields below can be replaced by non-empty names passed to a constructor; an
	 * empty or null name keeps these defaults.
	 */
	private String penMaxSizeKey = "penMaxSize";//保存 绘笔最大值key
	private String penColorKey = "penColor";//保存 绘笔颜色 key
	private String penTypeKey = "penType";//保存 绘笔类型 key

	private final int defaultProgress = 10;
	/**
	 * Lower bound of the width range for the current pen type, copied from one of the four
	 * minimums below whenever the type is loaded or changed.
	 */
	private int minPenSize;	//当前绘笔的最小值
	private final int brushMinSize = 70;
	private final int ballMinSize = 2;
	private final int pencilMinSize = 5;
	private final int waterMinSize = 30;
	private String penName = "";
	/**
	 * Length of the width range and the seek bar maximum; stays at defaultProgress (10) unless a
	 * constructor or setPenSettingProgress changes it.
	 */
	private int penSettingProgress = defaultProgress;
	/**
	 * Divisor applied to the width sent to the main view; stored widths are saved before this
	 * division.
	 */
	private float scale = 1f;

	/**
	 * The width and height arguments are not stored; only the key names, progress and scale change
	 * the defaults.
	 */
	public AlmetixSignConfig(Context mContext,
			AlmeTixView almeTixView, AlmeTixView secondAlmeTixView,
			String penMaxSizeName, String penColorName, String penTypeName,
			int width, int height, int progress, float scale) {
		this.context = mContext;
		this.signView = almeTixView;
		this.secondSignView = secondAlmeTixView;
		
		if (!TextUtils.isEmpty(penMaxSizeName))
			penMaxSizeKey = penMaxSizeName;
		if (!TextUtils.isEmpty(penColorName))
			penColorKey = penColorName;
		if (!TextUtils.isEmpty(penTypeName))
			penTypeKey = penTypeName;
		this.penSettingProgress = progress;
		this.scale = scale;
		initPreferences();
	}

	/**
	 * Keeps penSettingProgress at its default of 10 and scale at 1.
	 */
	public AlmetixSignConfig(Context mContext,
			AlmeTixView almeTixView, String penMaxSizeName,
			String penColorName, String penTypeName, int width, int height) {
		this.context = mContext;
		this.signView = almeTixView;
		if (!TextUtils.isEmpty(penMaxSizeName))
			penMaxSizeKey = penMaxSizeName;
		if (!TextUtils.isEmpty(penColorName))
			penColorKey = penColorName;
		if (!TextUtils.isEmpty(penTypeName))
			penTypeKey = penTypeName;
		initPreferences();
	}
	
	public AlmetixSignConfig(Context mContext,
			AlmeTixView almeTixView, String penMaxSizeName,
			String penColorName, String penTypeName, int width, int height, int progress) {
		this.context = mContext;
		this.signView = almeTixView;
		if (!TextUtils.isEmpty(penMaxSizeName))
			penMaxSizeKey = penMaxSizeName;
		if (!TextUtils.isEmpty(penColorName))
			penColorKey = penColorName;
		if (!TextUtils.isEmpty(penTypeName))
			penTypeKey = penTypeName;
		this.penSettingProgress = progress;
		initPreferences();
	}
	
	/**
	 * Leaves both views null, so closing the panel only saves to the preferences.
	 */
	public AlmetixSignConfig(Context mContext) {
		this.context = mContext;
		initPreferences();
	}
	
	/**
	 * The popup size comes from the arguments, while its content wraps; context must be an
	 * Activity because its decor view anchors the window.
	 */
	public void showSettingWindow(int width, int height) {
		View view = createSettingView(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		settingWindow = new PopupWindow(view, width, height);
		settingWindow.setFocusable(true);
		// Focusable with outside touches disabled, so the panel stays open until the close button
		// dismisses it.
		settingWindow.setOutsideTouchable(false);
		settingWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);  
	}
	
	/**
	 * Must run before any get or save method, since they all use prefs or prefsEditor without
	 * checks.
	 */
	private void initPreferences() {
		prefs = context.getSharedPreferences("pen_info", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
	}

	/**
	 * Per-type keys keep a separate colour and width for each pen, so switching type in the grid
	 * restores that pen's last saved values.
	 */
	private String brushSizeKey = "brushPenSize";
	private String brushColorKey = "brushPenColor";
	private String ballSizeKey = "ballPenSize";
	private String ballColorKey = "ballPenColor";
	private String pencilSizeKey = "pencilPenSize";
	private String pencilColorKey = "pencilPenColor";
	private String waterSizeKey = "waterPenSize";
	private String waterColorKey = "waterPenColor";
	
	/**
	 * Also fills resources and packageName, which ImageAdapter and ColorAdapter read, so both
	 * adapters must be created only after these first lines run.
	 */
	private View createSettingView(int mWidth, int mHeight) {
		resources = context.getResources();
		packageName = context.getPackageName();
		
		// Views and strings are looked up by name at runtime, so the host app must define these
		// resource names or the ids come back as 0.
		int pensettingId = resources.getIdentifier("pensetting", "layout", packageName);
		int widthID = resources.getIdentifier("width", "id", packageName);
		int seeksetID = resources.getIdentifier("seekset", "id", packageName);
		int textshowID = resources.getIdentifier("textshow", "id", packageName);
		int btn_close_settingID = resources.getIdentifier("btn_close_setting", "id", packageName);
		
		final View settingView = LayoutInflater.from(context).inflate(pensettingId, null);
		final TextView width_textView = (TextView) settingView.findViewById(widthID);
		final SeekBar seekBar = (SeekBar) settingView.findViewById(seeksetID);
		final TextView lineshow = (TextView) settingView.findViewById(textshowID);
		Button closeWindowButton = (Button) settingView.findViewById(btn_close_settingID);
		
		// The seek bar counts steps above the minimum, so progress 0 means minPenSize and progress
		// penSettingProgress means the top of the range.
		seekBar.setMax(penSettingProgress);
		//在values目录中的strings.xml中增加<string name="penwidth">字段，用来动态显示标题。
		int penWidthId = resources.getIdentifier("penwidth", "string", packageName);
		int brushPenId = resources.getIdentifier("brushpen", "string", packageName);
		int ballPenId = resources.getIdentifier("ballpen", "string", packageName);
		int pencilId = resources.getIdentifier("pencil", "string", packageName);
		int waterPenId = resources.getIdentifier("waterpen", "string", packageName);
		
		final String penWidth = context.getString(penWidthId);
		final String brushPen = context.getString(brushPenId);
		final String ballPen = context.getString(ballPenId);
		final String pencil = context.getString(pencilId);
		final String waterPen = context.getString(waterPenId);
		
		// The first display uses the shared keys, not the per-type keys the type grid reads later.
		int color = getPenColorFromXML(penColorKey);
		int penSize = (int) getPenMaxSizeFromXML(penMaxSizeKey);
		penType = getPenTypeFromXML(penTypeKey);
		
		// Any stored type other than brush, pencil or water falls back to the ball pen's minimum
		// and label.
		switch (penType) {
		case BRUSH_PEN_TYPE:
			minPenSize = brushMinSize;
			penName = brushPen;
			break;
		case PENCIL_PEN_TYPE:
			minPenSize = pencilMinSize;
			penName = pencil;
			break;
		case WATER_PEN_TYPE:
			minPenSize = waterMinSize;
			penName = waterPen;
			break;

		default:
			minPenSize = ballMinSize;
			penName = ballPen;
			break;
		}
		
		// Example with the ball pen and progress 10: the default 31.949999f casts to 31 and is
		// capped at 2 + 10 = 12; for the brush pen the same 31 is raised to the minimum of 70.
		penSize = penSize < minPenSize ? minPenSize : penSize;
		penSize = penSize > minPenSize + penSettingProgress ? minPenSize + penSettingProgress : penSize;

		width_textView.setText(penName + penWidth + penSize);
		// With the ball pen example the size 12 gives progress 10; the brush example gives
		// progress 0.
		seekBar.setProgress(penSize - minPenSize);
		
		lineshow.setBackgroundColor(color);
		
		// Nothing is applied or saved until this button is pressed; the seek bar and grids only
		// change fields and the preview.
		closeWindowButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(settingWindow != null){
					//设置笔的颜色
					if (signView != null) {
					signView.setPenColor(penColor);
					// Example: width 12 with scale 2 sends 6 to the view, while 12 is what gets
					// saved.
					signView.setPenSize(AlmetixSignConfig.this.penSize / scale);//设置笔的最大线宽
					signView.setPenType(penType);
					}
											
					// The second view receives type and colour but no width.
					if (secondSignView != null) {
						secondSignView.setPenType(penType);
						secondSignView.setPenColor(penColor);
					}
					// 保存 当前笔选择的颜色和最大笔宽。
					savePenType(penType);
					savePenColor(penColor);
					saveMaxPenSize(AlmetixSignConfig.this.penSize);
					savePenSettings();

					settingWindow.dismiss();
				}
			}
		});

		
		// The preview bar's height tracks the width divided by 1.5, truncated: 12 gives 8 and 70
		// gives 46.
		final RelativeLayout.LayoutParams linearParams =(RelativeLayout.LayoutParams) lineshow.getLayoutParams(); 
		linearParams.height = (int) ((double)penSize / 1.5);
		lineshow.setLayoutParams(linearParams);

		// Fields are set only after the initial clamp, so closing without touching anything saves
		// the clamped values.
		penColor = color;
		this.penSize = penSize;
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar arg0) {
			}

			public void onStartTrackingTouch(SeekBar arg0) {
			}
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				// The new progress is turned back into a width by adding minPenSize; minPenSize is
				// read at call time, so it follows type changes made in the type grid.
				linearParams.height = (int) ((double)(arg1+minPenSize) / 1.5);
				lineshow.setLayoutParams(linearParams);

				AlmetixSignConfig.this.penSize = arg1 + minPenSize;
				width_textView.setText(penName + penWidth + (arg1+minPenSize));
			}
		});
		
		

		int pen_color_selectorID = resources.getIdentifier("pen_color_selector", "id", packageName);
		// A colour that is not in PEN_COLORS, such as the Color.BLACK default, gives -1, which
		// matches no position, so no cell is highlighted.
		int selectId = findColorIndex(penColor);
		final GridView penColor_gridView = (GridView) settingView.findViewById(pen_color_selectorID);
        final ColorAdapter colorAdapter = new ColorAdapter(context, selectId);
        penColor_gridView.setAdapter(colorAdapter);
        penColor_gridView.requestFocus();
        penColor_gridView.setSelection(selectId);
        // Tapping a cell moves the highlight, updates penColor and recolours the preview.
        penColor_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				colorAdapter.setColorId(arg2);
				colorAdapter.notifyDataSetChanged();
				penColor = PEN_COLORS[arg2];
				lineshow.setBackgroundColor(penColor);
			}
        });
        // Selection changes, such as those from focus navigation, also update penColor but do not
        // move the adapter's highlight.
        penColor_gridView.setOnItemSelectedListener(new GridView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				penColor = PEN_COLORS[arg2];
				lineshow.setBackgroundColor(penColor);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
        });
        
		int pen_type_selectorID = resources.getIdentifier("pen_type_selector", "id", packageName);
        GridView penType_gridView = (GridView) settingView.findViewById(pen_type_selectorID);
        // The grid position is used directly as the pen type, so the drawable order in
        // ImageAdapter must match the type constants 0 to 3.
        final ImageAdapter imageAdapter = new ImageAdapter(context, penType);
        penType_gridView.setAdapter(imageAdapter);
        penType_gridView.requestFocus();
        penType_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				int color = 0;
				int penSize = 0;
				// Loads the colour and width saved for the chosen pen, not the shared keys; a pen
				// never saved gets Color.BLACK and the size default, then the clamp below.
				penType = arg2;
				switch (penType) {
				case BRUSH_PEN_TYPE:
					minPenSize = brushMinSize;
					penName = brushPen;
					color = getPenColorFromXML(brushColorKey);
					penSize = (int) getPenMaxSizeFromXML(brushSizeKey);
					break;
				case PENCIL_PEN_TYPE:
					minPenSize = pencilMinSize;
					penName = pencil;
					color = getPenColorFromXML(pencilColorKey);
					penSize = (int) getPenMaxSizeFromXML(pencilSizeKey);
					break;
				case WATER_PEN_TYPE:
					minPenSize = waterMinSize;
					penName = waterPen;
					color = getPenColorFromXML(waterColorKey);
					penSize = (int) getPenMaxSizeFromXML(waterSizeKey);
					break;

				default:
					minPenSize = ballMinSize;
					penName = ballPen;
					color = getPenColorFromXML(ballColorKey);
					penSize = (int) getPenMaxSizeFromXML(ballSizeKey);
					break;
				}
				imageAdapter.setPenTypeImage(penType);

				// Same clamp as the first load, now using the new type's minimum, so the seek bar
				// and preview stay inside the range.
				penSize = penSize < minPenSize ? minPenSize : penSize;
				penSize = penSize > minPenSize + penSettingProgress ? minPenSize + penSettingProgress : penSize;

				width_textView.setText(penName + penWidth + penSize);
				linearParams.height = (int) ((double)penSize / 1.5);
				lineshow.setLayoutParams(linearParams);
				
				seekBar.setProgress(penSize - minPenSize);
				AlmetixSignConfig.this.penSize = penSize;
				penColor = color;
				// The highlight and grid selection follow the loaded colour; a colour outside the
				// palette leaves no cell highlighted.
				int colorId = findColorIndex(penColor);
				penColor_gridView.setSelection(colorId);
				colorAdapter.setColorId(colorId);
				lineshow.setBackgroundColor(penColor);
			}
        });
        
		return settingView;
	}

	/**
	 * Picks the per-type keys from penType; a type outside 0 to 3 saves nothing here.
	 */
	private void savePenSettings() {
		switch (penType) {
		case BALL_PEN_TYPE:
			savePenColor(ballColorKey, penColor);
			savePenSize(ballSizeKey, penSize);
			break;
		case BRUSH_PEN_TYPE:
			savePenColor(brushColorKey, penColor);
			savePenSize(brushSizeKey, penSize);
			break;
		case PENCIL_PEN_TYPE:
			savePenColor(pencilColorKey, penColor);
			savePenSize(pencilSizeKey, penSize);
			break;
		case WATER_PEN_TYPE:
			savePenColor(waterColorKey, penColor);
			savePenSize(waterSizeKey, penSize);
			break;

		default:
			break;
		}
	}
	
	/**
	 * 保存 ==> 笔颜色
	 * @param name 不同类型笔的key
	 * @param color
	 */
	private void savePenColor(String name, int color) {
		// Each save commits at once and synchronously, so several saves in a row cause several
		// separate writes.
		prefsEditor.putInt(name, color);
		prefsEditor.commit();
	}
	
	/**
	 * 保存 ==> 笔颜色
	 * @param color
	 */
	private void savePenColor(int color) {
		prefsEditor.putInt(penColorKey, color);
		prefsEditor.commit();
	}
	
	/**
	 * 保存 ==> 每支笔最大的值
	 * @param name 不同类型笔的key
	 * @param maxSize
	 */
	private void savePenSize(String name, float maxSize) {
		prefsEditor.putFloat(name, maxSize);
		prefsEditor.commit();
	}
	
	/**
	 * 保存 ==> 当前笔最大的值
	 * @param penMaxSize
	 */
	private void saveMaxPenSize(float penMaxSize) {
		prefsEditor.putFloat(penMaxSizeKey, penMaxSize);
		prefsEditor.commit();
	}
	
	/**
	 * 保存 ==> 当前笔类型
	 * @param penType
	 */
	private void savePenType(int penType) {
		prefsEditor.putInt(penTypeKey, penType);
		prefsEditor.commit();
	}
	
	/**
	 * 获取 ==> 当前笔颜色
	 * @param penColorName
	 */
	public int getPenColorFromXML(String penColorName) {
		// Returns Color.BLACK when the key has never been written.
		return prefs.getInt(penColorName, Color.BLACK);
	}
	
	/**
	 * 获取 ==> 当前笔最大值
	 * @param penMaxSizeName
	 */
	public float getPenMaxSizeFromXML(String penMaxSizeName) {
		// Returns 31.949999f when the key is absent; callers cast it to int and clamp it to the
		// current pen's range.
		return prefs.getFloat(penMaxSizeName, 31.949999f);
	}
	
	/**
	 * 获取 ==> 当前绘笔类型
	 * @param penTypeName
	 */
	public int getPenTypeFromXML(String penTypeName) {
		// With no stored type the ball pen is used.
		return prefs.getInt(penTypeName, BALL_PEN_TYPE);
	}

	/**
	 * Takes effect the next time the panel is built, since the seek bar maximum and the clamps
	 * read it then.
	 */
	public void setPenSettingProgress(int penSettingProgress) {
		this.penSettingProgress = penSettingProgress;
	}

	/**
	 * Linear search with an exact int match, so a colour differing only in alpha or one channel
	 * returns -1.
	 */
	private int findColorIndex(int color) {
		if (PEN_COLORS == null || PEN_COLORS.length == 0) {
			return -1;
		}
		for (int i = 0; i < PEN_COLORS.length; ++i) {
			if (color == PEN_COLORS[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Supplies the four pen-type icons to the type grid and draws the selected one with the
	 * "my_background" drawable.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context context;
		private int selectedType;

		private int ballDrawableId;
		private int brushDrawableId;
		private int pencilDrawableId;
		private int waterDrawableId;
		
		private Integer[] drawableIds;

        /**
         * Reads the outer resources and packageName fields, which are set only by
         * createSettingView.
         */
        public ImageAdapter(Context context, int selectedType) {
    		ballDrawableId = resources.getIdentifier("ballpen", "drawable", packageName);
    		brushDrawableId = resources.getIdentifier("brushpen", "drawable", packageName);
    		pencilDrawableId = resources.getIdentifier("pencil", "drawable", packageName);
    		waterDrawableId = resources.getIdentifier("waterpen", "drawable", packageName);
    		drawableIds = new Integer[] {
    				ballDrawableId, 
    				brushDrawableId, 
    				pencilDrawableId, 
    				waterDrawableId };

        	this.context = context;
            this.selectedType = selectedType;
        }
        
        /**
         * Refreshes the grid so the highlight moves to the new type.
         */
        public void setPenTypeImage(int type) {
        	selectedType = type;
        	notifyDataSetChanged();
        }

        public int getCount() {
            return drawableIds.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled views are reused, so the background is always reset: selected cells get the
         * highlight and others get 0, which clears it.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(context);
                imageView.setLayoutParams(new GridView
                        .LayoutParams(
                		GridView.LayoutParams.WRAP_CONTENT,
                		GridView.LayoutParams.WRAP_CONTENT));
                imageView.setAdjustViewBounds(false);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(8, 8, 8, 8);
            } else {
                imageView = (ImageView)convertView;
            }
            imageView.setImageResource(drawableIds[position]);
            if (position == selectedType) {
            	int backgroundColorId = resources.getIdentifier("my_background", "drawable", packageName);
    			imageView.setBackgroundResource(backgroundColorId);
            } else {
    			imageView.setBackgroundResource(0);
            }
            return imageView;
        }

    }// end ImageAdapter
	
	/**
	 * The colour grid shows this palette in this order; positions from the grid index it directly,
	 * so the grid and ColorAdapter.getCount must stay in step.
	 */
	private static final int [] PEN_COLORS = new int [] {
		Color.argb(0xff, 44, 152, 140),
		Color.argb(0xff, 48, 115, 170),
		Color.argb(0xff, 139, 26, 99),
		Color.argb(0xff, 112, 101, 89),
		Color.argb(0xff, 40, 36, 37),

		Color.argb(0xff, 226, 226, 226),
		Color.argb(0xff, 219, 88, 50),
		Color.argb(0xff, 129, 184, 69),
		
		Color.argb(0xff, 255, 0, 0),
		Color.argb(0xff, 0, 255, 0)
	};
	
    /**
     * Fills the colour grid with one swatch per palette entry and marks the cell whose position
     * equals selectedId.
     */
    public class ColorAdapter extends BaseAdapter {
        private Context context;

        private int selectedId;

        public ColorAdapter(Context context, int id) {
        	this.context = context;
        	selectedId = id;
        }
        
        /**
         * Refreshes the grid right away; -1 clears every highlight.
         */
        public void setColorId(int id) {
        	selectedId = id;
            notifyDataSetChanged();
        }

        public int getCount() {
            return PEN_COLORS.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * New cells inflate the "pencolor" layout once and keep their ImageView in a ColorHolder
         * tag, so recycled cells skip the id lookup.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ColorHolder holder = null;
            if (convertView == null) {
            	
        		int pencolor_layout = resources.getIdentifier("pencolor", "layout", packageName);
                convertView = LayoutInflater.from(context).inflate(pencolor_layout, null);

                holder = new ColorHolder();
                
        		int pencolorID = resources.getIdentifier("pen_color", "id", packageName);
                holder.image = (ImageView) convertView.findViewById(pencolorID);
                convertView.setTag(holder);
            } else {
                holder = (ColorHolder) convertView.getTag();
            }

            holder.image.setImageDrawable(new ColorDrawable(PEN_COLORS[position]));
            // As in ImageAdapter, the background is reset for cells that are not selected, because
            // a recycled cell may still carry the highlight.
            if (position == selectedId) {
            	int backgroundColorId = resources.getIdentifier("my_background", "drawable", packageName);
                convertView.setBackgroundResource(backgroundColorId);
            } else {
                convertView.setBackgroundResource(0);
            }
            return convertView;
        }
    }// end ColorAdapter
    
    /**
     * Cache for a colour cell's ImageView, stored as the cell's tag.
     */
    class ColorHolder {
    	ImageView image;
	}
}
