/*
 * Paints brush strokes into an offscreen bitmap that is shown on top of the image. Each draw adds
 * the current stroke to the bitmap, and an undo request clears the bitmap and repaints every
 * stroke kept in the list. Textured strokes use a repeating bitmap shader, decoded once for each
 * texture slot and kept in textures. getDrawDoodleRegion combines the stored strokes' bounds into
 * the area covered by drawing.
 */
package com.alraro.lollicam.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.alraro.lollicam.R;

import java.util.ArrayList;

	public class DoodlingDrawView extends ImageView {
		private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Canvas drawCanvas = new Canvas();
		private ArrayList<BrushStroke> strokes = new ArrayList<BrushStroke>();
		/**
		 * The stroke being drawn now; its path is painted onto the bitmap on every non-undo draw.
		 */
		private BrushStroke currentStroke = new BrushStroke();
		private Bitmap canvasBitmap;

		/**
		 * Once set, the next draw repaints from strokes and then clears the flag; setting it does
		 * not trigger a redraw.
		 */
		Boolean isUndo = false;

		final int typeSolid = 0;
		final int typeTextured = 1;
		final int typeEraser = 0;
		final int typeMarker = 1;
		final int typeSoft = 2;

		final int textureCount = 21;

		public BrushTexture[] textures;

		public DoodlingDrawView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public DoodlingDrawView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
            // The default brush width is 14 dp in pixels; for example, at density 3 it is 42 px.
            currentStroke.strokeWidth =
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                            getResources().getDisplayMetrics());
			currentStroke.brushType = typeSolid;
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeJoin(Paint.Join.ROUND);
			strokePaint.setStrokeCap(Paint.Cap.ROUND);

			textures = new BrushTexture[21];
		}

		public DoodlingDrawView(Context context){
			this(context, null);
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();

			if (canvasBitmap != null) {
				canvasBitmap.recycle();
				canvasBitmap = null;
			}
		}

		public void setBrushSize(int strokeWidth) {
			// Clearing the path stops the existing path from being painted again at the new size
			// on the next draw.
			this.currentStroke.clearPath();
			this.currentStroke.strokeWidth = strokeWidth;
		}

		public void setBrushType(int brushType) {
			this.currentStroke.clearPath();
			this.currentStroke.brushType = brushType;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The bitmap is created on first draw at the fixed capture size from dimension
			// resources, not at the view's size, and is created again after detaching.
			if (canvasBitmap == null) {
				int width = getResources().getDimensionPixelSize(R.dimen.doodling_capture_img_width);
				int height = getResources().getDimensionPixelSize(R.dimen.doodling_capture_img_height);
				canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				drawCanvas.setBitmap(canvasBitmap);
			}

			if(isInEditMode()){
				return;
			}

			if(isUndo){
				drawCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
				for(BrushStroke stroke : strokes){
					drawStroke(drawCanvas, stroke);
				}
				isUndo = false;
			}else{
				// The bitmap keeps earlier paint, so only the current stroke is added here.
				drawStroke(drawCanvas, currentStroke);
			}

			canvas.drawBitmap(canvasBitmap, 0, 0, null);
		}

		private void drawStroke(Canvas canvas, BrushStroke bs){
			if (bs.path.isEmpty()) {
				return;
			}

			Paint paint = strokePaint;

			// Set up the paint brush
			switch (bs.brushType) {
				case typeEraser:
					paint.setMaskFilter(null);
					break;
				case typeMarker:
					paint.setMaskFilter(null);
					break;
				case typeSoft:
					paint.setMaskFilter(null);
					break;
				default:
					paint.setMaskFilter(null);
					break;
			}

			// strokePaint is shared by all strokes, so the shader is set or cleared each time to
			// stop one stroke's texture from carrying over to the next.
			if (bs.fillType == typeTextured) {
				loadTexture(bs.textureIndex, bs.colorRes);

				paint.setShader(textures[bs.textureIndex].getShader());
			} else {
				paint.setShader(null);
				paint.setColor(getResources().getColor(bs.colorRes));
			}

			paint.setStrokeWidth(bs.strokeWidth);

			drawCanvas.drawPath(bs.path, paint);
		}

		public ArrayList<BrushStroke> getBrushStroke(){
			return strokes;
		}

		public class BrushTexture{
			private Bitmap bitmap;
			private BitmapShader shader;
			private boolean loaded = false;
			private int resId = -1;
			private int flags = 0;

			public Bitmap getBitmap() {
				return bitmap;
			}

			public void setBitmap(Bitmap bitmap) {
				this.bitmap = bitmap;
			}

			public BitmapShader getShader() {
				return shader;
			}

			public void setShader(BitmapShader shader) {
				this.shader = shader;
			}

			public void setResId(int resId){
				this.resId = resId;
			}
		}

		/**
		 * Texture slots are cached by index only; once a slot has a bitmap, later calls with
		 * another resId for that index keep the first bitmap. An index of textureCount or more
		 * loads nothing.
		 */
		public int loadTexture(int index, int resId) {
			if (index < textureCount) {
				if (textures[index] == null) {
					textures[index] = new BrushTexture();
					textures[index].setBitmap(BitmapFactory.decodeResource(getResources(), resId));
					// REPEAT on both axes tiles the texture across the whole stroke.
					textures[index].setShader(new BitmapShader(textures[index].getBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
					textures[index].setResId(resId);
				} else {
					if (textures[index].getBitmap() == null) {
						textures[index].setBitmap(
								BitmapFactory.decodeResource(getResources(), resId));
						textures[index].setShader(new BitmapShader(textures[index].getBitmap(),
								Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
					}
				}
			}

			return index;
		}

		public void setIsUndo(boolean isUndo){
			this.isUndo = isUndo;
		}

		/**
		 * Returns left, top, right and bottom covering every stored stroke, widened by half its
		 * width and clamped to the bitmap. With bounds.left 10 and width 14, the left edge becomes
		 * 3. With no strokes the sentinels pass through, so left > right marks an empty region.
		 */
		public float[] getDrawDoodleRegion(){
			float region[] = new float[4];
			region[0] = 99999;
			region[1] = 99999;
			region[2] = -99999;
			region[3] = -99999;

			for(int i=0; i<strokes.size(); i++){
				float _strokeHalf = strokes.get(i).strokeWidth / 2f;
				if(region[0] > strokes.get(i).bounds.left - _strokeHalf){
					region[0] = strokes.get(i).bounds.left - _strokeHalf;
				}
				if(region[1] > strokes.get(i).bounds.top - _strokeHalf){
					region[1] = strokes.get(i).bounds.top - _strokeHalf;
				}
				if(region[2] < strokes.get(i).bounds.right + _strokeHalf){
					region[2] = strokes.get(i).bounds.right + _strokeHalf;
				}
				if(region[3] < strokes.get(i).bounds.bottom + _strokeHalf){
					region[3] = strokes.get(i).bounds.bottom + _strokeHalf;
				}
			}

			if(region[0] < 0) region[0] = 0;
			if(region[1] < 0) region[1] = 0;
			if(region[2] > drawCanvas.getWidth()) region[2] = drawCanvas.getWidth();
			if(region[3] > drawCanvas.getHeight()) region[3] = drawCanvas.getHeight();

			return region;
		}

		private static class BrushStroke {
			public final Path path = new Path();
			public int brushType = 0;
			public int strokeWidth;
			public int textureIndex;
			public int fillType;
			public int colorRes;

			public RectF bounds = new RectF();

			public BrushStroke(){
			}

			public void clearPath(){
				this.path.reset();
			}

		}
	}
