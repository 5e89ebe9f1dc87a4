/*
 * Holds the editor's drawing defaults (colors, stroke widths, font sizes, glow, shadow, arrow
 * flags, font path and the freehand text character) in a private SharedPreferences file. The
 * constructor reads each value from its key, falling back to a built-in default. save() clears the
 * file and writes the fields back. Fields are edited directly by callers between loading and
 * saving.
 */
package com.brarinor.andcamera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

public class JpgEditDef
{
/**
 * Both the constructor and save() open the preferences file under this name, so they always
 * address the same file.
 */
String PREFS_NAME = "JpgEditDef";

// keys
final String _rect_color="rect_color";
/**
 * Renaming any of these key strings leaves the old stored value unread, so the field silently
 * falls back to its constructor default.
 */
final String _rect_bg="rect_bg";
final String _rect_strokeWidth="rect_strokeWidth";

final String _line_arrow_flags="line_arrow_flags";
final String _line_color="line_color";
final String _line_strokeWidth="line_strokeWidth";

final String _text_font_size="text_font_size";
final String _text_color="text_color";
final String _text_bg="text_bg";
final String _text_shadow="text_shadow";

final String _text_bg_type="text_bg_type";
final String _shadowBlurPercent="shadowBlurPercent";
final String _shadowColor="shadowColor";
final String _text_poly_font_size="text_poly_font_size";
final String _gradient_fg="gradient_fg";

final String _text_stroke_color="text_stroke_color";
final String _text_stroke_width="text_stroke_width";
final String _bgShadow="bgShadow";
final String _lineShadow="lineShadow";
final String _emojiFontSize="emojiFontSize";
final String _fontPath="fontPath";

final String _freeHandArrowFlags="freeHandArrowFlags";

final String _freehandColor="freehandColor";
final String _freehandStrokeWidth="freehandStrokeWidth";

final String _freeHandGlowPer="freeHandGlowPer";
final String _freeHandGlowColor="freeHandGlowColor";
final String _freeHandType="freeHandType";
final String _rectGlowColor="rectGlowColor";
final String _rectGlowW="rectGlowW";

	// for freehand TEXT
final String _freehand_text_ch="freehand_text_ch";


int rect_color;
int rect_bg;
/**
 * Byte and short fields are stored as ints but narrowed when read back, so a saved width above 127
 * wraps negative (200 reads back as -56).
 */
byte rect_strokeWidth;

int line_color;
int freehandColor;
byte line_arrow_flags;
byte line_strokeWidth;
byte freehandStrokeWidth;
short emojiFontSize;
byte freeHandArrowFlags;

short freeHandGlowPer;
byte rectGlowW;


int text_font_size;
int text_poly_font_size;
int text_color;
int text_stroke_color;
byte text_stroke_width;
int text_bg;
int text_shadow;
int text_bg_type;
int gradient_fg;
int bgShadow;
byte lineShadow;
int freeHandGlowColor;
byte freeHandType;
int rectGlowColor;
byte shadowBlurPercent;
int shadowColor;
String fontPath;

String freehand_text_ch;

/**
 * Loads every field from the preferences file, using the second argument of each getter as the
 * value when the key has never been saved.
 */
JpgEditDef(Activity ac)
{
	SharedPreferences prefs = ac.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

	rect_color = prefs.getInt(_rect_color, 0xFFFFFFFF);
	rect_bg= prefs.getInt(_rect_bg, Color.argb(127, 0xFF, 0xFF, 0)); // default color = 50% transparent yellow
	rect_strokeWidth= (byte)prefs.getInt(_rect_strokeWidth, 2);

	line_color = prefs.getInt(_line_color, 0xFFFF0000);
	freehandColor = prefs.getInt(_freehandColor, 0xFFFF0000);
	line_arrow_flags= (byte)prefs.getInt(_line_arrow_flags, 0);
	line_strokeWidth= (byte)prefs.getInt(_line_strokeWidth, 3);
	freehandStrokeWidth= (byte)prefs.getInt(_freehandStrokeWidth, 3);
	emojiFontSize=(short) prefs.getInt(_emojiFontSize, 120);
	freeHandArrowFlags = (byte)prefs.getInt(_freeHandArrowFlags, 0);
	// The byte cast limits the glow percentage to -128..127, and the next line clamps negatives to
	// 0. For example, a stored 200 becomes -56 and then 0.
	freeHandGlowPer = (short)(byte)prefs.getInt(_freeHandGlowPer, 0);
	if(freeHandGlowPer<0) freeHandGlowPer=0;
	rectGlowW=(byte)prefs.getInt(_rectGlowW, 0);

	text_font_size=prefs.getInt(_text_font_size, 96);
	text_poly_font_size=prefs.getInt(_text_poly_font_size, 512);

	text_color=prefs.getInt(_text_color, 0xffff0000);
	text_stroke_color=prefs.getInt(_text_stroke_color, 0xffffff00); // default = yellow stroke
	text_stroke_width= (byte)prefs.getInt(_text_stroke_width, 2);
	text_bg=prefs.getInt(_text_bg, 0xFFFFFFFF);
	text_shadow=prefs.getInt(_text_shadow, 5);
	text_bg_type=prefs.getInt(_text_bg_type, 3);
	gradient_fg=prefs.getInt(_gradient_fg, 0xFF0000FF);
	bgShadow=prefs.getInt(_bgShadow, 0);
	lineShadow= (byte)prefs.getInt(_lineShadow, 0);
	freeHandGlowColor=prefs.getInt(_freeHandGlowColor, 0xFFFF0000);
	freeHandType= (byte)prefs.getInt(_freeHandType, 0);
	rectGlowColor=prefs.getInt(_rectGlowColor, 0xFFFF0000);
	shadowBlurPercent= (byte)prefs.getInt(_shadowBlurPercent, 10); // default = 10
	shadowColor=prefs.getInt(_shadowColor, 0xAF000000); // default = black, alpha 175

	// Stays null until a font path has been saved.
	fontPath = prefs.getString(_fontPath, null);
	// The default freehand text character is a heart.
	freehand_text_ch=prefs.getString(_freehand_text_ch, "♥");
	}

/**
 * Writes the current field values to the preferences file, replacing what was there.
 */
void save(Activity ac)
{
    // We need an Editor object to make preference changes.
    SharedPreferences settings = ac.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();

	// Clearing first leaves only the keys written below in the file.
	editor.clear(); 

	editor.putInt(_rect_color,rect_color); 
	editor.putInt(_rect_bg,rect_bg); 
	editor.putInt(_rect_strokeWidth,rect_strokeWidth); 

	editor.putInt(_line_color,line_color); 
	editor.putInt(_line_strokeWidth,line_strokeWidth); 
	editor.putInt(_line_arrow_flags,line_arrow_flags); 
	editor.putInt(_freehandStrokeWidth,freehandStrokeWidth); 

	editor.putInt(_text_font_size,text_font_size); 
	editor.putInt(_text_poly_font_size,text_poly_font_size); 
	editor.putInt(_text_color,text_color); 
	editor.putInt(_text_stroke_color,text_stroke_color); 
	editor.putInt(_text_stroke_width,text_stroke_width); 
	editor.putInt(_text_bg,text_bg); 
	editor.putInt(_text_shadow,text_shadow); 
	editor.putInt(_text_bg_type,text_bg_type); 
	editor.putInt(_gradient_fg,gradient_fg); 

	editor.putInt(_freeHandGlowPer,freeHandGlowPer); 
	editor.putInt(_freeHandGlowColor,freeHandGlowColor); 
	editor.putInt(_freehandColor,freehandColor); 
	editor.putInt(_freeHandType,freeHandType); 

	editor.putInt(_rectGlowW,rectGlowW); 
	editor.putInt(_rectGlowColor,rectGlowColor); 

	editor.putInt(_shadowBlurPercent,shadowBlurPercent); 
	editor.putInt(_shadowColor,shadowColor); 	

	editor.putInt(_bgShadow,bgShadow); 	
	editor.putInt(_lineShadow,lineShadow); 	
	editor.putInt(_emojiFontSize,emojiFontSize); 	
	editor.putInt(_freeHandArrowFlags,freeHandArrowFlags); 	

	// Putting a null string removes the key, so the next load sees null again.
	editor.putString(_fontPath, fontPath);	

	editor.putString(_freehand_text_ch, freehand_text_ch);	


    // Commit the edits!
    editor.commit();
	}



}
