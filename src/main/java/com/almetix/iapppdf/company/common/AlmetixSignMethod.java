/*
 * Turns captured handwriting points into PDF content-stream drawing text. getPointRadius maps pen
 * pressure and pen size to a stroke radius through lerp. getVertorInfoByPoints walks consecutive
 * point pairs and emits a color setup, a line width and moveto/lineto segments, each stroke
 * wrapped in q/Q. saveStringToFile writes the resulting text to disk.
 */
package com.almetix.iapppdf.company.common;

import android.graphics.Color;

import com.almetix.kinggridsign.Point;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class AlmetixSignMethod {
	
	/**
	 * 获取笔迹的相关参数
	 * @param pressure 笔锋的大小
	 * @param pen_size 笔尖的大小
	 */
	public static float  getPointRadius(float pressure,float pen_size){
		// Example: pen_size 20 and pressure 0.5 give min 1.33125, max 10 and f 0.25, for a radius
		// of about 3.498. Squaring the pressure makes light strokes stay thin longer.
		float min_pen_size = 2.6625F;
		if(pen_size<13){
			min_pen_size = 0.6656F;//不同的笔尖宽度使用不同的最小值
		}
		min_pen_size *= 0.5F;
		float max_pen_size = pen_size * 0.5F;;
		return lerp(min_pen_size,max_pen_size,(float)Math.pow(pressure,2));
	}
    /**
     * f of 0 yields a and f of 1 yields b. f is not clamped, so values outside 0..1 extrapolate.
     */
    public static float lerp(float a, float b, float f) {
    	return a + f*(b-a);
    }
	//保存提笔信息到文件	
	public static void saveStringToFile(String toSaveString,String filePath){
		try {
      			File saveFile = new File(filePath);
      			if (saveFile.exists()){
      				saveFile.delete();
      			}
      			if (!saveFile.exists()) {  
      				File dir = new File(saveFile.getParent());
      				dir.mkdirs();
      				saveFile.createNewFile();
      			}
      			FileOutputStream outStream = new FileOutputStream(saveFile);
      			outStream.write(toSaveString.getBytes());
      			outStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}
	}
	/**
	 * 通过签名笔迹算出的特征参数加工处理后产生矢量算子
	 * @param vertorPointList 第一次算出的特征数据
	 * @param actWidth 页面的宽度
	 * @param actHeight 页面的高度
	 * @param rotate    旋转的角度
	 * @param width_scale  宽度的比例
	 * @param height_scale 高度的比例
	 * @param density 屏幕的密度比例
	 * @param imagezoom 签章图片的压缩比例
	 */
	public static String getVertorInfoByPoints(List<Point> vertorPointList,float actWidth,float actHeight,int rotate,
												final float width_scale,final float height_scale,final float density,float imagezoom){
		StringBuffer vertor_info = new StringBuffer("");
		// An empty list returns "", and a single point also emits nothing because the loop needs a
		// pair.
		if(vertorPointList.size()>0){
			for(int i=0;i<vertorPointList.size()-1;i++){
				
				Point first = vertorPointList.get(i);
				Point second = vertorPointList.get(i+1);
				//设置笔迹颜色
				if(first.getState() == 0 || first.getState() == 5){
					int color = first.getColor();
					float r = (float)Color.red(color)/255f;
					float g = (float)Color.green(color)/255f;
					float b = (float)Color.blue(color)/255f;
					vertor_info.append("q \n"+r+" "+g+" "+b+" RG \n1 j 1 J \n");//1 j 设置连接处使用圆滑点  1 J 设置起始头为圆滑点
				}
				int point_count = 1;
				float dif_value = Math.abs(second.getRadius() - first.getRadius());
				// A radius jump above 0.1 splits the segment into 6 steps so the width ramps. For
				// radii 1→2, widths go from 2 toward 4 in steps of 1/3, ending at about 3.667
				// without reaching 4.
				if(dif_value > 0.1){//这里矫正数据
					point_count = 6;
				}
				float temp_x = (second.getX()-first.getX()) / point_count;
				float temp_y = (second.getY()-first.getY()) / point_count;  
				
				float first_point_width = first.getRadius() * 2f;
				float second_point_width = second.getRadius() * 2f;
				
				float temp_width = (second_point_width - first_point_width)/point_count;
				for(int j=0;j<point_count;j++){
					
					float child_point_x = (first.getX()+temp_x*j);
					float child_point_y = (first.getY()+temp_y*j);
					
					float child_point_x1 = (first.getX()+temp_x*(j+1));
					float child_point_y1 = (first.getY()+temp_y*(j+1));
					
					float child_point_width = (first_point_width + temp_width*j);
					// Only rotate 0 applies the scales and flips y against actHeight. The other
					// cases use raw coordinates, and any other rotate value emits no segment.
					switch(rotate){
						case 0:
							vertor_info.append(child_point_width+" w \n"+child_point_x*(width_scale)+" "+(actHeight-child_point_y*height_scale)+" m \n"+
									child_point_x1*(width_scale)+" "+(actHeight-child_point_y1*height_scale)+" l \nS f \n");
							break;
						case 90:
							vertor_info.append(child_point_width+" w \n"+child_point_y+" "+child_point_x+" m \n"+child_point_y1+" "+child_point_x1+" l \nS f \n");
							break;
						case 180:
							vertor_info.append(child_point_width+" w \n"+(actWidth-child_point_x)+" "+child_point_y+" m \n"+(actWidth-child_point_x1)+" "+child_point_y1+" l \nS f \n");
							break;
						case 270:
							vertor_info.append(child_point_width+" w \n"+(actHeight-child_point_y)+" "+(actWidth-child_point_x)+" m \n"+(actHeight-child_point_y1)+" "+(actWidth-child_point_x1)+" l \nS f \n");
						
							break;
					}
					
				}
				
				// State -1 ends a stroke. Q restores the state, and the extra i++ skips the pair
				// that would join this stroke's end to the next stroke's start.
				if(second.getState() == -1){
					vertor_info.append("Q \n");
					i++;
				}
				
			}
		}		
		
		return vertor_info.toString();
	}

}
