/*
 * Static helpers shared across the app: free-space and file-location checks against the
 * AppConstants paths, a tag-based config reader and validator, clipboard and share support, bitmap
 * filters, verse-card rendering, chapter-markup parsing, search highlighting, button drawables and
 * color math, and ordering of translations. The class keeps no state of its own. Several methods
 * read shared state from main (appContext, appState, fontColor, isDarkTheme, bibleItems), so main
 * must be set up before they run. Sharing a verse chains copyToClipboard, saveVerseImage and
 * renderVerseCard, and renderVerseCard gets its faces from loadFont. The verse parsers expect
 * chapter markup whose lines look like "<div><span>chapter:verse</span>text</div>".
 */
package com.raldanex.apps.holybible;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import com.raldanex.apps.holybible.BibleDatabase.BookEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;

public class StorageLocator {
	/**
	 * Uses the long getter on API 18 and above and the int getter below it. getCacheFreeBytes and
	 * getUserDataFreeBytes multiply the result by getBlockSize to get bytes.
	 */
	public static long getAvailableBlocks(StatFs statFs) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
	        return statFs.getAvailableBlocksLong();
	    else
	        return statFs.getAvailableBlocks();
	 }
		
		
	public static long getBlockSize(StatFs statFs) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
	        return statFs.getBlockSizeLong();
	    else
	        return statFs.getBlockSize();
	 }
	
	/**
	 * Free bytes on the volume that holds AppConstants.databasePath, computed as block size times
	 * available blocks. Any exception, such as a path StatFs rejects, gives 0, so 0 can mean
	 * either a full volume or an unknown one.
	 */
	public static long getCacheFreeBytes(){
		try{
			StatFs stat = new StatFs(AppConstants.databasePath);  
			return StorageLocator.getBlockSize(stat) * StorageLocator.getAvailableBlocks(stat);
		}catch(Exception e){}
		return 0;
	}
	
	/**
	 * Same computation for AppConstants.userDataPath, with the same rule that any exception gives
	 * 0.
	 */
	public static long getUserDataFreeBytes(){
		try{
			StatFs stat = new StatFs(AppConstants.userDataPath);  
			return StorageLocator.getBlockSize(stat) * StorageLocator.getAvailableBlocks(stat);
		}catch(Exception e){}
		return 0;
	}
	
	/**
	 * storagePath is checked first, so a file present in both places reports 1. Callers in this
	 * class only test for nonzero (installed anywhere) or for greater than 0, so they never tell
	 * storage and cache apart.
	 */
	static int findFileLocation(String storagePath, String cachePath, String fileName){
		if((new File(storagePath, fileName)).exists()){
    		return 1;//in storage
    	}
		if((new File(cachePath, fileName)).exists()){
    		return 2;//on cache
    	}
    	
    	return 0;//not here
	}
	
	/**
	 * True only when an active network exists and reports both available and connected. If the
	 * first getActiveNetworkInfo call returns null, the && chain stops before the later calls.
	 */
	static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnected();
	}
	
	/**
	 * The transparent resource color counts as light. Otherwise the integer mean of R, G and B is
	 * compared to 140, and alpha is ignored. For example rgb(200,100,120) averages 140 and is
	 * light, while rgb(139,140,140) averages 139 and is dark.
	 */
	static boolean isLightBackground(Context context, int colorCode){
		if(colorCode == context.getResources().getColor(R.color.transparent)){
			return true;
		}
		
		if(((Color.red(colorCode) + Color.green(colorCode) + Color.blue(colorCode))/3) >= 140){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Each getTag* wrapper parses the text between the first <tag> and the first </tag>. A missing
	 * tag gives an empty string, which Boolean.valueOf turns into false, while getTagFloat and
	 * getTagInt reject it with NumberFormatException.
	 */
	public static boolean getTagBoolean(String buffer , String tag){
		return Boolean.valueOf(getTagContent(buffer , tag ));
	}
	
	public static float getTagFloat(String buffer , String tag){
		return Float.valueOf(getTagContent(buffer , tag ));
	}
	
	public static int getTagInt(String buffer , String tag){
		return Integer.valueOf(getTagContent(buffer , tag ));
	}
	
	public static String getTagString(String buffer , String tag){
		return getTagContent(buffer , tag );
	}
	
	/**
	 * Plain substring search rather than an XML parse. It takes the first opening tag and the
	 * first closing tag, so for "<a>1</a><a>2</a>" and tag "a" the result is "1". Null buffer or
	 * tag, or a tag missing anywhere in the buffer, gives an empty string.
	 */
	private static String getTagContent(String buffer , String tag ){
		//find tag
		if(buffer == null){
			return "";
		}
		
		if(tag == null){
			return "";
		}
		
		// The tags are built from the name with no attributes allowed, so "<a x=1>" does not count
		// as an opening "<a>".
		String startTag = "<" + tag + ">";
		String endTag = "</" + tag + ">";
			

		if(!buffer.contains(startTag) || !buffer.contains(endTag)){
			return "";
		}
		
		buffer = buffer.substring(buffer.indexOf(startTag) + startTag.length(), buffer.indexOf(endTag));
		
		return buffer;
	}
	
	/**
	 * Returns true (invalid) as soon as one required element is missing, and false only after
	 * every check passes. The sections main, price, sale and alert must each be present with all
	 * of the child tags listed below. Zero or more cross blocks may follow, and each one needs its
	 * own child tags. A null or empty string is invalid.
	 */
	public static boolean isInvalidConfigXml(String configXml){
		if(configXml == null){
			//no file data
			return true;
		}else if(configXml.length() == 0){
			//no file data
			return true;
		}
		
		//checking for etc info
		//<main>
		if(hasTagPair( configXml ,  "<main>" ,  "</main>")){
			// Child tags are looked up only inside the body of the first main section, so a child
			// tag placed outside that section fails the check. The price, sale and alert sections
			// are sliced the same way.
			String contentX = configXml.substring(configXml.indexOf("<main>") + "<main>".length() , configXml.indexOf("</main>"));

			//<check_every>
			if(hasTagPair(contentX, "<check_every>" , "</check_every>")){

			}else{
				return true;
			}
			
			//<current_version>
			if(hasTagPair(contentX, "<current_version>" , "</current_version>")){

			}else{
				return true;
			}
			
			//<show_update_alert_every>
			if(hasTagPair(contentX, "<show_update_alert_every>" , "</show_update_alert_every>")){

			}else{
				return true;
			}
			
			//<show_update_alert_after_days>
			if(hasTagPair(contentX, "<show_update_alert_after_days>" , "</show_update_alert_after_days>")){

			}else{
				return true;
			}
			
			//<show_buy_alert_every>
			if(hasTagPair(contentX, "<show_buy_alert_every>" , "</show_buy_alert_every>")){

			}else{
				return true;
			}
			
			//<show_buy_alert_after_days>
			if(hasTagPair(contentX, "<show_buy_alert_after_days>" , "</show_buy_alert_after_days>")){

			}else{
				return true;
			}
			
			//<show_cross_alert_after_days>
			if(hasTagPair(contentX, "<show_cross_alert_after_days>" , "</show_cross_alert_after_days>")){

			}else{
				return true;
			}
			
			//<show_cross_alert_if_not_pressed_every>
			if(hasTagPair(contentX, "<show_cross_alert_if_not_pressed_every>" , "</show_cross_alert_if_not_pressed_every>")){

			}else{
				return true;
			}
			
			//<show_cross_alert_if_pressed_every>
			if(hasTagPair(contentX, "<show_cross_alert_if_pressed_every>" , "</show_cross_alert_if_pressed_every>")){

			}else{
				return true;
			}
			
			//<alternative_link_content>
			if(hasTagPair(contentX, "<alternative_link_content>" , "</alternative_link_content>")){

			}else{
				return true;
			}
			
			//<alternative_link_images>
			if(hasTagPair(contentX, "<alternative_link_images>" , "</alternative_link_images>")){

			}else{
				return true;
			}			
		}else{
			return true;
		}
		
		//<price>
		if(hasTagPair( configXml ,  "<price>" ,  "</price>")){
			String contentX = configXml.substring(configXml.indexOf("<price>") + "<price>".length() , configXml.indexOf("</price>"));
			
			//<price_full>
			if(hasTagPair(contentX, "<price_full>" , "</price_full>")){

			}else{
				return true;
			}
			
			//<price_year>
			if(hasTagPair(contentX, "<price_year>" , "</price_year>")){

			}else{
				return true;
			}
			
			//<price_month>
			if(hasTagPair(contentX, "<price_month>" , "</price_month>")){

			}else{
				return true;
			}
		}else{
			return true;
		}
		
		//<sale>
		if(hasTagPair( configXml ,  "<sale>" ,  "</sale>")){
			String contentX = configXml.substring(configXml.indexOf("<sale>") + "<sale>".length() , configXml.indexOf("</sale>"));
			
			//<sale_disabled>
			if(hasTagPair(contentX, "<sale_disabled>" , "</sale_disabled>")){

			}else{
				return true;
			}
			
			//<sale_id>
			if(hasTagPair(contentX, "<sale_id>" , "</sale_id>")){

			}else{
				return true;
			}
			
			//<sale_notify>
			if(hasTagPair(contentX, "<sale_notify>" , "</sale_notify>")){

			}else{
				return true;
			}
			
			//<sale_full>
			if(hasTagPair(contentX, "<sale_full>" , "</sale_full>")){

			}else{
				return true;
			}
			
			//<sale_year>
			if(hasTagPair(contentX, "<sale_year>" , "</sale_year>")){

			}else{
				return true;
			}
			
			//<sale_month>
			if(hasTagPair(contentX, "<sale_month>" , "</sale_month>")){

			}else{
				return true;
			}
			
			//<sale_start>
			if(hasTagPair(contentX, "<sale_start>" , "</sale_start>")){

			}else{
				return true;
			}
			
			//<sale_end>
			if(hasTagPair(contentX, "<sale_end>" , "</sale_end>")){

			}else{
				return true;
			}
			
		}else{
			return true;
		}
		
		//<alert>
		if(hasTagPair( configXml ,  "<alert>" ,  "</alert>")){
			String contentX = configXml.substring(configXml.indexOf("<alert>") + "<alert>".length() , configXml.indexOf("</alert>"));
			
			//<alert_disabled>
			if(hasTagPair(contentX, "<alert_disabled>" , "</alert_disabled>")){

			}else{
				return true;
			}
			
			//<alert_id>
			if(hasTagPair(contentX, "<alert_id>" , "</alert_id>")){

			}else{
				return true;
			}
			
			//<alert_caption>
			if(hasTagPair(contentX, "<alert_caption>" , "</alert_caption>")){

			}else{
				return true;
			}
			
			//<alert_caption-pt>
			if(hasTagPair(contentX, "<alert_caption-pt>" , "</alert_caption-pt>")){

			}else{
				return true;
			}
			
			//<alert_caption-es>
			if(hasTagPair(contentX, "<alert_caption-es>" , "</alert_caption-es>")){

			}else{
				return true;
			}
			
			//<alert_caption-fr>
			if(hasTagPair(contentX, "<alert_caption-fr" , "</alert_caption-fr>")){

			}else{
				return true;
			}
			
			//<alert_caption-ru>
			if(hasTagPair(contentX, "<alert_caption-ru>" , "</alert_caption-ru>")){

			}else{
				return true;
			}
			
			//<alert_text>
			if(hasTagPair(contentX, "<alert_text>" , "</alert_text>")){

			}else{
				return true;
			}
			
			//<alert_text-pt>
			if(hasTagPair(contentX, "<alert_text-pt>" , "</alert_text-pt>")){

			}else{
				return true;
			}
			
			//<alert_text-es>
			if(hasTagPair(contentX, "<alert_text-es>" , "</alert_text-es>")){

			}else{
				return true;
			}
			
			//<alert_text-fr>
			if(hasTagPair(contentX, "<alert_text-fr>" , "</alert_text-fr>")){

			}else{
				return true;
			}
			
			//<alert_text-ru>
			if(hasTagPair(contentX, "<alert_text-ru>" , "</alert_text-ru>")){

			}else{
				return true;
			}
			
			//<alert_link>
			if(hasTagPair(contentX, "<alert_link>" , "</alert_link>")){

			}else{
				return true;
			}
			//<alert_image_link>
			if(hasTagPair(contentX, "<alert_image_link>" , "</alert_image_link>")){

			}else{
				return true;
			}
			
			//<alert_start>
			if(hasTagPair(contentX, "<alert_start>" , "</alert_start>")){

			}else{
				return true;
			}
			
			//<alert_end>
			if(hasTagPair(contentX, "<alert_end>" , "</alert_end>")){

			}else{
				return true;
			}
			
		}else{
			return true;
		}
		
		// Walks the cross blocks one at a time. It checks the first remaining block, then cuts the
		// string through that block's closing tag and repeats. If no cross block exists, the loop
		// does not run. An opening cross tag with no closing tag anywhere after the cut makes the
		// config invalid.
		while(configXml.indexOf("<cross>") != -1){
			//can find start
			if(configXml.indexOf("</cross>") != -1){
				//can find end
				if(hasTagPair( configXml ,  "<cross>" ,  "</cross>")){
					// Unlike the section slices above, this slice includes the closing tag. The
					// child checks only search inside it, so the extra text does not change their
					// result.
					String contentX = configXml.substring(configXml.indexOf("<cross>") + "<cross>".length() , configXml.indexOf("</cross>") + "</cross>".length());

					if(hasTagPair(contentX, "<id>" , "</id>")){

					}else{
						return true;
					}
					
					if(hasTagPair(contentX, "<app>" , "</app>")){

					}else{
						return true;
					}
					
					if(hasTagPair(contentX, "<app-pt>" , "</app-pt>")){

					}else{
						return true;
					}
					
					if(hasTagPair(contentX, "<app-es>" , "</app-es>")){

					}else{
						return true;
					}
					
					if(hasTagPair(contentX, "<app-fr>" , "</app-fr>")){

					}else{
						return true;
					}
					
					if(hasTagPair(contentX, "<description>" , "</description>")){

					}else{
						return true;
					}
					
					if(hasTagPair(contentX, "<description-pt>" , "</description-pt>")){

					}else{
						return true;
					}
					
					if(hasTagPair(contentX, "<description-es>" , "</description-es>")){

					}else{
						return true;
					}
					
					if(hasTagPair(contentX, "<description-fr>" , "</description-fr>")){

					}else{
						return true;
					}
					
					if(hasTagPair(contentX, "<description-ru>" , "</description-ru>")){

					}else{
						return true;
					}
					
					if(hasTagPair(contentX, "<link>" , "</link>")){

					}else{
						return true;
					}
					
					if(hasTagPair(contentX, "<icon>" , "</icon>")){

					}else{
						return true;
					}
					
					if(hasTagPair(contentX, "<screen1>" , "</screen1>")){

					}else{
						return true;
					}
					
					if(hasTagPair(contentX, "<screen2>" , "</screen2>")){

					}else{
						return true;
					}
					
					if(hasTagPair(contentX, "<screen3>" , "</screen3>")){

					}else{
						return true;
					}
					
				}else{
					return true;
				}
				
				//search and cut
				configXml = configXml.substring(configXml.indexOf("</cross>") + "</cross>".length() , configXml.length());
			}else{
				return true;
			}
		}
		
		// Reached only when every required section and every cross block passed its checks.
		return false;
	}
	
	/**
	 * Reads the layout direction of the default locale at call time, so it follows a locale change
	 * without restarting.
	 */
	static boolean isRtlLocale(){
		int directionality = androidx.core.text.TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault());
		//1 means right-to-left
		return directionality == ViewCompat.LAYOUT_DIRECTION_RTL;
	}
	
	/**
	 * True when both markers occur and the first start marker comes before the first end marker.
	 * Only the first occurrences are compared, so "</a><a>x</a>" gives false for "<a>" and "</a>":
	 * the first "</a>" is at 0 and the first "<a>" is at 4. Any null argument gives false.
	 */
	static boolean hasTagPair(String content, String start, String end) {
		if(content == null){
			return false;
		}
		
		if(start == null || end == null){
			return false;
		}
		
		Boolean ret = content.indexOf(start) != -1 && content.indexOf(end) != -1;
		
		if(content.indexOf(start) > content.indexOf(end)){
			ret = false;
		}
		
		return ret;
	}

	/**
	 * Below Honeycomb the text-only ClipboardManager is used. From Honeycomb on, the text is
	 * wrapped in a ClipData with the label "simple text". The branch makes the newer calls run
	 * only on newer APIs, which is why the NewApi lint is suppressed.
	 */
	@SuppressLint("NewApi")
	public static void copyToClipboard(Context context, String string){
		int sdk = android.os.Build.VERSION.SDK_INT;
		if(sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
		    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE); 
		    clipboard.setText(string);
		} else {
		    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(context.CLIPBOARD_SERVICE); 
		    android.content.ClipData clip = android.content.ClipData.newPlainText("simple text",string);
		    clipboard.setPrimaryClip(clip);
		}
	}
	
	/**
	 * Reads bibleNameStamp.txt from databasePath into a buffer sized from file.length() and
	 * decodes it with the platform default charset. A missing file makes FileInputStream throw
	 * FileNotFoundException, an IOException, so the method returns null rather than an empty
	 * string.
	 */
	public static String readNameStamp(){
		File file = new File(AppConstants.databasePath, "bibleNameStamp.txt");
		byte[] bytes = new byte[(int) file.length()];
		Boolean ok = false;
		try (FileInputStream fis = new FileInputStream(file)) {
			fis.read(bytes);
			ok = true;
		} catch (IOException e) {
		}

		// The string is built even on failure, but it is only returned when ok was set after a
		// completed read.
		String string = new String(bytes);
		if(!ok){
			return null;
		}else{
			return string;
		}
	}
	
	
	/**
	 * Replaces the stamp read by readNameStamp. It deletes the old file, creates a new one and
	 * writes the id's bytes in the default charset. IO failures at each step are swallowed, so the
	 * caller cannot tell whether the write succeeded.
	 */
	public static void saveNameStamp(String id){
		//try to delete existent file before save new
		File file = new File(AppConstants.databasePath, "bibleNameStamp.txt");
		try{
			file.delete();
		}catch(Exception e){}
		try {
			file.createNewFile();
		}catch(IOException e){}
		
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(id.getBytes());
		} catch (IOException e) {
		}
	}
	
	/**
	 * Sets a PaintDrawable, wrapped in a LayerDrawable, as the view's background. Its shader is
	 * created by the factory each time the drawable is resized. The gradient reads the view's
	 * current size instead of the width and height it is given. Both stops use the same color, so
	 * the fill comes out uniform.
	 */
	@SuppressWarnings("deprecation")
	public static void setGradientBackground(final View view){
		ShapeDrawable.ShaderFactory shaderFactory;
	    PaintDrawable paint; 
	    Drawable back;
	    shaderFactory = new ShapeDrawable.ShaderFactory() {
	        @Override
	        public Shader resize(int width, int height) {
	            LinearGradient lg = new LinearGradient(0, 0, view.getWidth() * 1.1f, view.getHeight(),
	                new int[] {
	            		main.appContext.getResources().getColor(R.color.white_color ),
	            		main.appContext.getResources().getColor(R.color.white_color )
	            ,},
	                new float[] { 0, 1 }, 
	                Shader.TileMode.CLAMP);
	            return lg;
	        }
	    };
	    paint = new PaintDrawable();
	    paint.setShape(new RectShape());
	    paint.setShaderFactory(shaderFactory);
	    back = new LayerDrawable(new Drawable[] { paint });
	    view.setBackgroundDrawable(back);
	}

	/**
	 * Returns a new ARGB_8888 bitmap the size of bm with rounded corners, and bm itself is not
	 * changed. An antialiased black rounded rectangle is drawn first. Then bm is drawn with
	 * SRC_IN, so source pixels survive only where that shape has alpha, and the corners stay
	 * transparent.
	 */
	public static Bitmap roundCorners(Bitmap bm, float radius) {
		int width = bm.getWidth();
		int height = bm.getHeight();

		Bitmap output = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(output);

		final int colorA = Color.parseColor("#000000");
		final Rect rect = new Rect(0, 0, width, height);
		final RectF rectF = new RectF(rect);

		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(colorA);

		// Clears the output to fully transparent. SRC_IN needs zero alpha outside the rounded
		// shape to cut away the corners.
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, radius, radius, paint);

		// The transfer mode is set only after the mask is drawn, so the mask itself is painted
		// normally.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bm, rect, rect, paint);

		return output;
	}
	
	//rotate hue
    public static Bitmap rotateHue(Bitmap bitmap, float degrees) {
        // Null input gives null. Otherwise degrees are clamped to [-180, 180], turned into
        // radians, and applied as a hue-rotation color matrix to a new copy of the bitmap. For
        // example 270 is clamped to 180 and becomes π, a half turn of the hue.
        if (bitmap == null) {
            return null;
        } else {
            ColorMatrix cm = new ColorMatrix(new float[] {
                    1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                    0.0f, 1.0f, 0.0f, 0.0f, 0.0f,
                    0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
                    0.0f, 0.0f, 0.0f, 1.0f, 0.0f });
            // Example: 90 becomes 90 / 180 * π = π/2, and -400 is clamped to -180, which becomes
            // -π.
            degrees = clampValue(degrees, 180f) / 180.0f * (float) Math.PI;
            
            //no rotation, keep the source bitmap
            if (degrees == 0) {
                // The caller gets the input object itself here, not a copy, so recycling or
                // changing the result also affects the source bitmap.
                return bitmap;
            }

            float cosVal = (float) Math.cos(degrees);
            float sinVal = (float) Math.sin(degrees);
            float lumR = 0.213f;
            float lumG = 0.715f;
            float lumB = 0.072f;

            // A 4x5 row-major ColorMatrix. In each of the first three rows the R, G and B
            // coefficients add up to 1 for any angle. The luminance terms add to 1.000, and the
            // cos and sin terms cancel, for example 0.143 + 0.140 - 0.283 = 0. So a gray pixel
            // with R = G = B stays the same gray. Alpha passes through unchanged.
            float[] mat = new float[] {
                    lumR + cosVal * (1 - lumR) + sinVal * (-lumR),
                    lumG + cosVal * (-lumG) + sinVal * (-lumG),
                    lumB + cosVal * (-lumB) + sinVal * (1 - lumB),
                    0f, 0f,
                    lumR + cosVal * (-lumR) + sinVal * (0.143f),
                    lumG + cosVal * (1 - lumG) + sinVal * (0.140f),
                    lumB + cosVal * (-lumB) + sinVal * (-0.283f),
                    0f, 0f,
                    lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)),
                    lumG + cosVal * (-lumG) + sinVal * (lumG),
                    lumB + cosVal * (1 - lumB) + sinVal * (lumB),
                    0f, 0f,
                    0f, 0f, 0f, 1f, 0f,
                    0f, 0f, 0f, 0f, 1f };

            // cm starts as the identity matrix, so after postConcat it equals mat.
            cm.postConcat(new ColorMatrix(mat));

    		//draw through the color filter
    		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
    		// The output has the source's size and config. The filtered draw writes only to the
    		// output, so the input bitmap is left unchanged.
    		Canvas canvas = new Canvas(output);
    		Paint paint = new Paint();
    		paint.setColorFilter(new ColorMatrixColorFilter(cm));
    		canvas.drawBitmap(bitmap, 0,0, paint);
            
    		
            return output;
            
        }
    }
    /**
     * Null gives null. The percent is mapped to a saturation factor: 100 leaves colors as they
     * are, 0 gives grayscale, and 150 gives a factor of 1.5 for stronger colors. The result is
     * drawn into a new bitmap of the same size and config.
     */
    public static Bitmap applySaturation(Bitmap bitmap, int percent) {
        if (bitmap == null) {
            return null;
        } else {
        	ColorMatrix cm = new ColorMatrix();
        	cm.setSaturation(((float)percent / 100));

    		//draw through the color filter
    		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
    		Canvas canvas = new Canvas(output);
    		Paint paint = new Paint();
    		paint.setColorFilter(new ColorMatrixColorFilter(cm));
    		canvas.drawBitmap(bitmap, 0,0, paint);
            
    		
            return output;
            
        }

	}


	/**
	 * Clamps value to the range [-interval, interval]. For example (250, 180) gives 180, (-250,
	 * 180) gives -180, and (45, 180) gives 45.
	 */
	private static float clampValue (float value, float interval) {
    	float min = -interval;
    	float max = interval;
    	
		// checking if the value is bigger than the max
    	// so its value becomes the max value (or its opposite
    	// if it is negative) 
		float tempValue = Math.max(min, value) ;
		return Math.min(max, tempValue);
	}
	
    /**
     * Each of R, G and B is multiplied by contrast, and then brightness is added in 0 to 255
     * channel units. Alpha is unchanged. For example contrast 1.2 and brightness -10 turn a
     * channel of 100 into 110. Contrast 1 with brightness 0 gives an unchanged copy, and null
     * input gives null.
     */
    public static Bitmap adjustBrightnessContrast(Bitmap bitmap, float contrast, float brightness) {
        if (bitmap == null) {
             return null;
        } else {
        	ColorMatrix cm = new ColorMatrix(new float[] { 
        	        contrast, 0, 0, 0, brightness, 
        	        0, contrast, 0, 0, brightness, 
        	        0, 0, contrast, 0, brightness, 
        	        0, 0, 0, 1, 0 });

    		//draw through the color filter
    		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
    		Canvas canvas = new Canvas(output);
    		Paint paint = new Paint();
    		paint.setColorFilter(new ColorMatrixColorFilter(cm));
    		canvas.drawBitmap(bitmap, 0,0, paint);
            
    		
            return output;
            
        }

	}
    
	/**
	 * Renders the verse card, empties the share folder, writes the card as
	 * "v<currentTimeMillis>.png" and returns only that file name. Because the folder is emptied
	 * first, only the latest shared image stays on disk. If rendering returns null, the compress
	 * call fails inside the try, the trace is printed, and the name of the empty file is still
	 * returned.
	 */
	public static String saveVerseImage(Context context, String bookName, String bookChapter, String versePosition, String versePreview){
		String suggestedName = "v";
		suggestedName = suggestedName + Long.toString(System.currentTimeMillis()) + ".png";

		// The card header has the form "book > chapter : verse", for example "John > 3 : 16".
		String displayData = bookName + " > " + bookChapter + " : " + versePosition;

		//render
		Bitmap result = renderVerseCard(context, R.drawable.bk_verse, versePreview, displayData);

		//delete another files from main folder
		File mainFolder = new File(AppConstants.shareImagePath);

		// Only the direct children are deleted, and mkdir creates only the last folder level, so
		// the parent of shareImagePath must already exist.
		if(mainFolder.exists()){
			File[] files = mainFolder.listFiles();
			if(files!=null){ 
				for(int i=0; i<files.length; i++){
					File curFile = files[i];
					curFile.delete();
				}
			}   
		}else{
			mainFolder.mkdir();
		}


		//create file if not exist and obtain file stream
		File file = new File(AppConstants.shareImagePath, suggestedName);

		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {

			}
		}

		//write shared image to file
		try (FileOutputStream fos = new FileOutputStream(file)) {
			// PNG is lossless, and Bitmap.compress ignores the quality value for PNG, so 85 has no
			// effect here.
			result.compress(Bitmap.CompressFormat.PNG, 85, fos);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// shareVerseImage joins this name with shareImagePath again to find the file.
		return suggestedName;
	}
	
	/**
	 * Copies the verse text and reference to the clipboard, saves the rendered card, then opens a
	 * chooser with the image as EXTRA_STREAM and the same text as EXTRA_TEXT. The authority string
	 * passed to FileProvider must match the provider declared for the app, or getUriForFile
	 * throws.
	 */
	public static void shareVerseImage(Context context, String bookName, String bookChapter, String versePosition, String versePreview){

		// Built as the verse, a newline, "Book, chapter:verse", a blank line, then the localized
		// message with the share address. For example "In the beginning...\nGenesis, 1:1\n\n...".
		String linkText = versePreview + "\n" + bookName + ", " + bookChapter + ":" + versePosition + "\n\n" + context.getResources().getString(R.string.app_message_obtaied) + ": https://share.example/app";
		
		copyToClipboard( context,  linkText);

		String genName = saveVerseImage(context, bookName, bookChapter,  versePosition,  versePreview);
		File imageFile = new File(AppConstants.shareImagePath, genName);

		//creates a uri of our image
		Intent share = new Intent(Intent.ACTION_SEND);

		Uri uri = FileProvider.getUriForFile(context, "com.raldanex.apps.holybible.provider", imageFile);
		// The read grant lets the chosen app open the content URI even though it cannot reach the
		// file path itself.
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		share.putExtra(Intent.EXTRA_STREAM, uri);

		share.putExtra(Intent.EXTRA_TEXT, linkText);
		// NEW_TASK is added to the read-grant flag above; it is needed when the context is not an
		// Activity.
		share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		share.setType("image/png");

		context.startActivity(Intent.createChooser(share, context.getResources().getString(R.string.app_item_share)));

		
	}
	
    /**
     * Draws onto a mutable copy of the background resource. The verse text is centered in an 840
     * by 550 box and shrunk to fit, the header is placed at the top, two text lines sit at the
     * lower right, two at the lower left beside a QR image, and the canvas returns to its saved
     * state after each block. All coordinates are fixed pixels that assume about 1000 by 750. Any
     * exception, such as a missing resource, returns null.
     */
    public static Bitmap renderVerseCard(Context context, final int bgID, String text, String header) {

		try{
	    	Typeface regularFace, boldFace;
	    	regularFace = boldFace = null;
			// load background
	
	        Resources res = context.getResources();
	        BitmapFactory.Options myOptions = new BitmapFactory.Options();
			myOptions.inDensity = 0;
			myOptions.inJustDecodeBounds = false;
			myOptions.inSampleSize = 1;

			// outWidth and outHeight are fields the decoder writes as results. Setting them does
			// not ask for a size, so the canvas takes the size of the decoded resource.
			myOptions.outWidth = 1000;
			myOptions.outHeight = 750;
			
			// loadFont can return null. setTypeface(null) then makes the paint use the default
			// typeface, so a missing font changes only the look of the card.
			regularFace = StorageLocator.loadFont(main.appState.fontFace, false);
			boldFace = StorageLocator.loadFont(main.appState.fontFace, true);
			Bitmap bmp = BitmapFactory.decodeResource(res, bgID, myOptions);
			
	        Bitmap.Config config = bmp.getConfig();
	        // getConfig can be null for some decoded formats, and ARGB_8888 is used then so the
	        // copy below can be made.
	        if (config == null) { config = Bitmap.Config.ARGB_8888;}
	        
			// Bitmaps decoded from resources can be immutable, and Canvas throws on an immutable
			// bitmap, so a mutable copy is drawn on instead.
			Bitmap bitmap = bmp.copy(config, true);
			Canvas canvas = new Canvas(bitmap);
			
			TextPaint textPaint = new TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(android.graphics.Color.rgb(40, 40, 40));
			textPaint.setShadowLayer(1, 0, 1, Color.DKGRAY);
			
			textPaint.setTypeface(boldFace);
			final int maxTextSize= 56;
			//verse text
			RectF verseTextRect = new RectF(80, 100 , 920, 650);
			float verseTextSize = maxTextSize ;
			textPaint.setTextSize(verseTextSize);
			StaticLayout measureLayout = new StaticLayout(text, textPaint, (int) verseTextRect.width(), Layout.Alignment.ALIGN_CENTER, 1.2f, 0.0f, false);
			// Lowers the size by 4 from 56 until the wrapped text fits the 550 pixel height or the
			// size is no longer above 14. The sizes tried are 56, 52, ..., 16, 12, so the smallest
			// is 12, and text that still does not fit at 12 overflows the box.
			while(measureLayout.getHeight () > verseTextRect.height() && verseTextSize >14){
				verseTextSize-= 4.0f;
				textPaint.setTextSize(verseTextSize);
				measureLayout = new StaticLayout(text, textPaint, (int) verseTextRect.width(), Layout.Alignment.ALIGN_CENTER, 1.2f, 0.0f, false);
			}
			StaticLayout layout = new StaticLayout(text, textPaint, (int) verseTextRect.width(), Layout.Alignment.ALIGN_CENTER, 1.2f, 0.0f, false);
			
			int vBias2 = 0;
			
			// Centers the block vertically. For example a 250 pixel layout gives a bias of (550 -
			// 250) / 2 = 150, so drawing starts at y = 100 + 150 = 250.
			if(layout.getHeight() < verseTextRect.height()){
				vBias2 = Math.round((verseTextRect.height() - layout.getHeight())/2);
			}
			canvas.save();
	        canvas.translate(verseTextRect.left, verseTextRect.top + vBias2);
	        layout.draw(canvas);
	        canvas.restore();
	        
			//header
			RectF headerTextRect = new RectF(60, 20 , 940, 99);
			float headerTextSize = 32.0f ;
			textPaint.setTextSize(headerTextSize);
			textPaint.setColor(android.graphics.Color.rgb(60, 60, 60));
			// ALIGN_OPPOSITE puts the header against the trailing edge of an 880 pixel wide box
			// that is 79 pixels tall, and it is then centered vertically the same way as the
			// verse.
			layout = new StaticLayout(header, textPaint, (int) headerTextRect.width(), Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 1.0f, false);
			
			
			int vBias = 0;
			
			if(layout.getHeight() < headerTextRect.height()){
				vBias = Math.round((headerTextRect.height() - layout.getHeight())/2);
			}
			canvas.save();
	        canvas.translate(headerTextRect.left, headerTextRect.top + vBias );
	        layout.draw(canvas);
	        canvas.restore();
	        
			//draw copyright line
			RectF copyRegion = new RectF(60, 660  , 940 , 749);
			int bias2 = 0;
			float copySize = 26.0f ;
			textPaint.setTextSize(copySize);
			final String cpLine1 = "Sample Studio";
			StaticLayout copyLayout = new StaticLayout(cpLine1, textPaint, (int) copyRegion.width(), Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 1.0f, false);

			canvas.save();
	        canvas.translate(copyRegion.left, copyRegion.top + bias2);
	        copyLayout.draw(canvas);
	        canvas.restore();

			//draw copyright line
			copyRegion = new RectF(60, 690  , 940 , 749);
			bias2 = 0;
			copySize = 26.0f ;
			textPaint.setTextSize(copySize);
			// Shadow and typeface are toggled before each line, because textPaint is shared and
			// would otherwise carry the previous line's settings.
			textPaint.clearShadowLayer();
			textPaint.setTypeface(regularFace);
			final String cpLine2 = "www.studio.example";
			copyLayout = new StaticLayout(cpLine2, textPaint, (int) copyRegion.width(), Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 1.0f, false);

			canvas.save();
	        canvas.translate(copyRegion.left, copyRegion.top + bias2);
	        copyLayout.draw(canvas);
	        canvas.restore();

			//install line
			copyRegion = new RectF(140 , 660  , 940 , 749);
			bias2 = 0;
			copySize = 26.0f ;
			textPaint.setTextSize(copySize);
			// Restores the shadow and bold face that were cleared for the previous line, because
			// the paint is shared between lines.
			textPaint.setShadowLayer(1, 0, 1, Color.DKGRAY);
			textPaint.setTypeface(boldFace);

			final String insLine1 = context.getResources().getString(R.string.app_message_download);
			StaticLayout installLayout = new StaticLayout(insLine1, textPaint, (int) copyRegion.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);

			canvas.save();
	        canvas.translate(copyRegion.left, copyRegion.top + bias2);
	        installLayout.draw(canvas);
	        canvas.restore();

			//install line
			copyRegion = new RectF(140 , 690  , 940 , 749);
			bias2 = 0;
			copySize = 26.0f ;
			textPaint.setTextSize(copySize);
			textPaint.clearShadowLayer();
			textPaint.setTypeface(regularFace);

			final String insLine2 = "https://share.example/app";
			StaticLayout linkLayout = new StaticLayout(insLine2, textPaint, (int) copyRegion.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);

			canvas.save();
	        canvas.translate(copyRegion.left, copyRegion.top + bias2);
	        linkLayout.draw(canvas);
	        canvas.restore();

	        // Draw QR code
	        canvas.save();
			Paint pic = new Paint();
			//initial setup
			pic.setAntiAlias(true);//smooth
			pic.setFilterBitmap(true);//smooth
			pic.setDither(true);//smooth

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDensity = 0;
			options.inJustDecodeBounds = false;
			options.inScaled = true;
			options.inSampleSize = 1;
			options.outWidth = 128;
			options.outHeight = 128;

			Bitmap src = null;
			//load resources
			src = BitmapFactory.decodeResource(context.getResources(), R.drawable.qr, options);
			//scale
			src = Bitmap.createScaledBitmap(src, 96,96, false);

			//draw on canvas
			canvas.drawBitmap(src,25,640,pic);
	        canvas.restore();

			return bitmap;
		} catch (Exception e) {
			// Any failure in loading, decoding or drawing ends up here, so callers receive null
			// instead of an exception.
			return null;
		}
	}

    //parse verse html
    public static String[] parseVerseLines(String rawText){
    	// Null input gives null. First the listed formatting tags and newlines are removed, then
    	// each <div>...</div> block becomes one line. In each line everything through the first
    	// </span> (the verse reference) is dropped, the div tags are removed, and a single leading
    	// space is trimmed. For example "<div><span>3:16</span> For God...</div>" becomes "For
    	// God...". When no block is found the result is null, never an empty array.
    	if(rawText == null){
    		return null;
    	}
    	//phase 1, preparing html string
    	rawText = rawText.replaceAll("<hr>", "");
    	rawText = rawText.replaceAll("<b class=n>", "");
    	rawText = rawText.replaceAll("</b>", "");

    	rawText = rawText.replaceAll("<J>", "");
    	rawText = rawText.replaceAll("</J>", "");
    	rawText = rawText.replaceAll("\n", "");

    	rawText = rawText.replaceAll("&quot;", "\"");
    	rawText = rawText.replaceAll("<FONT>", "");
    	rawText = rawText.replaceAll("</FONT>", "");

    	rawText = rawText.replaceAll("<BR>", "");
    	rawText = rawText.replaceAll("<I>", "");
    	rawText = rawText.replaceAll("</I>", "");
		


		//phase 2, analysing raw data
    	
    	ArrayList<String> linesQueue = new ArrayList<String>();
    	
		while(true){
			//search for anchor for title
			int startPos = rawText.indexOf("<div>");
			int endPos = rawText.indexOf("</div>");
			
			// Stops at the first point where no opening or no closing div is left, so any text
			// after the last block is ignored.
			if(startPos != -1 && endPos != -1){
				//div line found, then get it
				String line = rawText.substring(startPos, endPos + "</div>".length());
				
				//verify if a verse number is present
				int spanPos = line.indexOf("</span>");
				//if so, get only verse
				if(spanPos == -1){
					//verse with no serial
				}else{
					line = line.substring(spanPos + "</span>".length(), line.length());
				}
				//clear exceed tag
				line = line.replaceAll("<div>", "").replaceAll("</div>", "");
				
				//phase 3, fix broken spaces
				if(line.startsWith(" ")){
					line = line.substring(1,line.length());
				}
				
				
				//found, data
				linesQueue.add(line);
				
				//cut
				rawText = rawText.substring(endPos + "</div>".length(), rawText.length());
			}else{
				//no more data
				break;
			}
		}

		//pass to a string array
		String[] result = null;
		
		if(linesQueue.size() > 0){
			result = new String[linesQueue.size()];
			
			for(int i=0; i<linesQueue.size(); i++){
				result[i] = linesQueue.get(i);
			}
		}

		
		return result;
	}

    //find the line containing the text
    public static int findLineIndex(String rawText, String refText){
    	// Returns the index of the first parsed line that contains refText, ignoring case. Null
    	// input, a chapter with no lines, and no match all give 0, which is the same value as a
    	// match on the first line.
    	if(rawText == null){
    		return 0;
    	}
    	
    	if(refText == null){
    		return 0;
    	}
    	
		String[] result = parseVerseLines(rawText);
		
		if(result != null){
			for(int i=0; i<result.length; i++){
				if(result[i].toLowerCase().indexOf(refText.toLowerCase()) != -1){
					//found
					return i;
				}
				
			}
		}
		
		return 0;
	}
    
    //parse verse html
  	static VerseEntry findVerse(String rawChapterText, int verseNumber, boolean addPositionData, boolean stripMarkup){
  		VerseEntry vEntry = new VerseEntry();
  		vEntry.text = new String("");
  		
  		int vChapterPosition = parseChapter(rawChapterText);
  		
  		
  		if(verseNumber == -1){
  			// nextInt(n) gives 0 to n-1, so adding 1 picks from 1 to n, where n is the verse
  			// number read from the chapter's last block.
  			verseNumber = new Random().nextInt(parseVerseCount(rawChapterText)) + 1;
  		}
  		
  		vEntry.number = verseNumber;
  		
  		vEntry.text = rawChapterText.substring(rawChapterText.indexOf("<div><span>" + Integer.toString(vChapterPosition) + ":" + Integer.toString(verseNumber)), rawChapterText.length());
  		vEntry.text = vEntry.text.substring(0, vEntry.text.indexOf("</div>"));
  		
  		vEntry.text = StorageLocator.stripMarkup(vEntry.text, stripMarkup, stripMarkup);//remove markup
  		// replaceAll uses the reference as a regular expression. It contains only digits and ':',
  		// so it matches literally and removes each occurrence in the verse text.
  		vEntry.text = vEntry.text.replaceAll(vChapterPosition + ":" + verseNumber, "");//remove reference
  		
  		if(addPositionData){
  			vEntry.text += "!!!start!!!" + vChapterPosition + ":" + verseNumber;
  		}

  		return vEntry;
  	}
  	
  	/**
  	 * Result holder for findVerse: the cleaned verse text, with the optional position marker, and
  	 * the verse number that was used.
  	 */
  	static class VerseEntry{
  		String text;
  		int number;
  	}
  	
    //strip verse html
  	public static String stripMarkup(String rawText, Boolean stripStrong, Boolean stripUnderline){
  		
  		// Sup, div and span tags are always removed. "<b class=n>" is turned into "<b>" first, so
  		// stripStrong removes both forms, and underline tags go only when stripUnderline is set.
  		// findVerse passes the same flag for both switches.
  		String text = rawText.replaceAll("<sup>", "").replaceAll("</sup>", "");
  		//strip other tags
  		text = text.replaceAll("<div>", "").replaceAll("</div>", "");
  		text = text.replaceAll("<span>", "").replaceAll("</span>", "");
		text = text.replaceAll("<b class=n>", "<b>");
	
		if(stripStrong){
			text = text.replaceAll("<b>", "").replaceAll("</b>", "");
		}
		
		if(stripUnderline){
			text = text.replaceAll("<u>", "").replaceAll("</u>", "");
		}

  		return text;
  		
  	}
  	
    //parse verse html
  	private static int parseChapter(String rawChapterText){
  		
  		String init = "<div><span>";
  		// Takes everything before the first ':' and removes the "<div><span>" prefix. For example
  		// "<div><span>3:1</span>..." gives "3". Text that is not a number makes parseInt throw
  		// NumberFormatException.
  		String rawChapter = rawChapterText.substring(0, rawChapterText.indexOf(":")).replaceAll(init, "");
  		
  		return Integer.parseInt(rawChapter);
  	}
  	
 
    //parse verse html
  	private static int parseVerseCount(String rawChapterText){
  		
  		String initB = "<div><span>";
  		String endB = "</span>";
  		// Slices from the last "<div><span>" to the last "</span>", for example "<div><span>3:36",
  		// then keeps the part after ':' to get 36. This relies on the last span in the chapter
  		// being the reference of the last verse.
  		String rawVerseCount = rawChapterText.substring(rawChapterText.lastIndexOf(initB), rawChapterText.lastIndexOf(endB));
  		
  		rawVerseCount = rawVerseCount.substring(rawVerseCount.indexOf(":") + 1, rawVerseCount.length());
  		
  		return Integer.parseInt(rawVerseCount);
  	}

	/**
	 * Finds the start positions of case-insensitive, non-overlapping matches, then wraps each
	 * match in bold, underline and big tags. For example "Love loves" with "love" gives positions
	 * 0 and 5, and both "Love" and the "love" in "loves" are wrapped. If the wrapping step throws,
	 * the unmarked text is returned.
	 */
	public static String highlightMatches(String original, String search) {
		ArrayList<Integer> hList = new ArrayList<Integer>();
		
		int startPosition = 0;
		while(true){
			
			if(startPosition >= original.length() || startPosition == -1){
				break;
			}
			
			// The difference in length equals startPosition, which turns a position found in the
			// remaining substring back into a position in the whole string.
			int progress = original.length() - original.substring(startPosition).length();
			
			// The match ignores case, but the loop below copies the matched slice from original, so the
			// highlighted text keeps its own casing.
			int position = original.substring(startPosition).toLowerCase().indexOf(search.toLowerCase());
			if(position == -1 || search.length() == 0){
				break;
			}
			position += progress;
			
			if(position < original.length()){
				hList.add(new Integer(position));
			}
			
			// The search continues after the whole match, so matches never overlap. An empty
			// search ends the loop above, as it would match without moving forward.
			startPosition = position + search.length();
		}
		
		
        try{
			String marked = original;
			// Works from the last match back to the first. Inserting tags at a later position does
			// not shift earlier positions, so the stored indexes stay valid in the growing string.
			for(int i=hList.size() - 1; i>=0; i--){
				marked = marked.substring(0, hList.get(i).intValue()) +  //put a pre-text
						"<b><u><big>" + // put start tag
						original.substring(hList.get(i).intValue(), hList.get(i).intValue() + search.length()) + // put out the match
						"</big></u></b>"  + // put end tag
				        marked.substring(hList.get(i).intValue() + search.length());  //put the next-text
	
			}
			original = marked;
	    } catch (Exception e) {
	    	//keep the text unmarked
	    	return original;
	    }
        
		return original;
	}
	
	
	
	/**
	 * Uses the system display metrics, not a context's, and truncates toward zero. For example at
	 * density 2.75, pxToDp(100) is 36 and dpToPx(7) is 19.
	 */
	public static int pxToDp(float px)
	{
	    return (int) (px / Resources.getSystem().getDisplayMetrics().density);
	}
	
	public static int spToPx(int sp)
	{
	   return (int) (sp * Resources.getSystem().getDisplayMetrics().scaledDensity);
	}

	public static int dpToPx(int dp)
	{
	    return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}
	
	/**
	 * Builds a StateListDrawable with three states. Pressed uses gradientDrawableF. Selected uses
	 * strokeColor with a dashed red outline of 7 dp dashes and 3 dp gaps. Any other state uses the
	 * fill color. The order of addState matters, because the first matching entry wins: pressed
	 * beats selected, and the empty state set must be last since it matches every state.
	 */
	public static StateListDrawable createButtonDrawable(int roundCorner, final int strokeWidth, final int filledColor, final int strokeColor, final boolean buttonBar, final boolean bkHasImages){  
		//static data
		final int transparentColor = main.appContext.getResources().getColor(R.color.transparent);
		//calculate dim from dp
		final int strokeWidthPx = dpToPx(strokeWidth);
		final int roundCornerPx = dpToPx(roundCorner);
		final float dashPx = dpToPx(7); // dash length
		final float gapPx = dpToPx(3); // gap length

        
        //create state drawable
		StateListDrawable states = new StateListDrawable();

		ColoredGradientDrawable gradientDrawable = new ColoredGradientDrawable();
		GradientDrawable gradientDrawableS = new GradientDrawable();
		GradientDrawable gradientDrawableF = new GradientDrawable();

		//apply to button
		gradientDrawable.setCornerRadius(roundCornerPx);
		gradientDrawable.setColor(filledColor);
		// Gives the default state a 1 pixel border at 60 percent of the fill only when a stroke
		// width is requested and the fill is not transparent. The border width does not follow
		// strokeWidth.
		if(strokeWidthPx != 0 && filledColor != transparentColor){
			gradientDrawable.setStroke(1, scaleColor(filledColor, 0.60f));
		}


		gradientDrawableS.setColor(strokeColor);
		gradientDrawableS.setCornerRadius(roundCornerPx);
		gradientDrawableS.setStroke(strokeWidthPx, main.appContext.getResources().getColor(R.color.red_color), dashPx, gapPx);

		//finalize
		gradientDrawableF.setCornerRadius(roundCornerPx); 

		// On a button bar, pressed uses the fixed ab_btn colors whatever the fill. Elsewhere,
		// pressed repeats the default fill with its 60 percent border, so a transparent button
		// stays transparent when pressed.
		if(buttonBar){
			gradientDrawableF.setColor(main.appContext.getResources().getColor(R.color.ab_btn_back_color));
			gradientDrawableF.setStroke(strokeWidthPx, main.appContext.getResources().getColor(R.color.ab_btn_back_color_darker)); 
		}else{
			if(filledColor != transparentColor){
				gradientDrawableF.setColor(filledColor);
				gradientDrawableF.setStroke(1, scaleColor(filledColor, 0.60f));
			}else{
				gradientDrawableF.setColor(transparentColor);
				gradientDrawableF.setStroke(strokeWidthPx, transparentColor);
			}
		}

		//create state
		states.addState(
			new int[] {
				android.R.attr.state_pressed
			}
		, gradientDrawableF
		);
		states.addState(
				new int[] {
						android.R.attr.state_selected
				}
				, gradientDrawableS
				);
		states.addState(
			new int[] {
			}
		, gradientDrawable
		);

		//return created state list
		return states;
	}

//createThemedButtonDrawable
	public static StateListDrawable createThemedButtonDrawable(int roundCorner, final int strokeWidth, final int filledColor, final int strokeColor, final boolean buttonBar, final boolean bkHasImages){  
		//static data
		final int transparentColor = main.appContext.getResources().getColor(R.color.transparent);
		//calculate dim from dp
		final int strokeWidthPx = dpToPx(strokeWidth);
		// Builds the same three states as createButtonDrawable. The difference is that on a button
		// bar the pressed colors depend on main.isDarkTheme and on whether a fill color is set.
		final int roundCornerPx = dpToPx(roundCorner);
		final float dashPx = dpToPx(7); // dash length
		final float gapPx = dpToPx(3); // gap length

        
        //create state drawable
		StateListDrawable states = new StateListDrawable();

		ColoredGradientDrawable gradientDrawable = new ColoredGradientDrawable();
		GradientDrawable gradientDrawableS = new GradientDrawable();
		GradientDrawable gradientDrawableF = new GradientDrawable();

		//apply to button
		gradientDrawable.setCornerRadius(roundCornerPx);
		gradientDrawable.setColor(filledColor);
		if(strokeWidthPx != 0 && filledColor != transparentColor){
			gradientDrawable.setStroke(1, scaleColor(filledColor, 0.60f));
		}


		gradientDrawableS.setColor(strokeColor);
		gradientDrawableS.setCornerRadius(roundCornerPx);
		gradientDrawableS.setStroke(strokeWidthPx, main.appContext.getResources().getColor(R.color.red_color), dashPx, gapPx);

		//finalize
		gradientDrawableF.setCornerRadius(roundCornerPx); 

		if(buttonBar){
			//get color for light/dark schema
			int pressedFill = 0;
			int pressedFillStroke = 0;

			// On a dark theme the pressed state lightens the fill by 1.10 and the stroke by 1.20,
			// for example a channel of 100 becomes 110 and 120. On a light theme it darkens by
			// 0.90 and 0.80. With a transparent fill, translucent white or black resource colors
			// are used instead.
			if(main.isDarkTheme){
				//light select
				pressedFill = main.appContext.getResources().getColor(R.color.white10Alfa);
				pressedFillStroke = main.appContext.getResources().getColor(R.color.white15Alfa);

				if(filledColor != transparentColor){//background color defined
					pressedFill = scaleColor(filledColor, 1.10f);
					pressedFillStroke = scaleColor(filledColor, 1.20f);
				}

			}else{
				//dark select
				pressedFill = main.appContext.getResources().getColor(R.color.black10Alfa);
				pressedFillStroke = main.appContext.getResources().getColor(R.color.black5Alfa);

				if(filledColor != transparentColor){//background color defined
					pressedFill = scaleColor(filledColor, 0.90f);
					pressedFillStroke = scaleColor(filledColor, 0.80f);
				}
			}
					
			gradientDrawableF.setColor(pressedFill);
			gradientDrawableF.setStroke(strokeWidthPx, pressedFillStroke); 

		}else{
			if(filledColor != transparentColor){
				gradientDrawableF.setColor(filledColor);
				gradientDrawableF.setStroke(1, scaleColor(filledColor, 0.60f));
			}else{
				gradientDrawableF.setColor(transparentColor);
				gradientDrawableF.setStroke(strokeWidthPx, transparentColor);
			}
		}

		//create state
		states.addState(
			new int[] {
				android.R.attr.state_pressed
			}
		, gradientDrawableF
		);
		states.addState(
				new int[] {
						android.R.attr.state_selected
				}
				, gradientDrawableS
				);
		states.addState(
			new int[] {
			}
		, gradientDrawable
		);

		//return created state list
		return states;
	}
	/**
	 * Returns an opaque gray from a fraction from 0 to 1. With darker set the level is 255 * (1 -
	 * percent), otherwise 255 * percent. For example percent 0.2 gives a level of 204 with darker
	 * set and 51 without it.
	 */
	static int grayColor(boolean darker, float percent){
		int grayLevel = 0;
		
		if(darker){
			grayLevel = Math.round(255 * (1.0f - percent));
		}else{
			grayLevel = Math.round(255 * percent);
		}
		
		return Color.rgb(grayLevel, grayLevel, grayLevel);
	}
    /**
     * Pressed and default both map to the contrast color of color, so the text color does not
     * change when the button is pressed.
     */
    public static ColorStateList createButtonTextColors(int color, boolean hasColor){   
    	int[][] states;
    	int[] colors;
    	

    	
    	if(hasColor){
    		states = new int[][] {
    			    new int[] { android.R.attr.state_pressed}, // pressed
    			    new int[] {} // default
    			};
    		colors = new int[] {
    		    getContrastTextColor(color),
    		    getContrastTextColor(color)
    		};    		
    	}else{
    		states = new int[][] {
    			    new int[] { android.R.attr.state_pressed}, // pressed
    			    new int[] {} // default
    			};
    		colors = new int[] {
    		    getContrastTextColor(color),
    		    getContrastTextColor(color)
    		};
    	}
    	
    	ColorStateList textColorList = new ColorStateList(states, colors);
    	
    	return textColorList;
    }
    

    
  
    
    /**
     * Uses the same mean-of-RGB test with threshold 140 as isLightBackground. A mean below 140
     * gets the light text color, for example rgb(40,40,40), and anything else gets black.
     */
    static int getContrastTextColor(int colorCode){
    	
    	// A transparent background has no color of its own, so the font color is used
    	// instead.
    	if(colorCode == main.appContext.getResources().getColor(R.color.transparent)){
    		return main.fontColor;
    	}
    	
		if(((Color.red(colorCode) + Color.green(colorCode) + Color.blue(colorCode))/3) < 140){
			return main.appContext.getResources().getColor(R.color.light_text_color);
		}else{
			return main.appContext.getResources().getColor(R.color.black_color);
		}
	}
    
    /**
     * Integer mean of each channel, with alpha dropped. For example red rgb(255,0,0) and blue
     * rgb(0,0,255) give rgb(127,0,127). Null gives 0. An empty array divides by zero and throws
     * ArithmeticException.
     */
    static int averageColor(int[] colorCodes){
    	if(colorCodes == null){
    		return 0;
    	}
    	
    	int sumR = 0;
    	int sumG = 0;
    	int sumB = 0;
    	
    	for(int i=0; i<colorCodes.length; i++){
    		sumR += Color.red(colorCodes[i]);
    		sumG += Color.green(colorCodes[i]);
    		sumB += Color.blue(colorCodes[i]);
    	}

		return Color.rgb(sumR / colorCodes.length, sumG / colorCodes.length, sumB /colorCodes.length);
    }
    
    /**
     * Applies shiftChannel to R, G and B and drops alpha. A percent of 50 leaves the color as it
     * is, lower values darken and higher values lighten.
     */
    static int darkenColor(int colorCode, int percent){
    	int r = Color.red(colorCode);
    	int g = Color.green(colorCode);
    	int b = Color.blue(colorCode);

		return Color.rgb(shiftChannel(r,percent), shiftChannel(g,percent), shiftChannel(b,percent));
    }
    
    /**
     * Multiplies each channel by factor. Values over 1 brighten and are capped at 255, so 200 *
     * 1.2 gives 240. Alpha is dropped, and the result is opaque.
     */
    static int scaleColor(int colorCode, float factor){
    	float r = Color.red(colorCode) * factor;
    	float g = Color.green(colorCode)* factor;
    	float b = Color.blue(colorCode)* factor;
    	
    	// Only the upper bound is capped. The factors passed in this class (0.60, 0.80, 0.90,
    	// 1.10, 1.20) are positive, so the channels never go below 0.
    	if(g > 255){
    		g = 255;
    	}
    	
    	if(b > 255){
    		b = 255;
    	}
    	
    	if(r > 255){
    		r = 255;
    	}
    	
		return Color.rgb(Math.round(r), Math.round(g), Math.round(b));
    }
    
    /**
     * Below 50 the channel falls by color / 50 per point under 50. From 50 up it rises by (255 -
     * color) / 50 per point over 50. Both steps use integer division. For example 200 at 30 gives
     * 200 - 4 * 20 = 120, and 200 at 70 gives 200 + 1 * 20 = 220. Any channel below 50 has a step
     * of 0 and does not darken. The result is clamped to 0 to 255.
     */
    static int shiftChannel(int color, int percent){
    	float newValue = color;
    	
    	
    	if(percent < 50){
    		newValue = color - (color / 50)*(50 - percent);
    	}else{
    		newValue = color + ((255 - color) / 50)*(percent - 50);
    	}
    	
    	newValue = Math.round(newValue);
    	
    	if(newValue > 255){
    		newValue = 255;
    	}
    	
    	if(newValue < 0){
    		newValue = 0;
    	}
    	
    	return (int) newValue;
    }
    

    /**
     * Null or empty prompt gives null. Entries whose name contains the prompt, ignoring case, are
     * collected, and their index field is set to where the match starts. Note that this writes
     * into the source entries. The list is then sorted by that position. Collections.sort is
     * stable, so entries with the same position keep their source order. For example "jo" puts
     * "John" (0) before "1 John" (2).
     */
    public static BookEntry[] searchItems(BookEntry[] sourceArray, String prompt){
		if(prompt == null){
			return null;
		}
		
		if(prompt.length() == 0){
			return null;
		}
		
    	ArrayList<BookEntry> targetList = new ArrayList<BookEntry>();
    	//search for items
    	if(sourceArray != null){
			for(int i=0; i<sourceArray.length; i++){
		    	if(sourceArray[i].name != null){
		    		if(sourceArray[i].name.toLowerCase().contains(prompt.toLowerCase())){
		    			//found
		    			sourceArray[i].index = sourceArray[i].name.toLowerCase().indexOf(prompt.toLowerCase());
		    			targetList.add(sourceArray[i]);
		    		}
		    	}
		    }
    	}
	    
    	Collections.sort(targetList, new Comparator<BookEntry>(){
    	    @Override
    	    public int compare(BookEntry f1, BookEntry f2)
    	    {
    	        if(f1.index == f2.index)
    	            return 0;
    	        return f1.index > f2.index ? 1 : -1;
    	    }});
    	
    	BookEntry[] targetArray = null;
	    
	    if(targetList.size() > 0){
	    	targetArray = new BookEntry[targetList.size()];
	    }else{
	    	// No match returns null, not an empty array, the same as an empty prompt.
	    	return targetArray;
	    }
    	
    	//copy matches into a new array
    	for(int i=0; i<targetList.size(); i++){
    		// The copies carry id, orderId, parentId and name only. The computed index stays on
    		// the source entries and is not copied.
    		targetArray[i] = new BookEntry();

    		targetArray[i].id = targetList.get(i).id;
    		targetArray[i].orderId = targetList.get(i).orderId;
    		targetArray[i].parentId = targetList.get(i).parentId;
    		targetArray[i].name = targetList.get(i).name;
    	}
    	
    	return targetArray;
    }
    
    /**
     * Returns the first entry whose trimmed name, lowercased, is at the start of the lowercased
     * prompt. For example "john 3:16" matches "John". Because the first hit in array order wins, a
     * shorter name earlier in the array is chosen over a longer one later. A null array gives -1,
     * and so does no match.
     */
    public static int findItemIndex(BookEntry[] sourceArray, String prompt){
    	
    	if(sourceArray == null){
			return -1;
	    }
    	
	    for(int i=0; i<sourceArray.length; i++){
	    	if(prompt.toLowerCase().indexOf(sourceArray[i].name.toLowerCase().trim()) == 0){
	    		//found
	    		return i;
	    	}
	    }
    	
    	return -1;
    }
    
    //reads "<sep><chapter><sep><verse>" numbers following a leading separator
    public static String[] parseChapterAndVerse(String text){
    	String[] parts = {"", ""};
    	
    	// Parsing only starts when the first character is a space, '_', '-' or ','. For example "
    	// 3:16" gives ["3", "16"], "_12" gives ["12", ""], " 3a" gives ["3", ""], and "3:16" gives
    	// ["", ""].
    	if(text.charAt(0) == ' ' || text.charAt(0) == '_' || text.charAt(0) == '-' || text.charAt(0) == ','){
    		int i = 1;
    		while(i < text.length()){
    			if(Character.isDigit(text.charAt(i))){
    				parts[0] = parts[0] + text.charAt(i);
    				i++;
    				continue;
    			}
    			
    			if(text.charAt(i) != ' ' && text.charAt(i) != '_' && text.charAt(i) != '-' && text.charAt(i) != ':'){
    				return parts;
    			}
    			
    			// Exactly one separator is consumed before the verse digits. So " 3 - 16" stops at
    			// '-' and gives ["3", ""].
    			for(int j = i + 1; j < text.length() && Character.isDigit(text.charAt(j)); j++){
    				parts[1] = parts[1] + text.charAt(j);
    			}
    			return parts;
    		}
    	}
    	
    	return parts;
    }
    

  	/**
  	 * Returns a first entry "Header!" plus the localized label, followed by every file name in
  	 * /system/fonts in the order listFiles gives. If the folder is missing or cannot be listed,
  	 * the result is an empty array without the header.
  	 */
  	static String[] listSystemFonts(){

  		ArrayList<String> fontList = new ArrayList<String>();
  		
  		File root = new File("/system/fonts");
  		if(root.exists()){
  			File[] files = root.listFiles();
  		    if (files != null) {
  		    	//add for system fonts
    			fontList.add(new String("Header!" + main.appContext.getResources().getString(R.string.app_system_fonts)));

  		        for (int i=0;i<files.length;i++) {
  		            fontList.add(new String(files[i].getName()));
  		        }

  		        
  		    }
  		}
  		
  		return  fontList.toArray(new String[0]);
  		
  	}
  	
  	/**
  	 * Tries the system font file first. If that file does not exist, it tries the asset
  	 * fonts/<name>-FB.ttf when bold is set, and then fonts/<name>-F.ttf. If nothing loads, the
  	 * view keeps its current typeface, and any exception is swallowed.
  	 */
  	static void applySystemFont(TextView item, String rawFontName, boolean bold){
		//try
		File fontFile  = new File("/system/fonts/" + rawFontName);
		try {
		    if(fontFile.exists()){
		    	//try to apply font
		    	item.setTypeface(Typeface.createFromFile(fontFile));
		    }else{
		    	Typeface testFace = null;
		    	//try to use bold version fonts
		    	if(bold){
		    		try {
				    	testFace = Typeface.createFromAsset(main.appContext.getAssets(), "fonts/" + rawFontName + "-FB.ttf");
		    		} catch(Exception e) {
		    			testFace = null;
		    		}
		    	}
		    	
		    	if(testFace == null){
		    		try {
				    	testFace = Typeface.createFromAsset(main.appContext.getAssets(), "fonts/" + rawFontName + "-F.ttf");
		    		} catch(Exception e) {
		    			testFace = null;
		    		}
		    	}
		    	
		    	if(testFace != null){
			    	//try to apply font
			    	item.setTypeface(testFace);
		    	}
		    }
			
		} catch(Exception e) {
			//silent error
			
		}
	}
  	
  	/**
  	 * Same lookup order as applySystemFont, but it returns the typeface, or null when nothing
  	 * loads. A system file that exists but fails to load does not fall back to the assets.
  	 */
  	static Typeface loadFont(String fontName, boolean bold){
  		File fontFile = new File("/system/fonts/" + fontName);
  		Typeface typeface = null;
  		
  		if(fontFile.exists()){
  			try {
  				typeface = Typeface.createFromFile(fontFile);
  			} catch(Exception e) {
  			}
  		}else{
  			//try to use bold version fonts
  			if(bold){
  				try {
  					typeface = Typeface.createFromAsset(main.appContext.getAssets(), "fonts/" + fontName + "-FB.ttf");
  				} catch(Exception e) {
  				}
  			}
  			
  			if(typeface == null){
  				try {
  					typeface = Typeface.createFromAsset(main.appContext.getAssets(), "fonts/" + fontName + "-F.ttf");
  				} catch(Exception e) {
  				}
  			}
  		}
  		
  		return typeface;
  	}

  	/**
  	 * Looks for the first translation whose language equals the upper-cased device language code,
  	 * for example "pt" becomes "PT". Then it scans the run of same-language entries that follows.
  	 * If any of them is installed in user data or the database path, -1 is returned so nothing is
  	 * suggested. Otherwise the first match is returned. The scan stops at the first entry in
  	 * another language, so only same-language entries that sit next to each other are checked.
  	 */
  	static int findDefaultTranslation(){
  		//search for default language (to device)
  		String userLang = Locale.getDefault().getLanguage().toUpperCase();
  		//search a bible with same language
  		int defaultBibleIndex = -1;
  		for(int i=0; i<main.bibleItems.length; i++){
  			if(main.bibleItems[i].language.equals(userLang)){
  				defaultBibleIndex = i;
  	  			break;
  			}
  		}
  		
  		if(defaultBibleIndex != -1){
  			//found bible in same language
  			//check for the all installed same language bibles
  			for(int i=defaultBibleIndex; i<main.bibleItems.length; i++){
  				if(!main.bibleItems[i].language.equals(userLang)){
  					break;
  				}
  				
	  			if(findFileLocation(AppConstants.userDataPath, AppConstants.databasePath, main.bibleItems[i].fileName) != 0){
	  				//a bible in this language is already installed
	  				return -1;
	  			}
  			}
  			
  			return defaultBibleIndex;
  		}
  	
  		return -1;
  	}

  	
  	/**
  	 * Orders translations in four passes: installed in the device language, other installed, not
  	 * installed in the device language, then the rest. Each pass keeps the source order. The
  	 * placed flags stop any item from being added twice, so each item appears exactly once and
  	 * vIndex ends at the array length. Null input gives null, and so does an empty array, since
  	 * sortedList is only allocated when there is at least one item.
  	 */
  	static BibleItem[] sortTranslations(BibleItem[] rawList){
		if(rawList == null){
	  		return null;
		}
  		String userLang = Locale.getDefault().getLanguage().toUpperCase();
  		
  		BibleItem[] sortedList = null;
  		int vIndex = 0;
  		
  		//reset all flags
  		for(int i=0; i<rawList.length; i++){
  			// Flags left from an earlier call would otherwise keep items out of every pass and
  			// leave null slots at the end.
  			rawList[i].placed=false;
  		}
  		
  		//create default target list
  		if(rawList != null){
	  		if(rawList.length > 0){
	  			//create a list (sorted) with the available
	  			sortedList = new BibleItem[rawList.length];
	
	  			for(int i=0; i<rawList.length; i++){
	  				// String.matches treats userLang as a regular expression that must match the
	  				// whole string. For plain letter codes this is the same as equals.
	  				if(rawList[i].language.matches(userLang)){
	  					if(findFileLocation(AppConstants.userDataPath, AppConstants.databasePath, rawList[i].fileName) > 0){
	  						//bible found
	  						rawList[i].placed=true;
	  						// The slot holds the same object as rawList, not a copy.
	  						sortedList[vIndex] = rawList[i];
	  						vIndex++;
	  					}
	  				}
	  			}

	  			for(int i=0; i<rawList.length; i++){
	  				if(!rawList[i].placed){
	  					if(findFileLocation(AppConstants.userDataPath, AppConstants.databasePath, rawList[i].fileName) > 0){
	  						//bible found
	  						rawList[i].placed=true;
	  						sortedList[vIndex] = rawList[i];
	  						vIndex++;
	  					}
	  				}
	  			}
	  			
	  			for(int i=0; i<rawList.length; i++){
	  				if(!rawList[i].placed){
		  				if(rawList[i].language.matches(userLang)){
			  						
		  					//bible found
		  					rawList[i].placed=true;
		  					sortedList[vIndex] = rawList[i];
		  					vIndex++;
		  				}
	  				}
	  			}
	  			//no user lang and no installed
	  			for(int i=0; i<rawList.length; i++){
	  				// The last pass takes everything still unplaced, so the array is filled
	  				// completely.
	  				if(!rawList[i].placed){
  						rawList[i].placed=true;
  						sortedList[vIndex] = rawList[i];
  						vIndex++;
	  				}
	  			}
	  		}
  		}
  		
		return sortedList;
  	}
}
