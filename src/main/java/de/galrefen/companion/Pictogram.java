/*
 * Draws a square pictogram, chosen by a kind string and centered in the view. Kinds listed in the
 * three sprite atlases (except plus) are cut from a bitmap that is decoded on first use and shared
 * by every instance. Other kinds use the constructor's tintable drawable if one exists, and
 * otherwise are traced as strokes on a 64-unit design grid. The side length is the smaller view
 * dimension, capped by maxSizeDp. Unless accents is set, all art is recolored to the given color.
 */
package de.galrefen.companion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.Arrays;

public class Pictogram extends View {
    /**
     * The atlases are static, so each is decoded on the first draw that needs it and then reused
     * by every Pictogram.
     */
    private static Bitmap actionAtlas, workAtlas, noteAtlas;
    /**
     * maxSizeDp caps the drawn size in density-independent pixels; the infinite default leaves the
     * view's own size as the only limit.
     */
    final String kind; final int color; final boolean accents; final Drawable artwork; float maxSizeDp = Float.POSITIVE_INFINITY;
    /**
     * The stroke paint is reused across draws; onDraw resets its color, style, width, cap and join
     * before each vector drawing, so a per-kind change such as the plus width does not carry over.
     */
    final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public Pictogram(Context c, String kind, int color) { this(c, kind, color, false); }
    public Pictogram(Context c, String kind, int color, boolean accents) {
        // mutate() gives this view its own drawable state, so tinting it does not change other
        // users of the same resource; with accents the artwork keeps its own colors.
        super(c); this.kind = kind; this.color = color; this.accents = accents; int resId = artworkResource(kind); this.artwork = resId == 0 ? null : c.getDrawable(resId).mutate(); if(artwork != null && !accents) artwork.setTint(color); setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    /**
     * Maps the six work kinds to standalone drawables; any other kind returns 0, which the
     * constructor treats as no artwork.
     */
    static int artworkResource(String kind) { switch(kind) {case "tillage": return R.drawable.measure_tillage; case "sowing": return R.drawable.measure_sowing; case "spraying": return R.drawable.measure_spraying; case "fertilization": return R.drawable.measure_fertilization; case "harvest": return R.drawable.measure_harvest; case "tools": return R.drawable.measure_tools; default: return 0;} }
    /**
     * Takes x,y pairs and draws one open polyline through them in the current canvas space;
     * callers pass an even number of values, at least two.
     */
    private void line(Canvas c, float...p){ Path path=new Path(); path.moveTo(p[0],p[1]); for(int i=2;i<p.length;i+=2) path.lineTo(p[i],p[i+1]); c.drawPath(path,strokePaint); }
    @Override protected void onDraw(Canvas c) {
        // Example: a 200 by 120 view with maxSizeDp 24 at density 2 gets size min(120, 48) = 48
        // pixels.
        super.onDraw(c);float size=Math.min(Math.min(getWidth(),getHeight()),maxSizeDp*getResources().getDisplayMetrics().density);
        // Each lookup yields -1 when the kind is not listed; index starts as the action position
        // and is replaced by the work position when the work atlas is chosen.
        String[] workKeys={"tillage","sowing","spraying","fertilization","harvest","tools"}; String[] actionKeys={"plus","check","back","next","calendar","location","camera","microphone","sync","area","person","tractor"}; int noteIndex=Arrays.asList("stone","wet_spot","weeds","wildlife","drainage","other").indexOf(kind);int workIndex=Arrays.asList(workKeys).indexOf(kind),index=Arrays.asList(actionKeys).indexOf(kind);
        // The note atlas is a 3 by 2 grid, so noteIndex 4 maps to column 1, row 1. SRC_IN keeps
        // only the bitmap's alpha and fills it with color.
        if(workIndex>=0||index>=0||noteIndex>=0){ if(noteIndex>=0){ if(noteAtlas==null) noteAtlas=BitmapFactory.decodeResource(getResources(),R.drawable.note_atlas); Bitmap atlas=noteAtlas; int cols=3,rows=2,w=atlas.getWidth()/cols,h=atlas.getHeight()/rows,x=noteIndex%cols,y=noteIndex/cols; Rect src=new Rect(x*w,y*h,(x+1)*w,(y+1)*h); float scale=size/Math.max(src.width(),src.height()); float dw=src.width()*scale,dh=src.height()*scale,left=(getWidth()-dw)/2f,top=(getHeight()-dh)/2f; Paint artPaint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); if(!accents) artPaint.setColorFilter(new PorterDuffColorFilter(color,PorterDuff.Mode.SRC_IN)); if(!kind.equals("plus")){ c.drawBitmap(atlas,src,new RectF(left,top,left+dw,top+dh),artPaint);return;}}
        else{ Bitmap atlas; int cols,rows,x,y,w,h; if(workIndex>=0){ if(workAtlas==null) workAtlas=BitmapFactory.decodeResource(getResources(),R.drawable.work_atlas); atlas=workAtlas; cols=3; rows=2; index=workIndex; w=atlas.getWidth()/cols;h=atlas.getHeight()/rows; } else { if(actionAtlas==null) actionAtlas=BitmapFactory.decodeResource(getResources(),R.drawable.action_atlas); atlas=actionAtlas; cols=4; rows=3; w=atlas.getWidth()/cols;h=atlas.getHeight()/rows; } x=index%cols; y=index/cols; Rect src=new Rect(x*w,y*h,(x+1)*w,(y+1)*h);
        // work pictograms use fixed crop boxes inside their atlas instead of the grid cell
        if(workIndex>=0){ int[] art={40,130,474,451,538,148,956,432,1006,142,1530,458,39,557,476,939,482,606,1075,931,1100,562,1526,926}; int base=index*4; src=new Rect(art[base],art[base+1],art[base+2],art[base+3]); }
        // The cell is scaled so its longer side equals size and is then centered; a 300 by 200
        // source with size 48 gives scale 0.16 and a 48 by 32 destination.
        float scale=size/Math.max(src.width(),src.height()); float dw=src.width()*scale,dh=src.height()*scale,left=(getWidth()-dw)/2f,top=(getHeight()-dh)/2f;
        // plus has an action cell but skips the bitmap and falls through to the stroke drawing
        // below; every other atlas kind returns after drawing.
        Paint artPaint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); if(!accents) artPaint.setColorFilter(new PorterDuffColorFilter(color,PorterDuff.Mode.SRC_IN)); if(!kind.equals("plus")){ c.drawBitmap(atlas,src,new RectF(left,top,left+dw,top+dh),artPaint);return;}}}
        // The drawable is fitted to the centered size square, rounded to whole pixels, and keeps
        // the tint set in the constructor.
        if(artwork!=null){int box=Math.round(size),x=Math.round((getWidth()-size)/2f),y=Math.round((getHeight()-size)/2f);artwork.setBounds(x,y,x+box,y+box);artwork.draw(c);return;}
        // The canvas is moved to the square's corner and scaled by size/64, so the coordinates
        // below are on a 64 by 64 grid and the 3.5 stroke width scales with them; restore undoes
        // this for the caller.
        c.save(); c.translate((getWidth()-size)/2f,(getHeight()-size)/2f);float s=size/64f;c.scale(s,s);strokePaint.setColor(color);strokePaint.setStyle(Paint.Style.STROKE);strokePaint.setStrokeWidth(3.5f);strokePaint.setStrokeCap(Paint.Cap.ROUND);strokePaint.setStrokeJoin(Paint.Join.ROUND);
        // home draws a roof polyline, then the house walls with a door notch.
        switch(kind){case "home":line(c,8,30,32,10,56,30);line(c,15,26,15,55,27,55,27,39,38,39,38,55,49,55,49,26);break;case "menu":line(c,12,18,52,18);line(c,12,32,52,32);line(c,12,46,52,46);break;
        // plus alone uses the heavier stroke width of 4.
        case "plus":strokePaint.setStrokeWidth(4);line(c,32,18,32,46);line(c,18,32,46,32);break;case "check":line(c,12,32,26,47,53,17);break;
        case "calendar":c.drawRoundRect(9,14,55,55,4,4,strokePaint);line(c,9,25,55,25);line(c,21,8,21,20);line(c,43,8,43,20);line(c,21,38,29,46,44,33);break;case "pin":case "other":Path pin=new Path();pin.moveTo(32,57);pin.cubicTo(17,40,10,30,15,18);pin.cubicTo(22,2,45,6,50,20);pin.cubicTo(56,32,42,48,32,57);c.drawPath(pin,strokePaint);c.drawCircle(32,25,7,strokePaint);break;
        case "map":line(c,7,16,23,9,41,16,57,9,57,48,41,55,23,48,7,55,7,16);line(c,23,9,23,48);line(c,41,16,41,55);break;case "mic":c.drawRoundRect(25,8,39,37,7,7,strokePaint);Path p=new Path();p.moveTo(17,29);p.cubicTo(17,51,47,51,47,29);c.drawPath(p,strokePaint);line(c,32,46,32,57);line(c,23,57,41,57);break;
        case "camera":c.drawRoundRect(7,19,57,53,5,5,strokePaint);line(c,18,19,22,10,42,10,46,19);c.drawCircle(32,35,10,strokePaint);break;case "area":line(c,10,12,54,12,54,54,10,54,10,12);line(c,10,40,40,40,40,12);for(int i=0;i<3;i++)line(c,16+i*9,18,16+i*9,34);break;
        case "person":c.drawCircle(32,20,10,strokePaint);c.drawArc(13,34,51,69,180,180,false,strokePaint);line(c,13,51,51,51);break;case "tractor":c.drawCircle(20,45,11,strokePaint);c.drawCircle(49,48,7,strokePaint);line(c,10,34,10,16,29,16,35,36,55,36,55,44);line(c,29,16,29,34,10,34);line(c,34,36,34,49,41,49);line(c,46,35,46,23);break;
        case "undo":line(c,23,13,9,26,23,39);Path u=new Path();u.moveTo(10,26);u.lineTo(40,26);u.cubicTo(59,26,60,53,38,53);c.drawPath(u,strokePaint);break;
        case "list":c.drawRoundRect(14,7,50,57,4,4,strokePaint);for(int i=0;i<3;i++)line(c,23,20+i*11,41,20+i*11);break;
        case "plough":line(c,8,14,52,14,52,23);line(c,20,14,20,28,9,40,29,40,36,29);line(c,43,14,43,31,32,45,53,45,58,35);line(c,6,54,58,54);break;
        case "roller":c.drawRoundRect(9,27,55,46,7,7,strokePaint);line(c,32,12,32,27);for(int i=19;i<52;i+=9)line(c,i,28,i,45);line(c,7,54,57,54);break;
        case "stone":line(c,9,43,17,21,32,12,48,17,56,40,43,53,20,51,9,43);line(c,17,21,28,36,48,17);line(c,28,36,20,51);break;
        case "weeds":line(c,32,54,32,15);leaf(c,32,39,12,23);leaf(c,32,29,52,14);leaf(c,32,48,49,37);break;
        case "wet_spot":drop(c,20,13,9);drop(c,44,7,7);c.drawOval(9,45,55,54,strokePaint);line(c,17,40,24,40);break;case "wildlife":c.drawOval(13,15,26,40,strokePaint);c.drawOval(38,15,51,40,strokePaint);c.drawOval(17,45,24,53,strokePaint);c.drawOval(40,45,47,53,strokePaint);break;
        // Any kind not listed falls to the default: a circle holding a vertical stroke and a dot.
        case "drainage":line(c,8,23,26,23,22,30,28,36,22,42,8,42,8,23);line(c,56,23,39,23,35,30,41,36,35,42,56,42,56,23);drop(c,31,47,5);break;default:c.drawCircle(32,32,23,strokePaint);line(c,32,19,32,34);c.drawCircle(32,44,1,strokePaint);}
        c.restore(); }
    /**
     * Teardrop with its tip at (x,y): two cubic curves bulge r to each side and meet at the bottom
     * point (x, y+2r).
     */
    private void drop(Canvas c,float x,float y,float r){Path p=new Path();p.moveTo(x,y);p.cubicTo(x-r,y+r,x-r,y+2*r,x,y+2*r);p.cubicTo(x+r,y+2*r,x+r,y+r,x,y);c.drawPath(p,strokePaint);}
    /**
     * Leaf from base (x,y) to the tip: the first curve bends through the corner at the base's
     * height, and the second returns through the corner at the tip's height, giving a pointed
     * lens.
     */
    private void leaf(Canvas c,float x,float y,float tipX,float tipY){Path p=new Path();p.moveTo(x,y);p.quadTo(tipX,y,tipX,tipY);p.quadTo(x,tipY,x,y);c.drawPath(p,strokePaint);}
}
