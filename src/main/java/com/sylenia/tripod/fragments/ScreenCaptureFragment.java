/*
 * Lets the user draw freehand marks over a captured picture, then saves the marked result as a
 * JPEG over the source file and hands it to an upload service. onCreateView reads the image path
 * and watermark details from the fragment arguments and binds the toolbar. onResume posts a
 * delayed message whose handler decodes the picture into an image view and layers a FreeDrawView
 * over it inside the holder. Touches on that view build a Path that is committed into a bitmap,
 * drawn with one shared Paint whose color, width and emboss filter are changed by the color
 * picker, the stroke dialog and the pen popup. Saving reads the overlay's drawing cache, stamps
 * four watermark lines when details are present, and overwrites the file; the send path does this
 * in an AsyncTask, then starts the upload service and finishes the activity.
 */
package com.sylenia.tripod.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sylenia.tripod.R;
import com.sylenia.tripod.activity.TripodSensor;
import com.sylenia.tripod.listeners.BackboneCallbackListener;
import com.sylenia.tripod.log.BLog;
import com.sylenia.tripod.services.UploadImageService;
import com.sylenia.gdcmd.utils.NetworkConnection;
import com.sylenia.tripod.views.ColorPickerDialog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * This fragment handles all the required Image Marking Actions,
 * for example stroke attributes and color attributes.
 */
public class ScreenCaptureFragment extends Fragment implements View.OnClickListener{
	
	private static final String TAG = ScreenCaptureFragment.class.getSimpleName();
	
	private EditText summaryInput;
	private ProgressBar progressBar;

	/**
	 * Application context, set in onCreateView before setupViews needs it for the typeface asset,
	 * and used later for the network check and to start the upload service.
	 */
	private Context appContext;

	private RelativeLayout imageHolder;
	private ImageView capturedImageView;

	/**
	 * Overlay created by setupDrawView; it stays null until a picture has loaded, which the
	 * handler, the save menu item and the upload task all test.
	 */
	private FreeDrawView drawView;
	/**
	 * Draws onto markedBitmap; endStroke commits each finished stroke through it, so marks live in
	 * the bitmap rather than in strokePath.
	 */
	private Canvas markCanvas;
	private Path strokePath;
	private Paint bitmapPaint,drawPaint;
	private Bitmap markedBitmap,scaledBitmap;
	private EmbossMaskFilter embossFilter;
	/**
	 * Survives a rebuild of the draw view, because initPaint reapplies the emboss filter whenever
	 * this is true.
	 */
	private boolean highlightMode = false;

	private boolean watermarkDisabled = false;

	private String description,uploadDescription,summary,imagePath;
	/**
	 * markWaterMark reads indices 0 to 3, so a non-null array needs at least four entries.
	 */
	private String[] watermarkDetails;
	
	private ImageButton clearButton,penSettingsButton;
	private TextView currentColorView;
	private int currentColor;
	private PopupWindow penSettingsPopup;
	private ImageView penIndicatorView;
	private BackboneCallbackListener callbackListener;
	
	private int[] presetColors = {Color.CYAN,Color.LTGRAY,Color.BLACK,Color.BLUE,Color.GREEN,Color.MAGENTA,Color.RED,Color.GRAY,Color.YELLOW};
	/**
	 * Pixel width given to drawPaint; the stroke dialog edits it in the range 0 to 100.
	 */
	private int strokeWidth = 5;
	private int penColor;
	/**
	 * Seeded with the nine presets and capped at 14 entries by colorChangedListener.
	 */
	private ArrayList<Integer> recentColors = new ArrayList<Integer>();
	
	private String submittingMessage,submitTitle,submitCompleteMessage,submitErrorMessage;
	
	//Message handler to process when the activity gets focus on resume
	@SuppressLint("HandlerLeak")
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// Only message 1, posted from onResume, loads the picture, once: a later resume keeps the
			// overlay and its marks. The spinner is hidden even if the file has gone.
			if(message.what == 1){
				// The path is read again from the arguments rather than taken from the field set
				// in onCreateView.
				imagePath = getArguments().getString("IMAGE_PATH");
				if(drawView==null && imagePath!=null && new File(imagePath).exists()){
					loadPicture(imagePath);
				}
				progressBar.setVisibility(View.GONE);
			}
		}
	};
	
	private void resetRecentColors(){
		// A new list is built, with the presets appended in array order.
		recentColors = new ArrayList<Integer>();
		for (int i : presetColors) {
			recentColors.add(i);
		}
	}
	
	/**
	 * Method updates the pen color for the stoke.
	 * @param color integer indicating color for the stoke.
	 */
	private void setPenColor(int color){
		// drawPaint is null until a draw view exists; penColor is still stored so initPaint
		// applies it later, and currentColor mirrors it so the picker opens on the pen color.
		if(drawPaint != null)
			drawPaint.setColor(color);
		this.penColor=color;
		currentColor = penColor;
	}

	/**
	 * Method initializes all the views and buttons
	 * @param rootView indicating view's root
	 */
	private void setupViews(View rootView){
		penSettingsButton = (ImageButton)rootView.findViewById(R.id.backbone_pen_settings);
		penSettingsButton.setOnClickListener(this);

		currentColorView = (TextView)rootView.findViewById(R.id.current_color);
		currentColorView.setOnClickListener(this);
		// Needs appContext, so onCreateView must set it before calling setupViews.
		Typeface font = Typeface.createFromAsset(appContext.getResources().getAssets(), "pen.ttf");
		currentColorView.setTypeface(font);
		currentColorView.setTextColor(currentColor);

		clearButton = (ImageButton)rootView.findViewById(R.id.backbone_clear_marks);
		clearButton.setOnClickListener(this);

		((ImageButton)rootView.findViewById(R.id.backbone_send_image)).setOnClickListener(this);
		((ImageButton)rootView.findViewById(R.id.backbone_show_all_actions)).setOnClickListener(this);
		((ImageButton)rootView.findViewById(R.id.backbone_add_screenshot_details)).setOnClickListener(this);
		
		//Hide the action bar
		ActionBar ab = getActivity().getActionBar();
		if(ab!=null)
			ab.hide();
	}

	/**
	 * Method sets the actual picture that needs to be marked.
	 * @param _path string indicating path of image.
	 */
	private void loadPicture(String _path) {
		try {
			//Checks the path
			if(!TextUtils.isEmpty(_path)){
				File file = new File(_path);
				if (file.exists()) {
					
					//Gets the height and width
					DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
					int displayWidth = displayMetrics.widthPixels;
					int displayHeight = displayMetrics.heightPixels;
					
					//Creates the image from the path
					Bitmap original =  BitmapFactory.decodeFile(file.getAbsolutePath());
					capturedImageView.setImageBitmap(original);
					// FreeDrawView's constructor scales this view's drawing cache into its own
					// bitmap, so the cache must be enabled and the picture set before
					// setupDrawView runs.
					capturedImageView.setDrawingCacheEnabled(true);
					
					//Creates and scale the image
					markedBitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight());
					scaledBitmap = Bitmap.createScaledBitmap(original, displayWidth, displayHeight, true);

					//initializes thge drawing view
					setupDrawView();
				}
			}
		} catch (Exception ex) {
			BLog.e(TAG, "setPic() :: "+ex.getLocalizedMessage());
		}
	}
	
	/**
	 * Method sets up the drawing view
	 */
	private void setupDrawView(){
		//Gets the height and width
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int displayWidth = displayMetrics.widthPixels;
		int displayHeight = displayMetrics.heightPixels;
		
		// The overlay takes the holder's laid-out size, not the display size; a width or height of
		// 0 makes createScaledBitmap throw.
		int bitmapWidth = imageHolder.getWidth();
		int bitmapHeight = imageHolder.getHeight();
		
		drawView = new FreeDrawView(getActivity(),bitmapWidth,bitmapHeight);
		drawView.setDrawingCacheEnabled(true);
		drawView.setBackgroundResource(R.color.transparent);
		
		// initPaint builds a new drawPaint each time from penColor, strokeWidth and highlightMode,
		// so a rebuilt overlay keeps the pen settings.
		initPaint();
		imageHolder.addView(drawView);
	}
	
	/**
	 * Method initializes the all the view like Image view and Holder view
	 * @param rootView indicating the root view
	 */
	private void bindViews(View rootView){
		capturedImageView = (ImageView)rootView.findViewById(R.id.attribute_captured_image);
		imageHolder = (RelativeLayout)rootView.findViewById(R.id.backbone_attribute_add_image_holder);
		summaryInput = (EditText)rootView.findViewById(R.id.backbone_screenshot_summary);
		progressBar = (ProgressBar)rootView.findViewById(R.id.marker_image_progress);
	}

	/**
	 * Initializes the Paint used for drawing the strokes
	 */
	private void initPaint() {
		drawPaint = new Paint();
		drawPaint.setAntiAlias(true);
		drawPaint.setDither(true);
		drawPaint.setColor(penColor);
		drawPaint.setStyle(Paint.Style.STROKE);
		drawPaint.setStrokeJoin(Paint.Join.ROUND);
		drawPaint.setStrokeCap(Paint.Cap.ROUND);
		drawPaint.setStrokeWidth(strokeWidth);
		// Light direction (1,1,1), ambient 0.4, specular 6 and blur radius 3.5; the filter is
		// built even in pen mode so penModeListener can switch to it later.
		embossFilter = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);
		if(highlightMode)
			drawPaint.setMaskFilter(embossFilter);
	}

	/**
	 * Shows the dialog for the stroke width
	 */
	private void showStrokeDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Stroke");
		builder.create();

		View sView = getActivity().getLayoutInflater().inflate(R.layout.backbone_pen_stoke, null);
		SeekBar strokeWidthBar = (SeekBar) sView.findViewById(R.id.backbone_pensettings_pen_width);
		// Progress maps straight to pixels; a progress of 0 gives a hairline stroke in Paint.
		strokeWidthBar.setMax(100);
		strokeWidthBar.setProgress(strokeWidth);
		strokeWidthBar.setOnSeekBarChangeListener(strokeWidthListener);

		builder.setView(sView);
		builder.show();
	}
	
	/**
	 * Method shows the dialog for screen shot summary entry.
	 */
	private void showPictureDetailsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Picture Details");

		View sView = getActivity().getLayoutInflater().inflate(R.layout.backbone_picture_summary, null);
		final EditText summaryTxt = (EditText) sView.findViewById(R.id.backbone_picture_details_summary);
		// Pre-filled with the summary already on screen; the description field always starts
		// empty.
		summaryTxt.setText(summaryInput.getText());
		final EditText descriptionTxt = (EditText) sView.findViewById(R.id.backbone_picture_details_description);
		builder.setView(sView);

		// These empty listeners only make the buttons appear; the working handlers are attached
		// after show().
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		final AlertDialog dialog= builder.create();
		dialog.show();
		// Replacing the button's View listener bypasses AlertDialog's automatic dismiss, so the
		// dialog stays open unless the summary is non-empty and a network is reachable, and only
		// then does the save-and-upload task start.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				summaryInput.setText(summaryTxt.getText());
				description = descriptionTxt.getText().toString();
				summary = summaryTxt.getText().toString();
				uploadDescription = description; 

				if(!TextUtils.isEmpty(summaryTxt.getText().toString())){
					if(NetworkConnection.isConnectedToNetwork(appContext)){
						dialog.dismiss();
						new SaveAndUploadTask().execute();
					}else{
						Toast.makeText(getActivity(),getActivity().getString(R.string.tripod_message_no_internet_connection), Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(getActivity(), "Please Enter Summary", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Method shows the general color picker dialog
	 */
	private void showColorPicker(){
		// The picker opens on currentColor and reports the choice to colorChangedListener.
		ColorPickerDialog dialog = new ColorPickerDialog(getActivity(),colorChangedListener,currentColor);
		dialog.show();
	}
	
	/**
	 * Writes/Saves the marked image to the file
	 */
	private void saveMarkedImage(Bitmap overlay){
		// The save overwrites the file at imagePath as a JPEG at quality 50, taken from the
		// overlay's drawing cache, which holds the image plus marks; it is read on the UI thread. If
		// nothing has been loaded, overlay is null and the resulting NullPointerException is only
		// logged. Exceptions other than I/O and null pointer propagate to the caller.
		try{
			if(imagePath!=null && imagePath.length()>0){
				File file = new File(imagePath);
				Bitmap smBitmap = Bitmap.createBitmap(overlay);
				// Stamped only when details were passed and watermarking is not disabled;
				// markWaterMark returns a new bitmap.
				if(!watermarkDisabled && watermarkDetails!=null){
					smBitmap = markWaterMark(smBitmap,watermarkDetails);
				}
				if (file.exists()) {
					file.delete();
				} 
				FileOutputStream fos = new FileOutputStream(file);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				try{
					smBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
					bos.flush();
				}finally{
					bos.close();
				}
				fos.flush();
				fos.close();
			}
		}catch(IOException ioe){
			BLog.e(TAG, "saveMarkedImage() :: "+ioe.getMessage());
		}catch(NullPointerException npe){
			BLog.e(TAG, "saveMarkedImage() :: "+npe.getMessage());
		}
	}
	
	/**
	 * Writes the water mark details to the captured image
	 * @param source The source image
	 * @param watermarkDetails details which needs to be marked as watermark
	 * @return Bitmap the watermarked image
	 */
	public static Bitmap markWaterMark(Bitmap source,String[] watermarkDetails) {
		int width = source.getWidth();
		int height = source.getHeight();
		// Drawing goes onto a fresh bitmap of the same size and config, leaving source untouched.
		Bitmap dest = Bitmap.createBitmap(width, height, source.getConfig());

		Canvas canvas = new Canvas(dest);
		canvas.drawBitmap(source, 0, 0, null);

		Paint paint = new Paint();

		// Text size 50 px; each following line sits one line height, descent minus ascent, below
		// the previous baseline.
		float scale = 50;
		int delta = 200;
		paint.setTextSize(scale);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.LEFT);

		String pic_Detail_Line_1 = watermarkDetails[0];
		// The first baseline is 600 px left of the right edge and 200 px above the bottom: for a
		// 1080 x 1920 image, x = 480 and y = 1720.
		float x= width - delta*3;
		float y = height-delta;
		canvas.drawText(pic_Detail_Line_1, x, y, paint);
		int ys = (int) (y+(-paint.ascent()+ paint.descent()));

		// Index 1 follows a fixed "Unit # " prefix, indices 2 and 3 are joined by " : ", and the
		// fourth line is the current date and time in the default locale's format.
		String pic_Detail_Line_2 = "Unit # " + watermarkDetails[1];
		canvas.drawText(pic_Detail_Line_2, x, ys, paint);
		ys = (int) (ys+(-paint.ascent()+ paint.descent()));

		String pic_Detail_Line_3 = watermarkDetails[2] + " : " + watermarkDetails[3];
		canvas.drawText(pic_Detail_Line_3, x, ys, paint);
		ys = (int) (ys+(-paint.ascent()+ paint.descent()));

		DateFormat format = DateFormat.getDateTimeInstance();
		String ds = format.format(Calendar.getInstance().getTime());
		canvas.drawText(ds, x, ys, paint);
		return dest;
	}
	
	/**
	 * Method to retrieve the watermarked image from the path specified
	 * @param imagePath:Path of the image to be marked.
	 * @return Bitmap the water marked image
	 */
	public Bitmap getWaterMarkBitMap(String imagePath) {
		// decodeFile returns null for an unreadable path, and markWaterMark then throws
		// NullPointerException; watermarkDetails must also hold four entries.
		Bitmap bitmap =  BitmapFactory.decodeFile(imagePath);
		bitmap = markWaterMark(bitmap,watermarkDetails);
		return bitmap;
	}
	
	private RadioGroup.OnCheckedChangeListener penModeListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Pen mode clears the mask filter and highlight mode sets the shared emboss filter;
			// both branches use drawPaint, which exists only once a picture has loaded.
			if(checkedId == R.id.backbone_pen_settings_pen){
				drawPaint.setMaskFilter(null);
				highlightMode = false;
				if(penIndicatorView==null)
					return;
				penIndicatorView.setBackgroundResource(R.drawable.ic_backbone_img_pen);
			}else if(checkedId == R.id.backbone_pen_settings_highlight){
				if(drawPaint.getMaskFilter()!=embossFilter)
					drawPaint.setMaskFilter(embossFilter);
				highlightMode = true;
				if(penIndicatorView==null)
					return;
				penIndicatorView.setBackgroundResource(R.drawable.ic_backbone_img_pen);
			}
		}
	};
	
	/**
	 * Used to render the drawings on the view (the Bitmap which has been scaled
	 * out of the image)
	 */
	public class FreeDrawView extends View {
		/**
		 * Last accepted touch point, used as the control point of the next curve segment and as
		 * the end point of the stroke.
		 */
		private float lastX, lastY;

		public FreeDrawView(Context c,int bWidth,int bHeight) {
			super(c);
			setBackgroundColor(Color.WHITE);
			// Starts from the image view's drawing cache, scaled to the holder size, so the
			// picture must already be set on capturedImageView.
			markedBitmap = Bitmap.createScaledBitmap(capturedImageView.getDrawingCache(), bWidth, bHeight, true);
			markCanvas = new Canvas(markedBitmap);
			
			strokePath = new Path();
			bitmapPaint = new Paint(Paint.DITHER_FLAG);
			// SRC mode writes the bitmap's pixels as they are, replacing whatever lies beneath
			// instead of blending.
			bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		}

		private void endStroke() {
			// Ends the path at the last accepted point, commits it into markedBitmap, then clears
			// the path so onDraw stops drawing it separately.
			strokePath.lineTo(lastX, lastY);
			markCanvas.drawPath(strokePath, drawPaint);
			strokePath.reset();
		}

		private void startStroke(float px, float py) {
			strokePath.reset();
			strokePath.moveTo(px, py);
			lastX = px;
			lastY = py;
		}

		private void continueStroke(float px, float py) {
			float dX = Math.abs(px - lastX);
			float dY = Math.abs(py - lastY);
			// Moves under 4 px on both axes are ignored. Otherwise a quadratic segment uses the
			// last point as control and the midpoint as end: from (10,10) to (16,12) it ends at
			// (13,11).
			if (dX >= 4 || dY >= 4) {
				strokePath.quadTo(lastX, lastY, (px + lastX) / 2,
						(py + lastY) / 2);
				lastX = px;
				lastY = py;
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// markedBitmap holds every finished stroke; strokePath adds only the one in progress.
			canvas.drawColor(Color.TRANSPARENT);
			canvas.drawBitmap(markedBitmap, 0, 0, bitmapPaint);
			canvas.drawPath(strokePath, drawPaint);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// The bitmap is rebuilt from the image view's cache at the new size, so strokes
			// already committed into markedBitmap are not carried over.
			markedBitmap = Bitmap.createScaledBitmap(capturedImageView.getDrawingCache(), w, h, true);
			markCanvas = new Canvas(markedBitmap);
		}

		/**
		 * To handle the events (touched ACTION_DOWN,ACTION_UP,ACTION_MOVE)
		 */
		@Override
		public boolean onTouchEvent(MotionEvent motionEvent) {
			float px = motionEvent.getX();
			float py = motionEvent.getY();

			// Other actions, such as ACTION_CANCEL, return without redrawing; returning true from
			// ACTION_DOWN keeps the view receiving the rest of the gesture.
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startStroke(px, py);
				break;
			case MotionEvent.ACTION_UP:
				endStroke();
				break;
			case MotionEvent.ACTION_MOVE:
				continueStroke(px, py);
				break;
			default:
				return true;
			}
			invalidate();
			return true;
		}
	}
	
	private SeekBar.OnSeekBarChangeListener strokeWidthListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Also set on the live drawPaint, so the new width applies at once, including to the
			// stroke being drawn.
			strokeWidth = progress;
			drawPaint.setStrokeWidth(strokeWidth);
		}
	};
	
	private View.OnClickListener popupCloseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.backbone_pensettings_close_popup){
				penSettingsPopup.dismiss();
			}
		}
	};
	
	private ColorPickerDialog.OnColorChangedListener colorChangedListener = new ColorPickerDialog.OnColorChangedListener() {
		@Override
		public void colorChanged(int color) {
			// Nine presets grow to 14 after five picks; from the sixth pick on, the last entry is
			// removed and the new color appended, so the list stays at 14.
			if(recentColors.size()<14){
				recentColors.add(color);
			}else{
				recentColors.remove(recentColors.size()-1);
				recentColors.add(recentColors.size(),color);
			}
			// Both the color indicator and the pen are updated.
			currentColorView.setTextColor(color);
			setPenColor(color);
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement BackboneCallbackListener; otherwise attaching fails with a
			// ClassCastException that says so.
			callbackListener = (BackboneCallbackListener) activity;
		} catch (ClassCastException cce) {
			throw new ClassCastException("Activity must implement BackboneCallbackListener.");
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.backbone_clear_marks) {
			// Clearing discards every mark by replacing the overlay with a new one built from the
			// bare picture; pen settings carry over through initPaint.
			imageHolder.removeAllViews();
			setupDrawView();
		} else if (id == R.id.backbone_send_image) {
			//Shows a dialog for picture details(name and summary)
			showPictureDetailsDialog();
		} else if (id == R.id.backbone_show_all_actions) {
			callbackListener.onShowAllActions();
		} else if (id == R.id.backbone_add_screenshot_details) {//Shows the dialog with stroke attributes
			showStrokeDialog();
		} else if (id == R.id.current_color) {
			showColorPicker();
		} else if (id == R.id.backbone_pen_settings) {
			View popupView = getActivity().getLayoutInflater().inflate(R.layout.backbone_pen_settings_popup, null);
			penIndicatorView = (ImageView) popupView.findViewById(R.id.backbone_pen_indicator);
			RadioGroup penMode = (RadioGroup) popupView.findViewById(R.id.backbone_pen_settings_mode);
			// The radio group is checked before its listener is attached, so showing the popup
			// does not re-run penModeListener.
			penMode.check(highlightMode ? R.id.backbone_pen_settings_highlight : R.id.backbone_pen_settings_pen);
			penMode.setOnCheckedChangeListener(penModeListener);
			popupView.findViewById(R.id.backbone_pensettings_close_popup).setOnClickListener(popupCloseListener);
			// A focusable popup, closed by the close button through popupCloseListener.
			penSettingsPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			penSettingsPopup.showAsDropDown(v);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.backbone_image_edit_options_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.backbone_fragment_screen_capture_layout, container, false);
		
		currentColor = Color.RED;
		imagePath = getArguments().getString("IMAGE_PATH");
		// Optional; when absent, saves skip the watermark.
		watermarkDetails = getArguments().getStringArray("IMAGE_WARTER_MARK_DETAILS");
		penColor = getResources().getColor(R.color.Red);
		// Must precede setupViews, which loads the typeface through appContext.
		appContext = getActivity().getApplicationContext();

		bindViews(rootView);
		
		setupViews(rootView);
		resetRecentColors();
		
		
		Resources resources = getResources();
		submittingMessage = resources.getString(R.string.tripod_message_submiting);
		submitTitle = resources.getString(R.string.tripod_title_picture_transmit);
		submitCompleteMessage = resources.getString(R.string.tripod_message_submit_complete);
		submitErrorMessage = resources.getString(R.string.tripod_error_submitting_picture);
		
		return rootView;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		// Home finishes the activity and still falls through to super.
		if(android.R.id.home == item.getItemId()) {
			getActivity().finish();
		} else if(R.id.back_bone_save_image == item.getItemId()) {
			// The save runs on the UI thread and the activity finishes either way; with no
			// overlay, null is passed and saveMarkedImage only logs.
			saveMarkedImage(drawView == null ? null : drawView.getDrawingCache());
			getActivity().finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// imagePath must be non-null here or the File constructor throws; a missing file finishes
		// the activity, otherwise messageHandler loads the picture after 1000 ms.
		if(new File(imagePath).exists()){
			Message msg = messageHandler.obtainMessage(1);
			messageHandler.sendMessageDelayed(msg, 1000L);
		}else{
			getActivity().finish();
		}
	}
	
	private class SaveAndUploadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Snapshot of the overlay taken on the UI thread before the background save.
		 */
		private Bitmap overlay;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Leaving the screen recycles the drawing cache, so the save gets a copy.
			overlay = drawView == null ? null : Bitmap.createBitmap(drawView.getDrawingCache());
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; the file is written before onPostExecute starts the upload.
			saveMarkedImage(overlay);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The upload goes on through the application context when the user has already left.
			Intent uploadIntent = new Intent(appContext, UploadImageService.class);
			// The service receives the path and text under the keys imagePath, summary and
			// description.
			uploadIntent.putExtra("imagePath", imagePath);
			uploadIntent.putExtra("summary", summary);
			uploadIntent.putExtra("description", uploadDescription);
			appContext.startService(uploadIntent);
			
			// The activity is touched only if the fragment is still attached; it is cast to
			// TripodSensor, so the host must be one.
			if(getActivity()!=null){
				TripodSensor tripodSensor = (TripodSensor) getActivity(); 
				tripodSensor.setActionComplete();
				getActivity().finish();
			}
		}
	}
}
