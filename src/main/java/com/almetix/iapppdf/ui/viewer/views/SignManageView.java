/*
 * Shows a full-screen popup with a grid of saved signature images from a commonsigns folder under
 * FILEDIR_PATH, plus buttons to draw a new signature or delete them all. The constructor builds
 * and shows the popup at once. sign_list, filled by loadSignImage in file-name order, backs both
 * the grid adapter and item clicks. Picking a saved image or saving a new one passes the file path
 * and the bitmap's pixel size to the OnSignatureListener, then dismisses the popup. The listener
 * can only be set after construction, so the popup is already showing by then.
 */
package com.almetix.iapppdf.ui.viewer.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import android.util.Log;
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

import com.almetix.iapppdf.R;
import com.almetix.iapppdf.company.common.AlmetixConstant;
import com.almetix.kinggridsign.AlmeTixView;
import com.almetix.signature.AlmeTixSignatureBase;
import com.almetix.signature.Signature_KINGGRIDSIGN;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class SignManageView implements AlmetixConstant{

	private static final String TAG = "SignManageView";
	/**
	 * Folder holding the saved signatures; the add button writes each new file here.
	 */
	private String sign_dir_path = FILEDIR_PATH+"/commonsigns/";
	private int screen_width;
	private PopupWindow mPopupWindow;
	private List<String> sign_list;
	private AlmeTixSignatureBase mSignatureWindows;

	public SignManageView(final Activity activity,final float re_Width,final int re_Color,float screenWidth,final String companyName) {
		this.screen_width = (int) screenWidth;
		//得到常用签批文件列表
		loadSignImage();
		View popop_view = LayoutInflater.from(activity).inflate(R.layout.popup_window, null);
		final GridView gridView = (GridView) popop_view.findViewById(R.id.sign_grid);
		gridView.setAdapter(new ImageAdapter(activity));
		
		Button add_btn = (Button) popop_view.findViewById(R.id.new_sign);
		add_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int width;
                int height;
                // Sizes the signature pad: 700 by 525 on screens wider than 700, otherwise the
                // screen width minus 20 with height width/1.3. For example, 480 gives 460 by 353.
                if (screenWidth > 700) {
                	width = 700;
                    height = 525;
                }else{
                	width = (int) (screenWidth-20);
                	height = (int) ((screenWidth-20)/1.3);
                }
                mSignatureWindows = new Signature_KINGGRIDSIGN(activity, width, height, companyName);
                ((AlmeTixView) mSignatureWindows.getView()).setAuthorization(activity, activity, "", "1", "", "");
                // Names the file by the current time to the second, with no extension;
                // loadSignImage later sorts these names.
                final String currentPath = sign_dir_path + DateFormat.format("yyyyMMddkkmmss", System.currentTimeMillis()).toString();
                mSignatureWindows.setFileName(currentPath);
                mSignatureWindows.setImageFormat(Bitmap.CompressFormat.JPEG);
                mSignatureWindows.setPenColor(re_Color);
                mSignatureWindows.setPenWidth(re_Width);
                mSignatureWindows.setSize(null);
                mSignatureWindows.show(activity.getCurrentFocus(), 20, 20);
                mSignatureWindows.setSignatureListener(new AlmeTixSignatureBase.OnSignatureListener() {
                    @Override
                    public void onSignatureSave(float X, float Y, float signWidth, float signHeight, float width, float height, float imagewidth, float imageheight) {
                    	if (signatureListener!=null) {
                    		// The file just saved is read back so its pixel size can be reported.
                    		Bitmap bitmap = getBitmapFromFile(new File(currentPath));
                    		signatureListener.onCloseWidndow(currentPath,bitmap.getWidth(),bitmap.getHeight());
                    	}
                        // The popup closes whether or not a listener is set.
                        if (mPopupWindow!=null) {
                            mPopupWindow.dismiss();
						}                        
                    }
                    @Override
                    public void onUseCommenSign() {
                    }
					@Override
					public void onExit() {
						
					}
                });
				
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.e("wmm", "onItemClick be called ");
				if (signatureListener!=null) {
					// Holds {width, height} of the bitmap, set by the adapter's getView.
					Integer[] tag = (Integer[]) view.getTag();
					signatureListener.onCloseWidndow(sign_list.get(position),tag[0],tag[1]);
				}
				if (mPopupWindow!=null) {
					mPopupWindow.dismiss();
				}
			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Consuming the long click keeps it from also firing onItemClick.
				return true;
			}
		});
		
		Button delete_all_btn = (Button) popop_view.findViewById(R.id.delete_all_sign);
		delete_all_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity); 
				builder.setMessage(R.string.deleteAllCustomComment);
				builder.setTitle(R.string.warmPrompt);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Deletes every file in the folder, then reloads sign_list and sets a new
						// adapter so the grid shows the empty list. Nothing happens if the folder
						// holds no files.
						File[] files = new File(sign_dir_path).listFiles();
						if (files != null && files.length>0) {
							for (int i = 0; i < files.length; i++) {
								files[i].delete();
							}
							loadSignImage();
							gridView.invalidate();
							gridView.setAdapter(new ImageAdapter(activity));
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		
		// A focusable, full-screen popup; a non-null background lets the back key and outside
		// touches dismiss it.
		mPopupWindow = new PopupWindow(popop_view, ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT,true);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Replaces sign_list with the absolute paths in the folder, sorted by name. The list is empty
	 * when the folder is missing or holds no files, since listFiles then gives null or an empty
	 * array.
	 */
	private void loadSignImage() {
		sign_list = new LinkedList<String>();
		File[] files = new File(sign_dir_path).listFiles();
		if (files != null && files.length>0) {
			Arrays.sort(files, new ComparatorByName());
			for (int i = 0; i < files.length; i++) {
				sign_list.add(files[i].getAbsolutePath());
			}
		}
	}
	
	/**
	 * Case-sensitive order by file name through String.compareTo.
	 */
	class ComparatorByName implements Comparator<File> {
		@Override
		public int compare(File f1, File f2) {	
			return f1.getName().compareTo(f2.getName());
		}
	  
		public boolean equals(Object obj) {
			return true;
		}
	}
	  
	/**
	 * Grid adapter over sign_list; each new cell is a square of half the screen width minus 5,
	 * with the image fitted to its centre.
	 */
	public class ImageAdapter extends BaseAdapter {

		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return sign_list.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new GridView.LayoutParams(screen_width/2-5, screen_width/2-5));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setBackgroundColor(Color.WHITE);
			} else {
				imageView = (ImageView) convertView;
			}
			// Every bind decodes the file from disk again and stores its pixel size in the tag for
			// onItemClick.
			Bitmap bitmap = getBitmapFromFile(new File(sign_list.get(position)));
			imageView.setImageBitmap(bitmap);
			imageView.setTag(new Integer[] {bitmap.getWidth(),bitmap.getHeight()});
			return imageView;
		}
		
	}
	
    public interface OnSignatureListener{
    	public void onCloseWidndow(String path, int width, int height);
	}

    /**
     * Reads the whole file into memory in 1000-byte chunks and decodes it with BitmapFactory,
     * which returns null if the bytes are not an image.
     */
    public static Bitmap getBitmapFromFile(File file){
		Bitmap bitmap = null;
		byte[] read_byte = null;
			if(file.exists()){ 
				try {
					FileInputStream is = new FileInputStream(file);
					ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
			        byte[] b = new byte[1000];
			        int n;
			        while ((n = is.read(b)) != -1) {
			        	baos.write(b, 0, n);
			        }
			        is.close();
			        baos.close();
			        read_byte = baos.toByteArray();
				} catch (IOException e) {
					Log.e(TAG, "getBytesFromFile=="+e.toString());
				}
		}
			bitmap = BitmapFactory.decodeByteArray(read_byte, 0, read_byte.length);
			return bitmap;
	}
	
    /**
     * Null until setSignatureListener is called; both selection paths check it before use.
     */
    private OnSignatureListener signatureListener = null;

	public void setSignatureListener(OnSignatureListener signatureListener) {
		this.signatureListener = signatureListener;
	}
}
